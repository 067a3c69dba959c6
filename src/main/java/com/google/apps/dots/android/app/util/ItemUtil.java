/*
 * Static helpers for reading post items. They find items and values by field id, resolve an item's
 * effective type, read and write captions, filter items by origin and type, and collect the
 * attachment ids a post's media refers to. Lookups scan `post.getItemList()` in order and return
 * the first match. A failed lookup returns null rather than throwing, and the typed getters build
 * on `getItemValue`.
 */
package com.google.apps.dots.android.app.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Item.Value.InlineFrame;
import com.google.protos.dots.DotsShared.Item.Value.Pdf;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;
import com.google.protos.dots.DotsShared.Post;

import java.util.EnumSet;
import java.util.List;

public class ItemUtil {

  /**
   * Gets the {@link DotsShared.Item.Type} of the item: its safe type if set, otherwise its
   * declared type.
   */
  public static Item.Type getItemType(DotsShared.ItemOrBuilder item) {
    if (item.hasSafeType()) {
      return item.getSafeType();
    }
    return item.getType();
  }

  /**
   * Yields the href of the first value only when the first item with this field id resolves to
   * `URL` and has at least one value. Otherwise it returns null.
   */
  public static String getUrlItemHref(Post post, String fieldId) {
    Item item = getItem(post, fieldId);
    if (item != null && getItemType(item) == Item.Type.URL && item.getValueCount() > 0 &&
        item.getValue(0).getUrl() != null) {
      return item.getValue(0).getUrl().getHref();
    }
    return null;
  }

  /**
   * A linear scan that returns the first item whose field id matches, or null. With duplicate
   * field ids, later items are never reached.
   */
  public static Item getItem(Post post, String fieldId) {
    for (Item item : post.getItemList()) {
      if (item.getFieldId().equals(fieldId)) {
        return item;
      }
    }
    return null;
  }

  public static Item.Value getFirstItemValue(Post post, String fieldId) {
    return getItemValue(post, fieldId, 0);
  }

  /**
   * A negative index, a missing item or an index at or past the value count all give null. For
   * example, index 2 on an item with two values returns null.
   */
  public static Item.Value getItemValue(Post post, String fieldId, int valueIndex) {
    if (valueIndex >= 0) {
      Item item = getItem(post, fieldId);
      if (item != null && valueIndex < item.getValueCount()) {
        return item.getValue(valueIndex);
      }
    }
    return null;
  }

  /**
   * Audio takes precedence: when a value carries both an audio caption and an image caption, the
   * audio caption is returned. The result is the empty string when neither caption is present.
   */
  public static String getCaptionIfAvailable(Item.Value value) {
    String caption = "";
    if (value.hasAudio() && value.getAudio().hasCaption()) {
      caption = value.getAudio().getCaption();
    } else if (value.hasImage() && value.getImage().hasCaption()) {
      caption = value.getImage().getCaption();
    }
    return caption;
  }

  /**
   * Unlike the getter, this writes the caption to both the audio and the image when both are
   * present. It does nothing when neither is present.
   */
  public static void setCaptionIfAvailable(Item.Value.Builder value, String caption) {
    if (value.hasAudio()) {
      DotsShared.Item.Value.Audio.Builder audioBuilder = value.getAudio().toBuilder();
      audioBuilder.setCaption(caption);
      value.setAudio(audioBuilder);
    }
    if (value.hasImage()) {
      DotsShared.Item.Value.Image.Builder imageBuilder = value.getImage().toBuilder();
      imageBuilder.setCaption(caption);
      value.setImage(imageBuilder);
    }
  }

  /**
   * An item is kept only if both its origin and its resolved type are in the given sets. Result
   * order follows the post's item order.
   */
  public static List<Item> getFieldGroupItems(Post post, EnumSet<Item.Origin> templateOrigins,
      EnumSet<Item.Type> fieldGroupTypes) {
    List<Item> items = Lists.newArrayList();
    for (Item item : post.getItemList()) {
      if (templateOrigins.contains(item.getOrigin()) && fieldGroupTypes.contains(getItemType(item))) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * An image counts only with a non-empty attachment id and positive height and width. For
   * example, a 0×100 image is dropped. Null is accepted because `getPostAttachmentIds` passes null
   * for kinds a value does not hold.
   */
  private static void addImageIfUsableHelper(List<String> ids, Image image) {
    if (image != null) {
      String attachmentId = image.getAttachmentId();
      int height = image.getHeight();
      int width = image.getWidth();
      if (!Strings.isNullOrEmpty(attachmentId) && height > 0 && width > 0) {
        ids.add(attachmentId);
      }
    }
  }

  private static void addPdfIfUsableHelper(List<String> ids, Pdf pdf) {
    if (pdf != null) {
      String attachmentId = pdf.getAttachmentId();
      int height = pdf.getHeight();
      int width = pdf.getWidth();
      if (!Strings.isNullOrEmpty(attachmentId) && height > 0 && width > 0) {
        ids.add(attachmentId);
      }
    }
  }

  /**
   * Streaming video needs only a non-empty attachment id. No dimension check applies.
   */
  private static void addStreamingVideoIfUsableHelper(List<String> ids, StreamingVideo video) {
    if (video != null) {
      String attachmentId = video.getAttachmentId();
      if (!Strings.isNullOrEmpty(attachmentId)) {
        ids.add(attachmentId);
      }
    }
  }

  /**
   * Adds every resource's attachment id as it is, with no emptiness or size filtering.
   */
  private static void addInlineFrameIfUsableHelper(List<String> ids, InlineFrame inlineFrame) {
    if (inlineFrame != null) {
      for (InlineFrame.Resource resource : inlineFrame.getResourceList()) {
        ids.add(resource.getAttachmentId());
      }
    }
  }

  /**
   * Gets all attachment IDs that might be used by a post.
   */
  public static List<String> getPostAttachmentIds(DotsShared.PostOrBuilder post) {
    List<String> ids = Lists.newArrayList();
    // The author thumbnail and the favicon are collected before any item ids, so they lead the
    // returned list.
    if (post.getSummary().hasAuthor() && post.getSummary().getAuthor().hasThumbnail()) {
      addImageIfUsableHelper(ids, post.getSummary().getAuthor().getThumbnail());
    }
    if (post.getSummary().hasFavicon()) {
      addImageIfUsableHelper(ids, post.getSummary().getFavicon());
    }
    for (Item item : post.getItemList()) {
      Item.Type type = ItemUtil.getItemType(item);
      // Only items of these resolved types are inspected. Ids are not de-duplicated, so an
      // attachment used twice appears twice.
      if (type == Item.Type.IMAGE || type == Item.Type.VIDEO || type == Item.Type.AUDIO ||
          type == Item.Type.LOCATION || type == Item.Type.PDF || type == Item.Type.STREAMING_VIDEO ||
          type == Item.Type.INLINE_FRAME) {
        for (Item.Value value : item.getValueList()) {
          Image image = null;
          Pdf pdf = null;
          StreamingVideo streamingVideo = null;
          InlineFrame inlineFrame = null;
          // Each value contributes through at most one branch of this chain. For video, audio and
          // location the thumbnail is used, and an unset thumbnail yields a default image with an
          // empty id that the helper then drops.
          if (value.hasImage()) {
            image = value.getImage();
          } else if (value.hasVideo()) {
            image = value.getVideo().getThumbnail();
          } else if (value.hasAudio()) {
            image = value.getAudio().getThumbnail();
          } else if (value.hasLocation()) {
            image = value.getLocation().getThumbnail();
          } else if (value.hasPdf()) {
            pdf = value.getPdf();
          } else if (value.hasStreamingVideo()) {
            streamingVideo = value.getStreamingVideo();
          } else if (value.hasInlineFrame()) {
            inlineFrame = value.getInlineFrame();
          }

          addImageIfUsableHelper(ids, image);
          addPdfIfUsableHelper(ids, pdf);
          addStreamingVideoIfUsableHelper(ids, streamingVideo);
          addInlineFrameIfUsableHelper(ids, inlineFrame);
        }
      }
    }
    return ids;
  }

  /**
   * Reads the first value of the item with field id `nativeBody`. It returns null when that item
   * is missing, has no values, or its first value holds no native bodies.
   */
  public static Item.Value.NativeBodies getNativeBodies(Post post) {
    Item.Value value = getFirstItemValue(post, "nativeBody");
    return (value != null && value.hasNativeBodies()) ? value.getNativeBodies() : null;
  }

  public static Item.Value.Image getImage(Post post, String fieldId) {
    return getImage(post, fieldId, 0);
  }

  /**
   * Returns null when the value is missing or is not an image, so callers can check a single null
   * instead of two conditions.
   */
  public static Item.Value.Image getImage(Post post, String fieldId, int valueIndex) {
    Item.Value value = getItemValue(post, fieldId, valueIndex);
    return value != null && value.hasImage() ? value.getImage() : null;
  }

  public static Item.Value.Pdf getPdf(Post post, String fieldId) {
    Item.Value value = getFirstItemValue(post, fieldId);
    return value != null && value.hasPdf() ? value.getPdf() : null;
  }

  public static Item.Value.StreamingVideo getStreamingVideo(Post post, String fieldId) {
    Item.Value value = getFirstItemValue(post, fieldId);
    return value != null && value.hasStreamingVideo() ? value.getStreamingVideo() : null;
  }

  public static Item.Value.InlineFrame getInlineFrame(Post post, String fieldId) {
    Item.Value value = getFirstItemValue(post, fieldId);
    return value != null && value.hasInlineFrame() ? value.getInlineFrame() : null;
  }
}
