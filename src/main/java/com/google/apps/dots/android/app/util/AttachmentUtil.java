package com.google.apps.dots.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobStore.BlobType;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.store.TransformAttachment.TransformedBitmap;
import com.google.apps.dots.android.app.sync.AttachmentInfo;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.SyncImageTransform;
import com.google.protos.dots.DotsShared.Section.SyncStrategy;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static utility functions that pertain to attachments, as well as a class for populating
 * attachments needing syncing into a List<AttachmentInfo>.
 */
public class AttachmentUtil {
   private static final Logd LOGD = Logd.get(AttachmentUtil.class);

  public static final float ZOOM_TRANSFORM_SCALE = 1.5f;

  /**
   * The whole id must match, using only letters, digits, '-', '_', ':' and '.'.
   */
  private static final Pattern ATTACHMENT_ID_PATTERN = Pattern.compile("[A-Za-z0-9\\-\\_:.]+");

  public static boolean isValidAttachmentIdOrUrl(String attachmentId) {
    return isValidAttachmentId(attachmentId) || DotsStore.isUrl(attachmentId);
  }

  /**
   * Matching the character set is not enough: some prefix of the id must also parse as an object
   * id.
   */
  public static boolean isValidAttachmentId(String attachmentId) {
    return !Strings.isNullOrEmpty(attachmentId) && ATTACHMENT_ID_PATTERN.matcher(attachmentId)
        .matches() && getObjectIdProto(attachmentId) != null;
  }

  /**
   * Each retry cuts at the last '-' or ':', whichever is later. For example "x-y:z" is tried as
   * "x-y:z", then "x-y", then "x". Every retry shortens the string, so the loop ends, at worst
   * with null and a warning.
   */
  public static ObjectIdProto getObjectIdProto(String attachmentId) {
    // Strip suffixes from the attachment id until the remainder parses as an object id.
    String objectIdGuess = attachmentId;
    ObjectIdProto objectIdProto = null;
    while ((objectIdProto = ObjectId.tryParseObjectId(objectIdGuess)) == null) {
      // The objectId didn't parse. Cut off everything from the last '-' or ':' and retry.
      int index = Math.max(objectIdGuess.lastIndexOf('-'), objectIdGuess.lastIndexOf(':'));
      if (index == -1) {
        // No separator left, so no further possibility of the id parsing.
        break;
      } else {
        objectIdGuess = objectIdGuess.substring(0, index);
      }
    }
    if (objectIdProto == null) {
      LOGD.w("Unable to extract object id from attachmentId: %s", attachmentId);
    }
    return objectIdProto;
  }

  /**
   * The icon is requested at 40dp square, converted to pixels. Returns null if either id is null
   * or empty, or no bitmap is stored.
   */
  public static Bitmap getIcon(String mainSurfaceId, String iconAttachmentId) {
    Bitmap icon = null;
    AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
    AttachmentStore attachmentStore = DotsDepend.getInstance(AttachmentStore.class);
    if (!Strings.isNullOrEmpty(mainSurfaceId) && !Strings.isNullOrEmpty(iconAttachmentId)) {
      int size = (int) util.getPixelsFromDips(40);
      Transform transform =
          new Transform.Builder().dimensions(size, size).build();
      TransformAttachment blob =
          attachmentStore.getAttachment(mainSurfaceId, iconAttachmentId, transform, true);
      if (blob != null) {
        TransformedBitmap tBitmap = blob.getBitmap();
        if (tBitmap != null) {
          icon = tBitmap.bitmap;
        }
      }
    }
    return icon;
  }

  /**
   * Get the id of the specified type from the attachment id.
   */
  public static String getAttachmentObjectId(String attachmentId, ObjectIdProto.Type type) {
    ObjectIdProto objectIdProto = getObjectIdProto(attachmentId);
    return (objectIdProto == null) ? null : ObjectId.findIdOfType(objectIdProto, type);
  }

  /**
   * Returns whether the attachmentObjectId is preferring the original transformation. This comes
   * from the SyncImageTransform passed in, a hint in the objectId, or the attachment being an
   * application attachment.
   */
  public static boolean preferOriginalTransform(ObjectIdProto attachmentObjectId,
      SyncImageTransform syncImageTransform) {
    // getPreferredTransform checks zoom before this, so a zoom hint wins over an original hint.
    return syncImageTransform == SyncImageTransform.ORIGINAL
        || attachmentObjectId.getPreferOriginalTransformationHint()
        || isApplicationAttachment(attachmentObjectId);
  }

  /**
   * Returns whether the attachmentObjectId is an application resource, i.e. it has no post id.
   */
  public static boolean isApplicationAttachment(ObjectIdProto attachmentObjectId) {
    // Any attachment whose object id carries no POST id counts as an application attachment.
    return ObjectId.findIdOfType(attachmentObjectId, Type.POST) == null;
  }

  /**
   * Returns whether the attachment hints at preferring the zoom transformation. This can be either
   * from the syncImageTransform or a hint in the object id.
   */
  public static boolean preferZoomTransform(ObjectIdProto attachmentObjectId,
      SyncImageTransform syncImageTransform) {
    return syncImageTransform == SyncImageTransform.ZOOMABLE
        || attachmentObjectId.getPreferZoomTransformationHint();
  }

  // Default and zoom transforms, created lazily on first use.
  private static Transform defaultTransform;
  private static Transform zoomTransform;

  private static void initTransformsIfNeeded() {
    if (defaultTransform == null) {
      AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
      defaultTransform = util.getDefaultTransform();
      zoomTransform = util.getScaledDefaultTransform(ZOOM_TRANSFORM_SCALE);
    }
  }

  /**
   * With getSync false, only the hints in the object id decide. With getSync true, the section's
   * setting is also looked up through the cached design.
   */
  public static Transform getPreferredTransform(String attachmentId, boolean getSync) {
    SyncImageTransform syncImageTransform = getSync ? getSyncImageTransform(attachmentId) : null;
    return getPreferredTransform(attachmentId, syncImageTransform);
  }

  /**
   * Precedence: an unparsable id gives the default, then zoom, then original, then default again.
   */
  private static Transform getPreferredTransform(String attachmentId, SyncImageTransform syncImageTransform) {
    initTransformsIfNeeded();
    ObjectIdProto attachmentIdProto = getObjectIdProto(attachmentId);

    if (attachmentIdProto == null) {
      return defaultTransform;
    }
    if (preferZoomTransform(attachmentIdProto, syncImageTransform)) {
      return zoomTransform;
    }
    if (preferOriginalTransform(attachmentIdProto, syncImageTransform)) {
      return Transform.ORIGINAL;
    }
    return defaultTransform;
  }

  private final BlobStore blobStore;
  private final AttachmentStore attachmentStore;

  public AttachmentUtil(BlobStore blobStore, AttachmentStore attachmentStore) {
    this.blobStore = blobStore;
    this.attachmentStore = attachmentStore;
  }

  /**
   * Adds an AttachmentInfo to results if the attachmentId needs to be synced. @return true if
   * AttachmentInfo was added to results, false otherwise.
   */
  private boolean addAttachmentIfNeeded(String mainSurfaceId, Set<String> alreadyAdded,
      List<AttachmentInfo> results, String attachmentId, SyncImageTransform syncImageTransform) {
    // alreadyAdded removes duplicates within one populate pass. Ids the store already holds are
    // never added. With results null, this still returns true so the caller can stop early.
    if (!alreadyAdded.contains(attachmentId)
        && !attachmentStore.hasAttachment(mainSurfaceId, attachmentId)) {
      alreadyAdded.add(attachmentId);
      if (results != null) {
        String transformString = getPreferredTransform(attachmentId, syncImageTransform).toString();
        results.add(new AttachmentInfo(mainSurfaceId, attachmentId, transformString));
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the sync image transform of the section the attachment belongs to, or UNSPECIFIED if
   * that section can't be found.
   */
  private static SyncImageTransform getSyncImageTransform(String attachmentId) {
    ObjectIdProto objectIdProto = AttachmentUtil.getObjectIdProto(attachmentId);
    if (objectIdProto != null) {
      String mainSurfaceId = ObjectId.findIdOfType(objectIdProto, Type.APPLICATION);
      if (mainSurfaceId != null) {
        String sectionId = ObjectId.findIdOfType(objectIdProto, Type.SECTION);
        if (sectionId != null) {
          ApplicationDesign applicationDesign = ApplicationDesignCache.getSingleton().get(
              mainSurfaceId);
          if (applicationDesign != null) {
            Section section = ApplicationDesignUtil.getSection(applicationDesign, sectionId);
            if (section != null) {
              return getSyncImageTransform(section, applicationDesign);
            }
          }
        }
      }
    }
    return SyncImageTransform.UNSPECIFIED;
  }

  /**
   * An explicit section setting always overrides the post template's zoomable flag.
   */
  private static SyncImageTransform getSyncImageTransform(Section section,
      ApplicationDesign applicationDesign) {
    SyncImageTransform syncImageTransform = section.getSyncImageTransform();
    // If not specified, check to see if it's from a post template that is zoomable.
    if (syncImageTransform == SyncImageTransform.UNSPECIFIED
        && isSectionZoomableFromDisplayTemplate(section, applicationDesign)) {
      syncImageTransform = SyncImageTransform.ZOOMABLE;
    }
    return syncImageTransform;
  }

  private static boolean isSectionZoomableFromDisplayTemplate(Section section,
      ApplicationDesign applicationDesign) {
    AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
    Form form = ApplicationDesignUtil.getFormForSection(applicationDesign, section.getSectionId());
    if (form != null && form.hasPostTemplate()) {
      Template postTemplate = util.getCorrectTemplate(form.getPostTemplate());
      if (postTemplate != null && postTemplate.getZoomable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Populate attachments needing syncing for the given mainSurfaceId. If attachments is null, then
   * this just returns whether any attachments need syncing.
   *
   * Post attachments are included for sections whose sync strategy is IMAGES_REQUIRED, or for
   * every section when syncPostsAttachments is set.
   */
  public boolean populateAttachmentsNeedingSyncing(Context context, String mainSurfaceId,
      boolean syncPostsAttachments, List<AttachmentInfo> attachments) {
    Set<String> alreadyAdded = Sets.newHashSet();

    ApplicationDesign applicationDesign = ApplicationDesignCache.getSingleton().get(mainSurfaceId);
    if (applicationDesign != null) {
      // Sync application design attachments.
      for (String attachmentId : applicationDesign.getAttachmentIdsList()) {
        if (addAttachmentIfNeeded(mainSurfaceId, alreadyAdded, attachments, attachmentId, null)
            && attachments == null) {
          return true;
        }
      }
    }
    ApplicationSummary applicationSummary
        = ApplicationSummaryCache.getSingleton().get(mainSurfaceId);
    if (applicationSummary != null
        && !Strings.isNullOrEmpty(applicationSummary.getIconAttachmentId())
        && addAttachmentIfNeeded(mainSurfaceId, alreadyAdded, attachments,
        applicationSummary.getIconAttachmentId(), null)
        && attachments == null) {
      return true;
    }

    // getOrderedSections gives an empty list for a null design, so no post attachments are
    // considered when the design isn't cached.
    List<Section> orderedSections = ApplicationDesignUtil.getOrderedSections(applicationDesign);
    // One builder is reused for every post read below rather than allocated per post.
    PostResult.Builder postResult = PostResult.newBuilder();
    for (Section section : orderedSections) {
      if (section.getSyncStrategy() == SyncStrategy.IMAGES_REQUIRED || syncPostsAttachments) {
        SyncImageTransform syncImageTransform = getSyncImageTransform(section, applicationDesign);
        for (String itemId : PostUtil.getOrderedPostsInSection(context, section)) {
          if (blobStore.readBuilder(mainSurfaceId, itemId, BlobType.POST_RESULT, postResult)) {
            for (String attachmentId : ItemUtil.getPostAttachmentIds(postResult.getPost())) {
              if (addAttachmentIfNeeded(mainSurfaceId, alreadyAdded, attachments, attachmentId,
                  syncImageTransform) && attachments == null) {
                return true;
              }
            }
          }
        }
      }
    }
    return attachments != null && !attachments.isEmpty();
  }
}
