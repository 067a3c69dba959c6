/*
 * Opens cached web attachments for two URI shapes, internal post-field resources and external
 * section resources, by mapping each URI to an attachment ID in the attachment store. For an
 * internal URI, if the post is cached, the path is resolved against the inline-frame resources of
 * the post's field. Otherwise it falls back to an ID built from the section and a hash of the
 * path. An external URI uses that section-and-hash ID directly: it returns at once if the
 * attachment is found, and otherwise defers another lookup to a non-blocking descriptor helper. A
 * URI with the wrong number of segments ends in FileNotFoundException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.shared.AttachmentPathHasher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Provides access to the cached web network attachments of posts.
 */
public class WebDataProvidelet extends AbstractProvidelet {

  private static final Logd LOGD = Logd.get(WebDataProvidelet.class);

  /**
   * The encoded path starts with '/', so the first piece is empty. The limit keeps any further
   * slashes in the last piece, so the path itself may contain '/'. For example,
   * /t/internal/a/s/p/f/x/y.png splits into "", t, internal, a, s, p, f, x/y.png, which is eight
   * pieces. The external splitter works the same way with six pieces.
   */
  private static final Splitter SPLIT_APP_SECTION_POST_FIELD_IDS = Splitter.on('/').limit(8);
  private static final Splitter SPLIT_APP_SECTION_IDS = Splitter.on('/').limit(6);

  /**
   * The same generic binary type is returned for every match and URI.
   */
  public String getContentType(int match, Uri uri) {
    return "application/octet-stream";
  }

  @Override
  public AssetFileDescriptor openAssetFile(int match, final Uri uri, String mode,
      ContentProvider contentProvider) throws FileNotFoundException {
    // Fetched once and captured by the anonymous providers below.
    final AttachmentStore attachmentStore = DotsDepend.attachmentStore();
    List<String> pathSegments;
    final String attachmentId;
    switch (match) {
      case DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS:
        // Expected URI format:
        // /<token>/internal/<app>/<section>/<post>/<field>/<path>
        pathSegments = ImmutableList.copyOf(
            SPLIT_APP_SECTION_POST_FIELD_IDS.split(uri.getEncodedPath()));
        // Any other count means a segment is missing, so the switch breaks and the method ends in
        // FileNotFoundException.
        if (pathSegments.size() == 8) {
          final String appId = pathSegments.get(3);
          final String sectionId = pathSegments.get(4);
          final String postId = pathSegments.get(5);
          // Only the field ID is decoded. The path stays in its encoded form, both when it is
          // compared with resource URIs and when it is hashed.
          final String fieldId = Uri.decode(pathSegments.get(6));
          final String path = pathSegments.get(7);
          // The cache and store lookups live inside get(), so they run only when the helper calls
          // it, not on this call.
          return AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor(uri, contentProvider,
              new AssetFileDescriptorHelper.AssetFileDescriptorProvider() {
                @Override
                public AssetFileDescriptor get() throws FileNotFoundException {
                  String attachmentId;
                  // If the post is not cached, the code goes straight to the hashed-path fallback
                  // below.
                  DotsShared.PostResult postResult = DotsDepend.postResultCache().get(postId, appId);
                  if (postResult != null) {
                    DotsShared.Item fieldItem = ItemUtil.getItem(postResult.getPost(), fieldId);
                    final DotsShared.Item.Value itemValue = ItemUtil.getItemValue(fieldItem);
                    if (itemValue != null) {
                      for (DotsShared.Item.Value.InlineFrame.Resource resource
                          : itemValue.getInlineFrame().getResourceList()) {
                        // The resource URI must equal the encoded path exactly, and the first
                        // match wins. If that match's attachment is absent, the code throws
                        // instead of trying the fallback.
                        if (path.equals(resource.getUri())) {
                          attachmentId = resource.getAttachmentId();
                          LOGD.i("Mapping URI %s to attachment %s", uri, attachmentId);
                          TransformAttachment transformAttachment = attachmentStore.getAttachment(
                              null, attachmentId, Transform.NULL, true);
                          if (transformAttachment == null) {
                            throw new FileNotFoundException(uri.toString());
                          }
                          return transformAttachment.makeAssetFileDescriptor();
                        }
                      }
                    }
                  }
                  // No matching resource in the post, so fall back to the
                  // sectionId-hashed-path attachment id convention.
                  String hashedPath = AttachmentPathHasher.hashString(path);
                  // For example, section s1 with path x/y.png gives s1- followed by the hash of
                  // x/y.png. External URIs build the same ID, so both routes can reach the same
                  // stored attachment.
                  attachmentId = sectionId + "-" + hashedPath;
                  LOGD.i("Mapping URI %s to attachment %s", uri, attachmentId);
                  TransformAttachment transformAttachment = attachmentStore.getAttachment(
                      null, attachmentId, Transform.NULL, true);
                  if (transformAttachment == null) {
                    throw new FileNotFoundException(uri.toString());
                  }
                  return transformAttachment.makeAssetFileDescriptor();
                }
              });
        }
        break;
      case DotsContract.WEBDATA_BY_APP_SECTION_IDS:
        // Expected URI format:
        // /<token>/external/<app>/<section>/<path>
        pathSegments = ImmutableList.copyOf(SPLIT_APP_SECTION_IDS.split(uri.getEncodedPath()));
        if (pathSegments.size() == 6) {
          final String appId = pathSegments.get(3);
          final String sectionId = pathSegments.get(4);
          final String path = pathSegments.get(5);
          String hashedPath = AttachmentPathHasher.hashString(path);
          attachmentId = sectionId + "-" + hashedPath;
          LOGD.i("Mapping URI %s to attachment %s", uri, attachmentId);
          // The first lookup passes false and runs directly in this call. On a hit, a descriptor
          // is returned without going through the helper.
          TransformAttachment transformAttachment = attachmentStore.getAttachment(appId,
              attachmentId, Transform.NULL, false);
          if (transformAttachment != null) {
            return transformAttachment.makeAssetFileDescriptor();
          }
          // On a miss, the same ID is requested again with true inside the deferred provider,
          // which throws FileNotFoundException if the attachment is still absent.
          return AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor(uri, contentProvider,
              new AssetFileDescriptorHelper.AssetFileDescriptorProvider() {
                @Override
                public AssetFileDescriptor get() throws FileNotFoundException {
                  TransformAttachment transformAttachment = attachmentStore.getAttachment(appId,
                      attachmentId, Transform.NULL, true);
                  if (transformAttachment == null) {
                    throw new FileNotFoundException(uri.toString());
                  }
                  return transformAttachment.makeAssetFileDescriptor();
                }
              });
        }
        break;
    }
    // Reached for an unrecognised match or a wrong segment count, and carries no message.
    throw new FileNotFoundException();
  }
}
