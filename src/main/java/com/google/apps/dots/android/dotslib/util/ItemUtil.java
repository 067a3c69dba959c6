package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;
import com.google.protos.dots.DotsShared.ItemOrBuilder;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostOrBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for reading typed values out of Post items. Lookups return null instead of
 * throwing when an item or value is absent.
 */
public class ItemUtil {

  /**
   * Returns the type of the specific {@link Item}.
   */
  public static Type getItemType(ItemOrBuilder item) {
    // When a safe type is set it takes precedence over the plain type. Every type check in this
    // class goes through here.
    return item.hasSafeType() ? item.getSafeType() : item.getType();
  }

  /**
   * Returns the instance of {@link Item} with {@code fieldId} or null if not found.
   */
  public static Item getItem(Post post, String fieldId) {
    // Linear scan that returns the first item with a matching field id. Compare indexPostByField,
    // where a later duplicate wins.
    for (Item item : post.getItemList()) {
      if (item.getFieldId().equals(fieldId)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Given an item, returns its value specified by an index.
   * @param optItem item (optional; may be null).
   * @param valueIndex the index of the value to get.
   * @return value at index valueIndex of optItem (if the index falls within the range) or null if
   * optItem is null or the index is out of range.
   */
  public static Value getItemValue(Item optItem, int valueIndex) {
    // Out-of-range indexes, including negative ones, give null rather than an exception, so
    // callers can probe positions freely.
    if (optItem == null || valueIndex < 0 || valueIndex >= optItem.getValueCount()) {
      return null;
    }
    return optItem.getValue(valueIndex);
  }

  /**
   * Given an item, returns its first value.
   *
   * @param optItem item (optional; may be null).
   * @return the first item of optItem or null if item is null or doesn't have any values
   */
  public static Value getItemValue(Item optItem) {
    return getItemValue(optItem, 0);
  }

  /**
   * An image counts only if it has a non-empty id and a positive height and width. For example, a
   * 0x0 thumbnail is skipped.
   */
  private static void addImageIfUsableHelper(List<String> attachmentIds, Value.Image img) {
    if (img != null) {
      String attachmentId = img.getAttachmentId();
      int height = img.getHeight();
      int width = img.getWidth();
      if (!Strings.isNullOrEmpty(attachmentId) && height > 0 && width > 0) {
        attachmentIds.add(attachmentId);
      }
    }
  }

  /**
   * Same rule as for images: a non-empty id and both dimensions above zero.
   */
  private static void addPdfIfUsableHelper(List<String> attachmentIds, Value.Pdf pdf) {
    if (pdf != null) {
      String attachmentId = pdf.getAttachmentId();
      int height = pdf.getHeight();
      int width = pdf.getWidth();
      if (!Strings.isNullOrEmpty(attachmentId) && height > 0 && width > 0) {
        attachmentIds.add(attachmentId);
      }
    }
  }
  
  /**
   * Audio has no dimensions, so only a non-empty id is required.
   */
  private static void addAudioIfUsableHelper(List<String> attachmentIds, Value.Audio audio) {
    if (audio != null) {
      String attachmentId = audio.getAttachmentId();
      if (!Strings.isNullOrEmpty(attachmentId)) {
        attachmentIds.add(attachmentId);
      }
    }
  }
  
  private static void addStreamingVideoIfUsableHelper(List<String> attachmentIds, StreamingVideo streamingVideo) {
    if (streamingVideo != null) {
      String attachmentId = streamingVideo.getAttachmentId();
      if (!Strings.isNullOrEmpty(attachmentId)) {
        attachmentIds.add(attachmentId);
      }
    }
  }
  
  /**
   * Every resource id is appended, one per resource, in list order.
   */
  private static void addInlineFrameIfUsableHelper(List<String> attachmentIds, Value.InlineFrame inlineFrame) {
    if (inlineFrame != null) {
      for(Value.InlineFrame.Resource resource : inlineFrame.getResourceList()) {
        attachmentIds.add(resource.getAttachmentId());
      }
    }
  }
  
  /**
   * Returns a list of all attachment IDs present in this post. Ensures all attachment IDs are
   * syntactically valid (non-empty).
   */
  public static List<String> getPostAttachmentIds(PostOrBuilder postOrBuilder) {
    // Order of the result is the author thumbnail, then the favicon, then item attachments in item
    // and value order. Duplicate ids are kept.
    List<String> attachmentIds = Lists.newArrayList();
    // Append author thumbnail ids if syntactically valid.
    if (postOrBuilder.getSummary().hasAuthor()
        && postOrBuilder.getSummary().getAuthor().hasThumbnail()) {
      addImageIfUsableHelper(attachmentIds, postOrBuilder.getSummary().getAuthor().getThumbnail());
    }
    // Append favicon id if syntactically valid.
    if (postOrBuilder.getSummary().hasFavicon()) {
      addImageIfUsableHelper(attachmentIds, postOrBuilder.getSummary().getFavicon());
    }
    // Append body images, video thumbnails, audio thumbnails and other attachments which are
    // syntactically valid.
    for (Item item : postOrBuilder.getItemList()) {
      // Items of any other type contribute nothing, even if their values carry attachments.
      Type type = ItemUtil.getItemType(item);
      if (type == Type.IMAGE || type == Type.VIDEO || type == Type.AUDIO
          || type == Type.LOCATION || type == Type.PDF || type == Type.STREAMING_VIDEO 
          || type == Type.INLINE_FRAME) {
        for (Value v : item.getValueList()) {
          Value.Image img = null;
          Value.Pdf pdf = null;
          Value.Audio audio = null;
          StreamingVideo streamingVideo = null;
          Value.InlineFrame inlineFrame = null;
          // Only the first branch whose field is set counts for each value. Audio is the one
          // branch that yields two ids: its own attachment and its thumbnail.
          if (v.hasImage()) {
            img = v.getImage();
          } else if (v.hasVideo()) {
            img = v.getVideo().getThumbnail();
          } else if (v.hasAudio()) {
            audio = v.getAudio();
            img = audio.getThumbnail();
          } else if (v.hasLocation()) {
            img = v.getLocation().getThumbnail();
          } else if (v.hasPdf()) {
            pdf = v.getPdf();
          } else if (v.hasStreamingVideo()) {
            streamingVideo = v.getStreamingVideo();
          } else if (v.hasInlineFrame()) {
            inlineFrame = v.getInlineFrame();
          }
          // All of the following attachment types handle unset attachments themselves
          addImageIfUsableHelper(attachmentIds, img);
          addPdfIfUsableHelper(attachmentIds, pdf);
          addAudioIfUsableHelper(attachmentIds, audio);
          addStreamingVideoIfUsableHelper(attachmentIds, streamingVideo);
          addInlineFrameIfUsableHelper(attachmentIds, inlineFrame);
        }
      }
    }
    return attachmentIds;
  }

  /**
   * Returns a Map from field id to {@link Item}.
   */
  public static Map<String, Item> indexPostByField(Post post) {
    // If several items share a field id, the last one overwrites the earlier ones.
    Map<String, Item> result = Maps.newHashMapWithExpectedSize(post.getItemCount());
    for (Item item : post.getItemList()) {
      result.put(item.getFieldId(), item);
    }
    return result;
  }

  /**
   * Returns a {@link Value.NativeBodies} given an item (or null).
   *
   * @param optItem item (optional; may be null)
   * @return the first NativeBodies value or null if item is null or does not contain a
   * NativeBodies value
   */
  public static Value.NativeBodies getNativeBodies(Item optItem) {
    Value value = getItemValue(optItem);
    return value != null && value.hasNativeBodies() ? value.getNativeBodies() : null;
  }

  /**
   * Given an item (or null), returns a {@link Value.Image} or null.
   * @param optItem item (optional; may be null)
   * @param valueIndex index of the image.
   * @return the image at the valueIndex or null if item is null or doesn't contain an
   * {@link Value.Image} at the position indicated by valueIndex.
   */
  public static Value.Image getImage(Item optItem,  int valueIndex) {
    Value value = getItemValue(optItem, valueIndex);
    return value != null && value.hasImage() ? value.getImage() : null;
  }
  
  /**
   * Given an item (or null), returns a {@link Value.Pdf} or null.
   *
   * @param optItem item (optional; may be null)
   * @return the first pdf or null if item is null or doesn't contain a {@link Value.Pdf}
   */
  public static Value.Pdf getPdf(Item optItem) {
    Value value = getItemValue(optItem);
    return value != null && value.hasPdf() ? value.getPdf() : null;
  }

  /**
   * Given an item (or null), returns a {@link StreamingVideo} or null.
   *
   * @param optItem item (optional; may be null)
   * @return the first streaming video or null if item is null or doesn't
   *         contain a {@link StreamingVideo}.
   */
  public static StreamingVideo getStreamingVideo(Item optItem) {
    Value value = getItemValue(optItem);
    return value != null && value.hasStreamingVideo() ? value.getStreamingVideo() : null;
  }

  /**
   * Given an item (or null), returns a {@link Value.InlineFrame} or null.
   *
   * @param optItem item (optional; may be null)
   * @return the first inline frame or null if item is null or doesn't contain a
   * {@link Value.InlineFrame}.
   */
  public static Value.InlineFrame getInlineFrame(Item optItem) {
    Value value = getItemValue(optItem);
    return value != null && value.hasInlineFrame() ? value.getInlineFrame() : null;
  }

  /**
   * Returns the first value's audio, or null if the item is null, has no values, or its first
   * value has no audio.
   */
  public static Value.Audio getAudio(Item optItem) {
    Value value = getItemValue(optItem);
    return value != null && value.hasAudio() ? value.getAudio() : null;
  }

  /**
   * @param optItem item (optional; may be null)
   * @return list of {@link Value.AltFormat} items contained in item.
   */
  public static List<AltFormat> getAltFormats(Item optItem) {
    // Never returns null. The list is empty for a null item or one whose type is not alt format.
    List<AltFormat> altFormats = Lists.newArrayList();

    if (optItem != null && getItemType(optItem) == Type.ALT_FORMAT) {
      // Keep track of all objectIds for alt formats added to result list.

      Set<String> altFormatObjectIds = Sets.newHashSet();
      for (Value value : optItem.getValueList()) {
        // A value without an alt format gives the protobuf default instance, which has neither
        // type nor format set and is skipped below.
        AltFormat altFormat = value.getAltFormat();

        if (altFormat.hasType() && altFormat.hasFormat()) {
          // Only post and section targets are kept. Repeated object ids are dropped, and the first
          // occurrence wins.
          if ((altFormat.getType() == DotsShared.ObjectIdProto.Type.POST
              || altFormat.getType() == DotsShared.ObjectIdProto.Type.SECTION)
              && !altFormatObjectIds.contains(altFormat.getObjectId())) {
            altFormatObjectIds.add(altFormat.getObjectId());

            altFormats.add(altFormat);
          }
        }
      }

    }
    return altFormats;
  }
  
  /**
   * Returns the href of the first value's url, or null if there is no first value or it has no
   * url.
   */
  public static String getUrlHref(Item optItem) {
    Value value = getItemValue(optItem);
    return value != null && value.hasUrl() ? value.getUrl().getHref() : null;
  }
}
