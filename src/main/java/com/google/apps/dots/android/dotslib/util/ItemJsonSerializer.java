/*
 * Turns protocol buffer posts, items and their typed values into Jackson JSON trees. encode(Item)
 * walks each value and sends every field that is set to its type's encoder; several of those
 * encoders nest encodeImage for thumbnails. getEncodedPostData encodes a post together with its
 * form, adding field titles taken from the form, and keeps the resulting string in a small
 * per-instance LRU cache. warmUpPostData fetches post results asynchronously and runs
 * getEncodedPostData for each one on a background queue, so later requests hit the cache.
 * encodePostData(PostSummary) builds the same items-array shape from summary fields, without
 * titles or caching.
 */
package com.google.apps.dots.android.dotslib.util;

import android.support.v4.util.LruCache;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.PostResultCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Encapsulates the serialization of a Post to JSON. All encode functions return the JSON
 * representation of the provided protocol buffer value.
 */
public class ItemJsonSerializer {
  private static final Logd LOGD = Logd.get(ItemJsonSerializer.class);

  /**
   * Renders relative past-time strings for dateTime values and for the creation time of related
   * links.
   */
  private final RelDate relDate;

  /**
   * Supplies the PostResult list that warmUpPostData encodes.
   */
  private final PostResultCache postResultCache;

  // Keyed by post and form ids, update times and the post's translation code
  private final LruCache<String, String> postDataCache;

  /**
   * LruCache's default sizeOf counts each entry as 1, so this caps the cache at ten encoded post
   * strings.
   */
  private static final int POST_CACHE_SIZE = 10;

  public ItemJsonSerializer(RelDate relDate, PostResultCache postResultCache) {
    // The cache belongs to this instance, so separate serializers never share encoded posts.
    this.postDataCache = new LruCache<String, String>(POST_CACHE_SIZE);
    this.relDate = relDate;
    this.postResultCache = postResultCache;
  }

  public ObjectNode encodeAudio(Value.Audio audio) {
    ObjectNode audioObj = JsonNodeFactory.instance.objectNode();
    audioObj.put("attachmentId", audio.getAttachmentId());
    audioObj.put("originalUri", audio.getOriginalUri());
    audioObj.put("duration", audio.getDuration());
    // An absent thumbnail leaves the key out entirely rather than writing a null or empty object.
    if (audio.hasThumbnail()) {
      audioObj.put("thumbnail", encodeImage(audio.getThumbnail()));
    }
    audioObj.put("caption", audio.getCaption());
    return audioObj;
  }

  public ObjectNode encodeDateTime(Value.DateTime dateTime) {
    ObjectNode dateTimeObj = JsonNodeFactory.instance.objectNode();
    // The raw value is written as a decimal string, so 1300000000000 becomes "1300000000000", next
    // to a relative description of the same instant.
    dateTimeObj.put("value", String.valueOf(dateTime.getValue()));
    dateTimeObj.put("relDate", relDate.relativePastTimeString(dateTime.getValue()));
    return dateTimeObj;
  }

  public ObjectNode encodeHtml(Value.Html html) {
    ObjectNode htmlObj = JsonNodeFactory.instance.objectNode();
    htmlObj.put("value", html.getValue());
    return htmlObj;
  }

  public ObjectNode encodeImage(Value.Image image) {
    ObjectNode imageObj = JsonNodeFactory.instance.objectNode();
    imageObj.put("attachmentId", image.getAttachmentId());
    imageObj.put("originalUri", image.getOriginalUri());
    imageObj.put("width", image.getWidth());
    imageObj.put("height", image.getHeight());
    imageObj.put("caption", image.getCaption());
    return imageObj;
  }

  public ObjectNode encodeLocation(Value.Location location) {
    ObjectNode locObj = JsonNodeFactory.instance.objectNode();
    locObj.put("latitude", location.getLatitude());
    locObj.put("longitude", location.getLongitude());
    locObj.put("address", location.getAddress());
    locObj.put("radius", location.getRadius());
    // The unit enum is written as its toString text, not as a number.
    locObj.put("unit", location.getUnit().toString());
    if (location.hasThumbnail()) {
      locObj.put("thumbnail", encodeImage(location.getThumbnail()));
    }
    return locObj;
  }

  public ObjectNode encodeNumber(Value.Number number) {
    ObjectNode numberObj = JsonNodeFactory.instance.objectNode();
    numberObj.put("value", number.getValue());
    return numberObj;
  }

  public ObjectNode encodeText(Value.Text text) {
    ObjectNode textObj = JsonNodeFactory.instance.objectNode();
    textObj.put("value", text.getValue());
    return textObj;
  }

  public ObjectNode encodeUrl(Value.Url url) {
    ObjectNode urlObj = JsonNodeFactory.instance.objectNode();
    urlObj.put("href", url.getHref());
    return urlObj;
  }

  public ObjectNode encodeVideo(Value.Video video) {
    ObjectNode videoObj = JsonNodeFactory.instance.objectNode();
    videoObj.put("serviceType", video.getServiceType().toString());
    videoObj.put("serviceId", video.getServiceId());
    videoObj.put("width", video.getWidth());
    videoObj.put("height", video.getHeight());
    if (video.hasThumbnail()) {
      videoObj.put("thumbnail", encodeImage(video.getThumbnail()));
    }
    return videoObj;
  }

  public ObjectNode encodeStreamingVideo(Value.StreamingVideo video) {
    ObjectNode videoObj = JsonNodeFactory.instance.objectNode();
    videoObj.put("attachmentId", video.getAttachmentId());
    videoObj.put("originalUri", video.getOriginalUri());
    videoObj.put("width", video.getWidth());
    videoObj.put("height", video.getHeight());
    if (video.hasThumbnail()) {
      videoObj.put("thumbnail", encodeImage(video.getThumbnail()));
    }
    return videoObj;
  }

  public ObjectNode encodeProduct(Value.Product product) {
    ObjectNode prodObj = JsonNodeFactory.instance.objectNode();
    // The thumbnail and url are nested only when present, while name, description and query are
    // always written and fall back to protobuf defaults when unset.
    if (product.hasThumbnail()) {
      prodObj.put("thumbnail", encodeImage(product.getThumbnail()));
    }
    if (product.hasUrl()) {
      prodObj.put("url", encodeUrl(product.getUrl()));
    }
    prodObj.put("name", product.getName());
    prodObj.put("description", product.getDescription());
    prodObj.put("query", product.getQuery());
    return prodObj;
  }

  /**
   * Produces fieldId, an optional origin, a type and a values array. Each value becomes one object
   * that can hold several keys if more than one field is set, and a value with no recognised field
   * becomes {}.
   */
  public ObjectNode encode(Item item) {
    ObjectNode object = JsonNodeFactory.instance.objectNode();
    object.put("fieldId", item.getFieldId());
    if (item.hasOrigin()) {
      object.put("origin", item.getOrigin().name());
    }
    // The type comes from ItemUtil.getItemType rather than being read straight off the item.
    object.put("type", ItemUtil.getItemType(item).name());
    ArrayNode values = JsonNodeFactory.instance.arrayNode();
    for (Value value : item.getValueList()) {
      ObjectNode valueObj = JsonNodeFactory.instance.objectNode();
      if (value.hasAudio()) {
        valueObj.put("audio", encodeAudio(value.getAudio()));
      }
      if (value.hasDateTime()) {
        valueObj.put("dateTime", encodeDateTime(value.getDateTime()));
      }
      if (value.hasHtml()) {
        valueObj.put("html", encodeHtml(value.getHtml()));
      }
      if (value.hasImage()) {
        valueObj.put("image", encodeImage(value.getImage()));
      }
      if (value.hasLocation()) {
        valueObj.put("location", encodeLocation(value.getLocation()));
      }
      if (value.hasNumber()) {
        valueObj.put("number", encodeNumber(value.getNumber()));
      }
      if (value.hasText()) {
        valueObj.put("text", encodeText(value.getText()));
      }
      if (value.hasUrl()) {
        valueObj.put("url", encodeUrl(value.getUrl()));
      }
      if (value.hasVideo()) {
        valueObj.put("video", encodeVideo(value.getVideo()));
      }
      if (value.hasStreamingVideo()) {
        valueObj.put("streamingVideo", encodeStreamingVideo(value.getStreamingVideo()));
      }
      if (value.hasProduct()) {
        valueObj.put("product", encodeProduct(value.getProduct()));
      }
      // The values array keeps the order of item.getValueList().
      values.add(valueObj);
    }
    object.put("values", values);
    return object;
  }

  /**
   * The key concatenates the parts without separators. For example, post "p1" updated at 5,
   * translation "en", form "f" updated at 7 gives "p15enf7". A change to either update time or the
   * translation therefore produces a new key and a fresh encoding.
   */
  private static String makePostDataKey(Post post, Form form) {
    // Preconditions.checkNotNull throws NullPointerException if post or form is null.
    Preconditions.checkNotNull(post);
    Preconditions.checkNotNull(form);
    return post.getPostId() + post.getUpdated().getWhen() + post.getTranslationCode() +
        form.getFormId() + form.getUpdated().getWhen();
  }

  /** Returns null if form is null. */
  public String getEncodedPostData(Post post, Form form) {
    // This check runs before makePostDataKey, so a null form logs and returns null instead of
    // throwing, and the cache is left untouched.
    if (form == null) {
      LOGD.e("Requesting an post without a form for postId: %s", post.getPostId());
      return null;
    }
    String postDataKey = makePostDataKey(post, form);
    String postData = postDataCache.get(postDataKey);
    // On a miss the post is encoded and stored; once the cache holds more than ten entries,
    // LruCache evicts the least recently used one.
    if (postData == null) {
      ObjectNode postDataObj = encodePostData(post, form);
      postData = postDataObj.toString();
      postDataCache.put(postDataKey, postData);
    }
    return postData;
  }

  /**
   * Warms up ItemJsonSerializer cache, i.e. getEncodedPostData returns a pre-calculated result
   * stored in cache instead of creating it on the fly. With appDesign, one can figure out which
   * form to use for a post, then encode the post in the form.
   */
  public void warmUpPostData(List<String> postIds,
      final ApplicationDesign appDesign, final AsyncHelper handler) {
    // The post results are requested for the design's app id, and the callback receives them once
    // they are available.
    postResultCache.get(postIds, appDesign.getApplication().getAppId(), handler,
        new DotsSimpleCallback<List<PostResult>>() {
          @Override
          public void onResult(final List<PostResult> postResults) {
            // Encoding is moved off the callback into a QueueTask on the CACHE_WARMUP queue, which
            // is started through the same handler.
            new QueueTask(DotsAsyncTask.Queue.CACHE_WARMUP) {
              @Override protected void doInBackground() {
                for (PostResult postResult : postResults) {
                  // Cancellation is checked before each post, so a cancelled task stops between
                  // posts rather than partway through one.
                  if (isCancelled()) {
                    break;
                  }
                  if (postResult == null) {
                    continue;
                  }
                  Post post = postResult.getPost();
                  // The form is chosen per post from the application design. A post with no
                  // matching form is logged with its post id, app id and preview-context flag,
                  // then skipped.
                  Form form = ApplicationDesignUtil.getFormForPostResult(appDesign, postResult);
                  if (form == null) {
                    LOGD.e("Unable to retrieve form for postId: %s, appId: %s, hasPreviewContext: %b",
                        postResult.getPost().getPostId(), appDesign.getApplication().getAppId(),
                        postResult.hasPreviewContext());
                    continue;
                  }
                  // The returned string is discarded; the call exists only to fill postDataCache.
                  getEncodedPostData(post, form);
                }
              }
            }.execute(handler);
          }
        });
  }

  private ObjectNode encodePostData(Post post, Form form) {
    ObjectNode object = JsonNodeFactory.instance.objectNode();
    object.put("postId", post.getPostId());
    // fieldTitles stays null when form is null, and encodeItems then adds no titles.
    Map<String, String> fieldTitles = null;
    if (form != null) {
      fieldTitles = Maps.newHashMap();
      for (Form.Field field : form.getFieldList()) {
        // If two fields share an id, the later field's name overwrites the earlier one.
        fieldTitles.put(field.getFieldId(), field.getName());
      }
    }
    ArrayNode items = encodeItems(post.getItemList(), fieldTitles);
    object.put("items", items);

    ArrayNode relatedPosts = JsonNodeFactory.instance.arrayNode();
    // Each related link keeps its index order. postCreated is added as a relative time string only
    // when the link has it.
    for (int i = 0; i < post.getRelatedLinksCount(); i++) {
      Post.RelatedLink link = post.getRelatedLinks(i);
      ObjectNode relatedPost = JsonNodeFactory.instance.objectNode();
      relatedPost.put("title", link.getTitle());
      relatedPost.put("url", link.getUrl());
      relatedPost.put("postId", link.getPostId());
      relatedPost.put("editionName", link.getEditionName());
      relatedPost.put("iconAttachmentId", link.getIconAttachmentId());
      if (link.hasPostCreated()) {
        relatedPost.put("postCreated", relDate.relativePastTimeString(link.getPostCreated()));
      }
      relatedPosts.add(relatedPost);
    }
    object.put("relatedPosts", relatedPosts);

    // When a summary exists, its primaryImage and author name are always written, using protobuf
    // defaults if those inner fields are unset.
    if (post.hasSummary()) {
      ObjectNode summary = JsonNodeFactory.instance.objectNode();
      summary.put("primaryImage", encodeImage(post.getSummary().getPrimaryImage()));
      ObjectNode author = JsonNodeFactory.instance.objectNode();
      author.put("name", post.getSummary().getAuthor().getName());
      summary.put("author", author);
      object.put("summary", summary);
    }

    return object;
  }

  private ObjectNode makeTextItem(String fieldId, String value) {
    // buildPartial skips the required-field check that build() performs, so the item is created
    // even when required fields are missing.
    Item item = Item.newBuilder().setFieldId(fieldId)
        .setType(Type.TEXT)
        .addValue(Value.newBuilder().setText(Value.Text.newBuilder().setValue(value)))
        .buildPartial();
    return encode(item);
  }

  private ObjectNode makeImageItem(String fieldId, Value.Image value) {
    Item item = Item.newBuilder().setFieldId(fieldId)
        .setType(Type.IMAGE)
        .addValue(Value.newBuilder().setImage(value))
        .buildPartial();
    return encode(item);
  }

  private ObjectNode makeDateTimeItem(String fieldId, long value) {
    Item item = Item.newBuilder().setFieldId(fieldId)
        .setType(Type.DATETIME)
        .addValue(Value.newBuilder().setDateTime(Value.DateTime.newBuilder().setValue(value)))
        .buildPartial();
    return encode(item);
  }

  /**
   * Always emits the same eight items in a fixed order, each built through encode(Item) like real
   * post items. No titles are attached and nothing is cached.
   */
  public ObjectNode encodePostData(PostSummary post) {
    ObjectNode object = JsonNodeFactory.instance.objectNode();
    object.put("postId", post.getPostId());
    ArrayNode items = JsonNodeFactory.instance.arrayNode();

    // Manually convert the relevant summary fields to a series of DotsShared Items
    items.add(makeTextItem("title", post.getTitle()));
    items.add(makeTextItem("subtitle", post.getSubtitle()));
    // The share URL goes out under the field id "shortShareUrl", and the abstract is labelled
    // "body".
    items.add(makeTextItem("shortShareUrl", post.getShareUrl()));
    items.add(makeTextItem("body", post.getAbstract()));
    items.add(makeImageItem("image", post.getPrimaryImage()));
    items.add(makeDateTimeItem("created", post.getExternalCreated()));
    items.add(makeTextItem("external_authorName", post.getAuthor().getName()));
    items.add(makeImageItem("external_authorThumbnailUrl", post.getAuthor().getThumbnail()));

    object.put("items", items);
    return object;
  }

  /**
   * Items are encoded in iteration order. A title is added only when a map is given and contains
   * the item's field id, so items with no matching form field get no title key.
   */
  private ArrayNode encodeItems(Iterable<Item> items, Map<String, String> fieldTitles) {
    ArrayNode array = JsonNodeFactory.instance.arrayNode();
    for (Item item : items) {
      ObjectNode itemObject = encode(item);
      if (fieldTitles != null) {
        String title = fieldTitles.get(item.getFieldId());
        if (title != null) {
          itemObject.put("title", title);
        }
      }
      array.add(itemObject);
    }
    return array;
  }
}
