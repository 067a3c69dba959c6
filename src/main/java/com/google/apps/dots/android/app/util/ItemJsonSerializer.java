/*
 * Turns post content into JSON trees using Jackson nodes, so that posts, their items and their
 * related links can be handed on as JSON text. The per-kind encoders each build one object node.
 * `encode(Item)` combines them for every value of an item, and `encodePostData` combines items,
 * form field titles, related links and the summary image for a whole post. `getEncodedPostData`
 * puts a ten-entry LRU string cache in front of that work, keyed by post and form identity and
 * update times. `warmUpPostData` fills the same cache ahead of time on a background queue. The
 * post-summary variant builds synthetic items so that summaries come out in the same item shape as
 * full posts.
 */
package com.google.apps.dots.android.app.util;

import android.support.v4.util.LruCache;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.PostResultCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value.Audio;
import com.google.protos.dots.DotsShared.Item.Value.DateTime;
import com.google.protos.dots.DotsShared.Item.Value.Html;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Item.Value.Location;
import com.google.protos.dots.DotsShared.Item.Value.Number;
import com.google.protos.dots.DotsShared.Item.Value.Product;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;
import com.google.protos.dots.DotsShared.Item.Value.Text;
import com.google.protos.dots.DotsShared.Item.Value.Url;
import com.google.protos.dots.DotsShared.Item.Value.Video;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.Post.RelatedLink;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class ItemJsonSerializer {

  private static final Logd LOGD = Logd.get(ItemJsonSerializer.class);

  /**
   * Used for every time-derived field (`dateTime.relDate` and related-link `postCreated`), so the
   * same serializer always formats relative dates the same way.
   */
  private final RelDate relDate;

  public ItemJsonSerializer(RelDate relDate) {
    this.relDate = relDate;
  }

  /**
   * The thumbnail key is written only when the thumbnail submessage is set. The other scalar
   * fields are always written, so unset ones appear with their protobuf default values.
   */
  public ObjectNode encodeAudio(Audio audio) {
    ObjectNode audioObj = JsonNodeFactory.instance.objectNode();
    audioObj.put("attachmentId", audio.getAttachmentId());
    audioObj.put("originalUri", audio.getOriginalUri());
    audioObj.put("duration", audio.getDuration());
    if (audio.hasThumbnail()) {
      audioObj.put("thumbnail", encodeImage(audio.getThumbnail()));
    }
    audioObj.put("caption", audio.getCaption());

    return audioObj;
  }

  public ObjectNode encodeDateTime(DateTime dateTime) {
    ObjectNode dateTimeObj = JsonNodeFactory.instance.objectNode();
    // The long value is emitted as a decimal string rather than a JSON number, for example 1000
    // becomes "1000". The same raw value also feeds the relative string below.
    dateTimeObj.put("value", String.valueOf(dateTime.getValue()));
    dateTimeObj.put("relDate", relDate.relativePastTimeString(dateTime.getValue()));

    return dateTimeObj;
  }

  public ObjectNode encodeHtml(Html html) {
    ObjectNode htmlObj = JsonNodeFactory.instance.objectNode();
    htmlObj.put("value", html.getValue());

    return htmlObj;
  }

  public ObjectNode encodeImage(Image image) {
    ObjectNode imageObj = JsonNodeFactory.instance.objectNode();
    imageObj.put("attachmentId", image.getAttachmentId());
    imageObj.put("originalUri", image.getOriginalUri());
    imageObj.put("width", image.getWidth());
    imageObj.put("height", image.getHeight());
    imageObj.put("caption", image.getCaption());

    return imageObj;
  }

  public ObjectNode encodeLocation(Location location) {
    ObjectNode locObj = JsonNodeFactory.instance.objectNode();
    locObj.put("latitude", location.getLatitude());
    locObj.put("longitude", location.getLongitude());
    locObj.put("address", location.getAddress());
    locObj.put("radius", location.getRadius());
    // The unit enum is written by its `toString()` text, not by its number.
    locObj.put("unit", location.getUnit().toString());
    if (location.hasThumbnail()) {
      locObj.put("thumbnail", encodeImage(location.getThumbnail()));
    }

    return locObj;
  }

  public ObjectNode encodeNumber(Number number) {
    ObjectNode numberObj = JsonNodeFactory.instance.objectNode();
    numberObj.put("value", number.getValue());

    return numberObj;
  }

  public ObjectNode encodeText(Text text) {
    ObjectNode textObj = JsonNodeFactory.instance.objectNode();
    textObj.put("value", text.getValue());

    return textObj;
  }

  public ObjectNode encodeUrl(Url url) {
    ObjectNode urlObj = JsonNodeFactory.instance.objectNode();
    urlObj.put("href", url.getHref());

    return urlObj;
  }

  public ObjectNode encodeVideo(Video video) {
    ObjectNode videoObj = JsonNodeFactory.instance.objectNode();
    // The service type enum is emitted as its `toString()` text. `serviceId` is copied unchanged.
    videoObj.put("serviceType", video.getServiceType().toString());
    videoObj.put("serviceId", video.getServiceId());
    videoObj.put("width", video.getWidth());
    videoObj.put("height", video.getHeight());
    if (video.hasThumbnail()) {
      videoObj.put("thumbnail", encodeImage(video.getThumbnail()));
    }

    return videoObj;
  }

  public ObjectNode encodeStreamingVideo(StreamingVideo video) {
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

  /**
   * Both the thumbnail and the nested URL are optional and are omitted when unset. The URL reuses
   * `encodeUrl`, so it appears as an object with an `href` key, not as a bare string.
   */
  public ObjectNode encodeProduct(Product product) {
    ObjectNode prodObj = JsonNodeFactory.instance.objectNode();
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
   * `type` comes from `ItemUtil.getItemType`, so an item's safe type wins over its declared type.
   * Each value becomes one object holding a key for every submessage that is set. A value with
   * none of the listed kinds becomes an empty object but still keeps its place in `values`.
   */
  public ObjectNode encode(Item item) {
    ObjectNode object = JsonNodeFactory.instance.objectNode();
    object.put("fieldId", item.getFieldId());
    if (item.hasOrigin()) {
      object.put("origin", item.getOrigin().name());
    }
    object.put("type", ItemUtil.getItemType(item).name());
    ArrayNode values = JsonNodeFactory.instance.arrayNode();
    for (Item.Value value : item.getValueList()) {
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
      values.add(valueObj);
    }
    object.put("values", values);

    return object;
  }

  /**
   * The key simply concatenates post id, post update time, translation code, form id and form
   * update time, with no separators. A change to any of them, such as a post edit or a form
   * update, produces a new key and forces a re-encode.
   */
  private static String makePostDataKey(Post post, Form form) {
    Preconditions.checkNotNull(post);
    Preconditions.checkNotNull(form);
    return new StringBuilder()
        .append(post.getPostId())
        .append(post.getUpdated().getWhen())
        .append(post.getTranslationCode())
        .append(form.getFormId())
        .append(form.getUpdated().getWhen())
        .toString();
  }

  /**
   * Returns null, and logs, when no form is given. Otherwise it checks the LRU cache first, and on
   * a miss it encodes, stringifies and stores the result. A repeat call for an unchanged post and
   * form therefore returns the cached string without rebuilding the tree.
   */
  public String getEncodedPostData(Post post, Form form) {
    String result;
    if (form == null) {
      LOGD.e("Requesting an post without a form for postId: %s", post.getPostId());
      result = null;
    } else {
      String key = makePostDataKey(post, form);

      result = postDataCache.get(key);
      if (result == null) {
        ObjectNode node = encodePostData(post, form);
        result = node.toString();
        postDataCache.put(key, result);
      }
    }
    return result;
  }

  /**
   * Fetches the post results asynchronously, then encodes each one on the `CACHE_WARMUP` queue
   * purely for the side effect of filling `postDataCache`. The cache holds ten entries, so when
   * more than ten posts are warmed, the earliest encodings are evicted by the later ones.
   */
  public void warmUpPostData(
      List<String> postIds, final ApplicationDesign appDesign,
      AsyncHelper asyncHelper) {
    PostResultCache.getSingleton()
        .get(postIds, appDesign.getApplication().getAppId(), asyncHelper,
            new DotsSimpleCallback<List<PostResult>>() {
              @Override
              public void onResult(final List<PostResult> postResults) {
                new QueueTask(DotsAsyncTask.Queue.CACHE_WARMUP) {
                  @Override
                  protected void doInBackground() {
                    for (PostResult postResult : postResults) {
                      // The loop checks for cancellation before each post, so a cancelled warm-up
                      // stops between posts rather than partway through encoding one.
                      if (isCancelled()) {
                        break;
                      }
                      if (postResult != null) {
                        Post post = postResult.getPost();
                        Form form = ApplicationDesignUtil.getFormForPostResult(appDesign, postResult);
                        // A result whose form cannot be resolved is skipped, and the loop
                        // continues, so one bad post does not stop the rest from being cached.
                        if (form == null) {
                          LOGD.e("Unable to retrieve form for postId: %s, appId: %s, hasPreviewContext: %b",
                              postResult.getPost().getPostId(),
                              appDesign.getApplication().getAppId(),
                              postResult.hasPreviewContext());
                          continue;
                        }
                        // The returned string is discarded here. The call is made only so that the
                        // cache gets filled.
                        getEncodedPostData(post, form);
                      }
                    }
                  }
                }.execute(asyncHelper);
              }
            });
  }

  private ObjectNode encodePostData(Post post, Form form) {
    ObjectNode object = JsonNodeFactory.instance.objectNode();
    object.put("postId", post.getPostId());
    // Maps each form field id to its display name. If a form lists the same field id twice,
    // `HashMap.put` keeps the later name. The map stays null without a form, and `encodeItems`
    // then adds no titles.
    Map<String, String> fieldTitles = null;
    if (form != null) {
      fieldTitles = Maps.newHashMap();
      for (Form.Field field : form.getFieldList()) {
        fieldTitles.put(field.getFieldId(), field.getName());
      }
    }
    ArrayNode items = encodeItems(post.getItemList(), fieldTitles);
    object.put("items", items);
    ArrayNode relatedPosts = JsonNodeFactory.instance.arrayNode();
    for (int i = 0; i < post.getRelatedLinksCount(); i++) {
      RelatedLink link = post.getRelatedLinks(i);
      ObjectNode relatedPost = JsonNodeFactory.instance.objectNode();
      relatedPost.put("title", link.getTitle());
      relatedPost.put("url", link.getUrl());
      relatedPost.put("postId", link.getPostId());
      relatedPost.put("editionName", link.getEditionName());
      relatedPost.put("iconAttachmentId", link.getIconAttachmentId());
      // `postCreated` is present only when the link carries a creation time, and it is rendered as
      // a relative-date string rather than a raw timestamp.
      if (link.hasPostCreated()) {
        relatedPost.put("postCreated", relDate.relativePastTimeString(link.getPostCreated()));
      }
      relatedPosts.add(relatedPost);
    }
    object.put("relatedPosts", relatedPosts);
    // Only the summary's primary image is emitted. All other summary fields are left out of the
    // JSON.
    if (post.hasSummary()) {
      ObjectNode summary = JsonNodeFactory.instance.objectNode();
      summary.put("primaryImage", encodeImage(post.getSummary().getPrimaryImage()));
      object.put("summary", summary);
    }
    return object;
  }

  private ObjectNode makeTextItem(String fieldId, String value) {
    // Manually make the item object.
    Item item = Item.newBuilder()
        .setFieldId(fieldId)
        .setType(Type.TEXT)
        .addValue(Item.Value.newBuilder()
            .setText(Item.Value.Text.newBuilder()
                .setValue(value)
                )
            )
        .buildPartial();
    // `buildPartial` skips the check for required fields that `build()` would perform. This lets a
    // minimal hand-made item be encoded even though other required fields are unset.
    return encode(item);
  }

  private ObjectNode makeImageItem(String fieldId, Item.Value.Image value) {
    Item item = Item.newBuilder()
        .setFieldId(fieldId)
        .setType(Type.IMAGE)
        .addValue(Item.Value.newBuilder()
            .setImage(value)
            )
        .buildPartial();
    return encode(item);
  }

  /**
   * The long value is wrapped in a `DATETIME` item, so it is serialized through `encodeDateTime`
   * with both the raw string and the relative date.
   */
  private ObjectNode makeDateTimeItem(String fieldId, long value) {
    Item item = Item.newBuilder()
        .setFieldId(fieldId)
        .setType(Type.DATETIME)
        .addValue(Item.Value.newBuilder()
            .setDateTime(DateTime.newBuilder()
                .setValue(value))
            )
        .buildPartial();
    return encode(item);
  }

  /**
   * Builds eight synthetic items in a fixed order: title, subtitle, short share URL, body, image,
   * created, author name and author thumbnail. A summary can then be rendered like a full post.
   * Summary fields that are not set still produce items, carrying protobuf default values.
   */
  public ObjectNode encodePostData(PostSummary postSummary) {
    ObjectNode object = JsonNodeFactory.instance.objectNode();
    object.put("postId", postSummary.getPostId());
    ArrayNode items = JsonNodeFactory.instance.arrayNode();
    items.add(makeTextItem("title", postSummary.getTitle()));
    items.add(makeTextItem("subtitle", postSummary.getSubtitle()));
    items.add(makeTextItem("shortShareUrl", postSummary.getShareUrl()));
    items.add(makeTextItem("body", postSummary.getAbstract()));
    items.add(makeImageItem("image", postSummary.getPrimaryImage()));
    items.add(makeDateTimeItem("created", postSummary.getExternalCreated()));
    items.add(makeTextItem("external_authorName", postSummary.getAuthor().getName()));
    items.add(makeImageItem("external_authorThumbnailUrl", postSummary.getAuthor().getThumbnail()));
    object.put("items", items);
    return object;
  }

  /**
   * Keeps the post's item order. A `title` key is added only when the map exists and holds a name
   * for the item's field id. Items whose field is not in the form are still emitted, just without
   * a title.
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

  /**
   * Simple in-memory String cache where the key is formed as
   * postId + postUpdated + translationCode + formId + formUpdated.
   */
  private final LruCache<String, String> postDataCache = new LruCache<String, String>(10);
}
