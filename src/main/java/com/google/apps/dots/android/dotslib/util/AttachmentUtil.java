/*
 * Validates attachment ids, pulls out the object id encoded in them, chooses the image transform
 * each attachment is downloaded with, and collects attachments not yet in the store.
 * getObjectIdProto strips trailing '-' or ':' suffixes until ObjectId can parse what remains. The
 * resulting proto, together with the section's sync image transform or a zoomable post template,
 * picks the zoom, original or default transform. populateAttachmentsNeedingSyncing walks the
 * design's attachments, the app icon and then the posts of syncing sections. It skips repeats
 * through a shared set and skips stored attachments through the attachment store. The default and
 * zoom transforms are cached in static fields on first use.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.sync.AttachmentInfo;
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
 * Utilities related to attachments.
 */
public class AttachmentUtil {

  /**
   * Scale handed to getScaledDefaultTransform when building the zoom transform.
   */
  public static final float ZOOM_TRANSFORM_SCALE = 1.5f;
  private static final Logd LOGD = Logd.get(AttachmentUtil.class);
  /**
   * Letters, digits, '-', '_', ':' and '.' only; matches() requires the whole id to fit, so an id
   * containing a space or '/' fails.
   */
  private static final Pattern ATTACHMENT_ID_PATTERN = Pattern.compile("[A-Za-z0-9\\-\\_:.]+");

  /**
   * Both transforms are set together by initTransformsIfNeeded, which uses defaultTransform being
   * null as its only test.
   */
  private static Transform defaultTransform;
  private static Transform zoomTransform;

  /**
   * Accepts either a well-formed attachment id or anything DotsStore.isUrl accepts.
   */
  public static boolean isValidAttachmentIdOrUrl(String attId) {
    return isValidAttachmentId(attId) || DotsStore.isUrl(attId);
  }

  public static boolean isValidAttachmentId(String attId) {
    // The null/empty test comes first so the pattern and the parse never see a null or empty id;
    // the id must also yield an object id.
    return !Strings.isNullOrEmpty(attId)
        && ATTACHMENT_ID_PATTERN.matcher(attId).matches()
        && getObjectIdProto(attId) != null;
  }

  public static ObjectIdProto getObjectIdProto(String attId) {
    String trimmedId = attId;
    ObjectIdProto oid = null;
    // Cut off at the last '-' or ':' until an objectId can be parsed out, or no separator is left.
    while ((oid = ObjectId.tryParseObjectId(trimmedId)) == null) {
      int p = trimmedId.lastIndexOf('-');
      int pc = trimmedId.lastIndexOf(':');
      // The rightmost of the two separators wins, so suffixes come off one at a time from the end.
      p = pc > p ? pc : p;
      if (p == -1) {
        break;
      }
      trimmedId = trimmedId.substring(0, p);
    }
    if (oid == null) {
      LOGD.w("Unable to extract object id from attachmentId: %s", attId);
    }
    return oid;
  }

  /**
   * The icon is requested as a square of 40 dips converted to pixels. Null is returned when either
   * id is empty or no attachment or bitmap comes back.
   */
  public static Bitmap getIcon(String appId, String iconAttId) {
    if (!Strings.isNullOrEmpty(appId) && !Strings.isNullOrEmpty(iconAttId)) {
      int iconSize = (int) DotsDepend.util().getPixelsFromDips(40);
      Transform.Builder builder = new Transform.Builder().dimensions(iconSize, iconSize);
      TransformAttachment ta = DotsDepend.attachmentStore()
          .getAttachment(appId, iconAttId, builder.build(), true);
      TransformAttachment.TransformedBitmap tb;
      if (ta != null && (tb = ta.getBitmap()) != null) {
        return tb.bitmap;
      }
    }
    return null;
  }

  public static String getAttachmentObjectId(String attId, Type forParent) {
    ObjectIdProto oid = getObjectIdProto(attId);
    // Null when no object id can be parsed; otherwise whatever findIdOfType gives for the
    // requested type.
    return oid == null ? null : ObjectId.findIdOfType(oid, forParent);
  }

  public static boolean preferOriginalTransform(ObjectIdProto oid, SyncImageTransform syncXfm) {
    // The original is preferred when the section asks for ORIGINAL, when the id carries the
    // original hint, or when the attachment belongs to the application rather than a post.
    return syncXfm == SyncImageTransform.ORIGINAL
        || oid.getPreferOriginalTransformationHint()
        || isApplicationAttachment(oid);
  }

  public static boolean isApplicationAttachment(ObjectIdProto oid) {
    // An object id with no POST component is treated as an application-level attachment.
    return ObjectId.findIdOfType(oid, Type.POST) == null;
  }

  public static boolean preferZoomTransform(ObjectIdProto oid, SyncImageTransform syncXf) {
    // A null syncXf is not ZOOMABLE, so only the id's zoom hint can then select zoom.
    return syncXf == SyncImageTransform.ZOOMABLE
        || oid.getPreferZoomTransformationHint();
  }

  private static void initTransformsIfNeeded() {
    if (defaultTransform == null) {
      AndroidUtil util = DotsDepend.util();
      defaultTransform = util.getDefaultTransform();
      zoomTransform = util.getScaledDefaultTransform(ZOOM_TRANSFORM_SCALE);
    }
  }

  public static Transform getPreferredTransform(
      String attachmentId, boolean lookupSyncImageTransform) {
    // When lookup is off, a null transform is passed on, so only the id's hints and the
    // application-attachment rule decide.
    SyncImageTransform xform = lookupSyncImageTransform ? getSyncImageTransform(attachmentId) : null;
    return getPreferredTransform(attachmentId, xform);
  }

  private static Transform getPreferredTransform(String attachmentId,
      SyncImageTransform syncImageTransform) {
    // Must run before the cached fields are read below, since they start out null.
    initTransformsIfNeeded();
    ObjectIdProto oid = getObjectIdProto(attachmentId);
    if (oid == null) {
      return defaultTransform;
    }
    // Zoom is tested before original, so it wins when both apply; for example, an application
    // attachment in a ZOOMABLE section gets the zoom transform.
    return preferZoomTransform(oid, syncImageTransform)
        ? zoomTransform
        : preferOriginalTransform(oid, syncImageTransform)
        ? Transform.ORIGINAL
        : defaultTransform;
  }

  /**
   * Returns true only for an id not seen earlier in this run and not yet in the store. The id is
   * recorded in alreadyAdded so repeats are skipped. A request is queued only when addTo is
   * non-null.
   */
  private static boolean addAttachmentIfNeeded(
      String appId,
      Set<String> alreadyAdded,
      List<AttachmentInfo> addTo,
      String attachmentId,
      SyncImageTransform xform) {
    // Ids already in the store are not recorded in alreadyAdded, so each later occurrence asks the
    // store again.
    if (alreadyAdded.contains(attachmentId)
        || DotsDepend.attachmentStore().hasAttachment(appId, attachmentId)) {
      return false;
    }
    alreadyAdded.add(attachmentId);
    if (addTo != null) {
      String transform = getPreferredTransform(attachmentId, xform).toString();
      addTo.add(new AttachmentInfo(appId, attachmentId, transform));
    }
    return true;
  }

  private static SyncImageTransform getSyncImageTransform(String attachmentId) {
    // Resolves the owning section through the app and section ids in the object id. UNSPECIFIED is
    // returned if the id does not parse, lacks either id, the design is not cached, or the section
    // is unknown.
    SyncImageTransform xform = SyncImageTransform.UNSPECIFIED;
    ObjectIdProto oid = getObjectIdProto(attachmentId);
    if (oid == null) return xform;
    String appId = ObjectId.findIdOfType(oid, Type.APPLICATION);
    if (appId == null) return xform;
    String secId = ObjectId.findIdOfType(oid, Type.SECTION);
    if (secId == null) return xform;
    ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
    if (appDesign == null) return xform;
    Section section = ApplicationDesignUtil.getSection(appDesign, secId);
    if (section == null) return xform;
    return getSyncImageTransform(section, appDesign);
  }

  private static SyncImageTransform getSyncImageTransform(Section section,
      ApplicationDesign appDesign) {
    SyncImageTransform xform = section.getSyncImageTransform();
    // An explicit section setting wins; only UNSPECIFIED is upgraded to ZOOMABLE, and only when
    // the post template is zoomable.
    if (xform == SyncImageTransform.UNSPECIFIED
        && isSectionZoomableFromDisplayTemplate(section, appDesign)) {
      xform = SyncImageTransform.ZOOMABLE;
    }
    return xform;
  }

  private static boolean isSectionZoomableFromDisplayTemplate(Section section,
      ApplicationDesign appDesign) {
    // True only when the section's form has a post template whose corrected template is marked
    // zoomable.
    Form form = ApplicationDesignUtil.getFormForSection(appDesign, section.getSectionId());
    if (form != null && form.hasPostTemplate()) {
      Template template = DotsDepend.util()
          .getCorrectTemplate(form.getPostTemplate());
      if (template != null && template.getZoomable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param syncPostsAttachments If true, check the attachments of posts in every section, not
   *        only in sections whose sync strategy requires images.
   * @param addDownloadRequestsTo If not null, download requests for any un-downloaded
   *        attachments will also be added to addDownloadRequestsTo. If null, returns on the
   *        first missing attachment.
   * @return True if any attachments are not yet downloaded.
   */
  public static boolean populateAttachmentsNeedingSyncing(
      Context context, String appId, boolean syncPostsAttachments,
      List<AttachmentInfo> addDownloadRequestsTo) {
    // Shared by the design, icon and post phases, so an attachment referenced in several places is
    // counted once.
    Set<String> alreadyAdded = Sets.newHashSet();
    ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
    if (appDesign != null) {
      for (String attachmentId : appDesign.getAttachmentIdsList()) {
        // Design attachments pass a null transform, so their transform comes only from the id's
        // hints and the application-attachment rule.
        if (addAttachmentIfNeeded(appId, alreadyAdded, addDownloadRequestsTo, attachmentId, null)
            && addDownloadRequestsTo == null) {
          // Just checking, so return right away.
          return true;
        }
      }
    }
    // Next check the application's icon.
    ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
    // The icon is checked even when no design is cached.
    if (appSummary != null
        && !Strings.isNullOrEmpty(appSummary.getIconAttachmentId())
        && addAttachmentIfNeeded(appId, alreadyAdded, addDownloadRequestsTo,
            appSummary.getIconAttachmentId(), null) && addDownloadRequestsTo == null) {
      return true;
    }
    // A null design yields an empty list, so the post phase is skipped; hidden sections are never
    // visited.
    List<Section> sections = ApplicationDesignUtil.getOrderedSections(appDesign);
    // One builder is reused for every post and filled by readBuilder on each iteration.
    PostResult.Builder postResult = PostResult.newBuilder();
    for (Section s : sections) {
      // IMAGES_REQUIRED sections are always checked; others only when syncPostsAttachments is
      // true.
      boolean syncSection = s.getSyncStrategy() == SyncStrategy.IMAGES_REQUIRED
          || syncPostsAttachments;
      if (!syncSection) {
        continue;
      }
      SyncImageTransform xform = getSyncImageTransform(s, appDesign);
      for (String postId : PostUtil.getOrderedPostsInSection(context, s)) {
        // Posts whose result cannot be read from the blob store are skipped.
        if (!DotsDepend.blobStore().readBuilder(
            appId, postId, BlobStore.BlobType.POST_RESULT, postResult)) {
          continue;
        }
        List<String> attachmentIds = ItemUtil.getPostAttachmentIds(postResult.getPost());
        for (String attachmentId : attachmentIds) {
          if (addAttachmentIfNeeded(
              appId, alreadyAdded, addDownloadRequestsTo, attachmentId, xform)
              && addDownloadRequestsTo == null) {
            // Just checking, so return on the first found missing attachment.
            return true;
          }
        }
      }
    }
    // Reached in checking mode only when nothing was missing, so it returns false there. In list
    // mode, true means the list is non-empty, which counts any entries it held before the call.
    return addDownloadRequestsTo != null && !addDownloadRequestsTo.isEmpty();
  }
}
