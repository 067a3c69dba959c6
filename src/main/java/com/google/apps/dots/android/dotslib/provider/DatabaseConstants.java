/*
 * Maps the app's protobuf records to and from Android ContentValues rows, and builds and parses
 * the content URIs a content provider serves for editions, app families, subscriptions,
 * attachments, analytics events, posts and raw SQL. Each nested class owns one table: its table
 * name, URI path and MIME types, a lazily cached base URI, converters between protos and rows, and
 * helpers that read IDs back out of item URIs. Base URIs join DotsContentUris' authority with the
 * class's path; item URIs append an ID to that base, and the ID extractors check the path before
 * returning the segment. SyncState values mark rows as unchanged, updated or deleted in the
 * sync-state column.
 */
package com.google.apps.dots.android.dotslib.provider;

import static android.net.Uri.withAppendedPath;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.*;
import static com.google.apps.dots.android.dotslib.util.DotsPreconditions.checkEquals;
import static com.google.apps.dots.android.dotslib.util.DotsPreconditions.checkNotEmpty;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.DataSource;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseConstants {

  /**
   * Numeric sync states written to the sync-state column; Subscriptions.getContentQuery compares
   * rows against DELETED to hide them.
   */
  public interface SyncState {

    /**
     * State for a row whose local data is the same as the synced version.
     */
    long UNCHANGED = 0;

    /**
     * State for a row that is marked as deleted.
     */
    long DELETED = 2;

    /**
     * State for a row that has local changes.
     */
    long UPDATED = 1;
  }

  /**
   * Single separator shared by implode and explode, so a list survives a round trip only if no
   * element contains a comma.
   */
  private static final String IMPLODE_EXPLODE_SEPARATOR = ",";

  /**
   * Splits a comma-joined string back into its parts, for example "a,b" becomes ["a","b"]; a null
   * input gives an empty array rather than an exception.
   */
  public static String[] explodeArray(String implodedSequence) {
    return (implodedSequence == null) ? new String[]{} : implodedSequence
        .split(IMPLODE_EXPLODE_SEPARATOR);
  }

  /**
   * Joins the strings with commas, the inverse of explodeArray and explodeList.
   */
  public static String implodeList(Iterable<String> list) {
    return Joiner.on(IMPLODE_EXPLODE_SEPARATOR).join(list);
  }

  /**
   * Wraps the exploded array as a fixed-size list, so callers can't add or remove elements.
   */
  public static List<String> explodeList(String implodedSequence) {
    return Arrays.asList(explodeArray(implodedSequence));
  }

  public static final class Editions {

    public static final String PATH = "edition";
    public static final String TABLE = "editions";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.editions";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.editions";
    /**
     * Built on the first call to contentUri() and reused afterwards, so the authority is read only
     * once.
     */
    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Flattens an edition summary into one row; the summary type is stored as its enum number and
     * the user role IDs as one comma-joined string.
     */
    public static ContentValues toContentValues(ApplicationSummary summary) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(APP_FAMILY_ID_COLUMN.name, summary.getAppFamilyId());
      contentValues.put(APP_ID_COLUMN.name, summary.getAppId());
      contentValues.put(APP_NAME_COLUMN.name, summary.getTitle());
      contentValues.put(APP_ICON_ID_COLUMN.name, summary.getIconAttachmentId());
      contentValues.put(APP_DESCRIPTION_COLUMN.name, summary.getDescription());
      contentValues.put(APP_SUMMARY_TYPE_COLUMN.name, summary.getType().getNumber());
      contentValues.put(PUBLICATION_DATE_COLUMN.name, summary.getPublicationDate());
      contentValues.put(USER_ROLES_LIST_COLUMN.name, implodeList(summary.getUserRoles()
          .getRoleIdList()));
      return contentValues;
    }

    /**
     * Builds only the editable display fields (description, icon, splash, name) for an update.
     * Returns null when the cached summary and design for this app ID already match the
     * application, so callers must treat null as "skip the write".
     */
    public static ContentValues toContentValues(final Application application) {
      // Nothing to update if the cached summary and design already match this application.
      long lastUpdated = application.getUpdated().getWhen();
      ApplicationSummary summary = DotsDepend.appSummaryCache().get(application.getAppId());
      ApplicationDesign design = DotsDepend.appDesignCache().get(application.getAppId());
      // Both cache entries must be present to skip; if either is missing, the values are always
      // rebuilt.
      if (summary != null && design != null) {
        // The splash attachment is compared against the application held inside the cached design,
        // since the summary is not used for it.
        Application applicationSource = design.getApplication();
        if (Objects.equal(summary.getDescription(), application.getDescription()) &&
            Objects.equal(summary.getIconAttachmentId(),
                application.getIconAttachmentId()) &&
            Objects.equal(applicationSource.getSplashAttachmentId(),
                application.getSplashAttachmentId()) &&
            Objects.equal(summary.getTitle(), application.getName()) &&
            design.getUpdatedTime() == lastUpdated) {
          return null;
        }
      }
      ContentValues contentValues = new ContentValues();

      contentValues.put(APP_DESCRIPTION_COLUMN.name, application.getDescription());
      contentValues.put(APP_ICON_ID_COLUMN.name, application.getIconAttachmentId());
      contentValues.put(APP_SPLASH_ID_COLUMN.name, application.getSplashAttachmentId());
      contentValues.put(APP_NAME_COLUMN.name, application.getName());
      return contentValues;
    }

    public static String getApplicationId(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      checkNotEmpty(pathSegments.get(1), "Missing application ID");
      return pathSegments.get(1);
    }

    /**
     * Inverse of getApplicationId: appends the ID as a single segment under the edition base URI.
     */
    public static Uri getApplicationUri(String applicationId) {
      return withAppendedPath(contentUri(), applicationId);
    }
  }

  public static final class ContentState {

    public static final String TABLE = "content_state";

    public static final String PATH = TABLE;
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.content_state";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }
  }

  /**
   * Table of app family summaries, addressed by app family ID under the "appFamily" path.
   */
  public static final class AppFamilies {

    public static final String TABLE = "appFamilies";

    public static final String PATH = "appFamily";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.appFamilies";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.appFamilies";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Stores the category and data collection policy as enum numbers and the pick-of-week flag as
     * a boolean; fromContentValues reads these same columns back.
     */
    public static ContentValues toContentValues(AppFamilySummary summary) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(APP_FAMILY_ID_COLUMN.name, summary.getAppFamilyId());
      contentValues.put(CATEGORY_COLUMN.name, summary.getCategory().getNumber());
      contentValues.put(APP_FAMILY_NAME_COLUMN.name, summary.getName());
      contentValues.put(APP_FAMILY_DESCRIPTION_COLUMN.name, summary.getDescription());
      contentValues.put(APP_FAMILY_ICON_ID_COLUMN.name, summary.getIconAttachmentId());
      contentValues.put(PRIVACY_POLICY_COLUMN.name, summary.getPrivacyPolicy());
      contentValues.put(DATA_COLLECTION_POLICY_COLUMN.name,
          summary.getDataCollectionPolicy().getNumber());
      contentValues.put(SHORT_SHARE_URL_COLUMN.name, summary.getShortShareUrl());
      contentValues.put(LONG_SHARE_URL_COLUMN.name, summary.getLongShareUrl());
      contentValues.put(ANALYTICS_ID_COLUMN.name, summary.getAnalyticsId());
      contentValues.put(PICK_OF_WEEK_COLUMN.name, summary.getIsPickOfWeek());
      return contentValues;
    }

    /**
     * Rebuilds a summary from a row. Only ID and name are set unconditionally; every other field
     * is set only when its column is present, and buildPartial avoids failing on missing required
     * fields.
     */
    public static AppFamilySummary fromContentValues(ContentValues contentValues) {
      AppFamilySummary.Builder summary =
          AppFamilySummary.newBuilder()
              .setAppFamilyId(contentValues.getAsString(APP_FAMILY_ID_COLUMN.name))
              .setName(contentValues.getAsString(APP_FAMILY_NAME_COLUMN.name));

      Integer category = contentValues.getAsInteger(CATEGORY_COLUMN.name);
      if (category != null) {
        // Enum numbers the proto doesn't know yield null here and are skipped, leaving the
        // category unset instead of failing.
        DotsShared.Category categoryEnum = DotsShared.Category.valueOf(category);
        if (categoryEnum != null) {
          summary.setCategory(categoryEnum);
        }
      }

      Integer dataCollectionPolicy = contentValues.getAsInteger(DATA_COLLECTION_POLICY_COLUMN.name);
      if (dataCollectionPolicy != null) {
        DotsShared.DataCollectionPolicy dataCollectionPolicyEnum =
            DotsShared.DataCollectionPolicy.valueOf(dataCollectionPolicy);
        if (dataCollectionPolicyEnum != null) {
          summary.setDataCollectionPolicy(dataCollectionPolicyEnum);
        }
      }

      Boolean isPickOfWeek = contentValues.getAsBoolean(PICK_OF_WEEK_COLUMN.name);
      if (isPickOfWeek != null) {
        summary.setIsPickOfWeek(isPickOfWeek);
      }

      // An empty description is treated as absent, while the other string columns below are copied
      // even when empty.
      String description =
          Strings.emptyToNull(contentValues.getAsString(APP_FAMILY_DESCRIPTION_COLUMN.name));
      if (description != null) {
        summary.setDescription(description);
      }

      String iconAttachmentId = contentValues.getAsString(APP_FAMILY_ICON_ID_COLUMN.name);
      if (iconAttachmentId != null) {
        summary.setIconAttachmentId(iconAttachmentId);
      }

      String privacyPolicy = contentValues.getAsString(PRIVACY_POLICY_COLUMN.name);
      if (privacyPolicy != null) {
        summary.setPrivacyPolicy(privacyPolicy);
      }

      String shortUrl = contentValues.getAsString(SHORT_SHARE_URL_COLUMN.name);
      if (shortUrl != null) {
        summary.setShortShareUrl(shortUrl);
      }

      String longUrl = contentValues.getAsString(LONG_SHARE_URL_COLUMN.name);
      if (longUrl != null) {
        summary.setLongShareUrl(longUrl);
      }

      String analyticsId = contentValues.getAsString(ANALYTICS_ID_COLUMN.name);
      if (analyticsId != null) {
        summary.setAnalyticsId(analyticsId);
      }

      return summary.buildPartial();
    }

    /**
     * Same parsing as Editions.getApplicationId, but requires the first segment to be "appFamily".
     */
    public static String getAppFamilyId(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      checkNotEmpty(pathSegments.get(1), "Missing app family ID");
      return pathSegments.get(1);
    }

    public static Uri getAppFamilyUri(String appFamilyId) {
      return withAppendedPath(contentUri(), appFamilyId);
    }

  }

  /**
   * Trending-story subscriptions, keyed by the subscription ID stored in the breaking-story
   * category column.
   */
  public static final class BreakingStorySubscriptions {

    public static final String TABLE = "breaking_story_subscriptions";

    public static final String PATH = TABLE;
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.breaking_story_subscription";
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.breaking_story_subscriptions";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Stores only the subscription ID and the given sync state, which should be one of the
     * SyncState values.
     */
    public static ContentValues toContentValues(Subscription subscription, long syncState) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(BREAKING_STORY_CATEGORY_COLUMN.name, subscription.getSubscriptionId());
      contentValues.put(SYNC_STATE_COLUMN.name, syncState);
      return contentValues;
    }

    /**
     * The type isn't stored in this table, so every row read back becomes a TRENDING subscription.
     */
    public static Subscription fromContentValues(ContentValues contentValues) {
      return Subscription.newBuilder().setType(Subscription.Type.TRENDING)
          .setSubscriptionId(contentValues.getAsString(BREAKING_STORY_CATEGORY_COLUMN.name))
          .build();
    }

    /**
     * Returns the second path segment after checking there are at least two segments, the first is
     * this table's path and the second is non-empty.
     */
    public static String getBreakingStoryCategory(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      checkNotEmpty(pathSegments.get(1), "Missing subscription ID");
      return pathSegments.get(1);
    }

    public static Uri getBreakingStoryCategoryUri(String breakingStoryCategory) {
      return withAppendedPath(contentUri(), breakingStoryCategory);
    }

  }

  /**
   * Edition subscriptions, ordered by a position column and carrying a sync state so deletions can
   * be hidden before they sync.
   */
  public static final class Subscriptions {

    public static final String TABLE = "subscriptions";

    public static final String PATH = TABLE;
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.subscription";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.subscriptions";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    private static final String DEFAULT_SORT_ORDER = POSITION_COLUMN + " ASC";

    /**
     * Query for all subscriptions not marked DELETED, passed as a bound argument ("2"), sorted by
     * ascending position with a null projection.
     */
    public static final ContentQuery getContentQuery() {
      String selection = SYNC_STATE_COLUMN + " != ?";
      String[] selectionArgs = new String[]{
          Long.toString(SyncState.DELETED)
      };
      return new ContentQuery(contentUri(), null, selection, selectionArgs, DEFAULT_SORT_ORDER);
    }

    /**
     * The status argument goes straight into the sync-state column; the translation code column is
     * written only when the subscription has one.
     */
    public static ContentValues toContentValues(Subscription subscription, int position,
        long status) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(APP_FAMILY_ID_COLUMN.name, subscription.getSubscriptionId());
      contentValues.put(POSITION_COLUMN.name, position);
      contentValues
          .put(DATA_COLLECTION_CHOICE_COLUMN.name, subscription.getDataCollectionChoice().getNumber());
      contentValues.put(SYNC_STATE_COLUMN.name, status);

      if (subscription.hasTranslationCode()) {
        contentValues.put(TRANSLATION_CODE_COLUMN.name, subscription.getTranslationCode());
      }
      return contentValues;
    }

    /**
     * Rebuilds an EDITION subscription. The data collection choice column must be present, since
     * its Integer is unboxed for valueOf; an empty translation code is treated as absent.
     */
    public static Subscription fromContentValues(ContentValues contentValues) {
      Subscription.Builder subscription =
          Subscription.newBuilder()
              .setType(Subscription.Type.EDITION)
              .setSubscriptionId(contentValues.getAsString(APP_FAMILY_ID_COLUMN.name))
              .setDataCollectionChoice(
                  DotsShared.DataCollectionChoice.valueOf(contentValues.getAsInteger(DATA_COLLECTION_CHOICE_COLUMN.name)));

      String translationCode =
          Strings.emptyToNull(contentValues.getAsString(TRANSLATION_CODE_COLUMN.name));
      if (translationCode != null) {
        subscription.setTranslationCode(translationCode);
      }
      return subscription.build();
    }

    /**
     * Returns the app family ID from a subscription item URI, with the same segment checks as the
     * other tables.
     */
    public static String getAppFamilyId(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      checkNotEmpty(pathSegments.get(1), "Missing subscription ID");
      return pathSegments.get(1);
    }

    public static Uri getAppFamilyUri(String appFamilyId) {
      return withAppendedPath(contentUri(), appFamilyId);
    }
  }

  /**
   * Constant order matters: valueOf(int) maps numbers to ordinals, so reordering or inserting
   * constants changes what stored numbers mean.
   */
  public enum ArchiveMode {

    DONT_DOWNLOAD,
    DOWNLOAD,
    ARCHIVED,
    PINNED;

    /**
     * Only DOWNLOAD and PINNED should trigger downloads; ARCHIVED and DONT_DOWNLOAD do not.
     */
    public boolean shouldDownload() {
      return this == DOWNLOAD || this == PINNED;
    }

    /**
     * Ordinal lookup, for example 1 gives DOWNLOAD and 3 gives PINNED; negative numbers or numbers
     * at or past the constant count throw IllegalArgumentException.
     */
    public static ArchiveMode valueOf(int number) {
      if (number < 0 || number >= ArchiveMode.values().length) {
        throw new IllegalArgumentException();
      }
      return ArchiveMode.values()[number];
    }
  }

  /**
   * Attachment URIs under two authorities: the provider's own and an exported one.
   */
  public static final class Attachments {

    /**
     * Both paths end in "/", so the IDs appended later follow the slash directly.
     */
    public static final String EXPORTED_PATH = "att/";

    public static final String PATH = "attachment/";
    private static Uri contentUri;
    private static Uri exportedContentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    public static Uri exportedContentUri() {
      if (exportedContentUri == null) {
        exportedContentUri =
            Uri.parse("content://" + DotsContentUris.exportedContentAuthority() + "/"
                + EXPORTED_PATH);
      }
      return exportedContentUri;
    }

    /**
     * appendEncodedPath does not escape the ID, so it must already be valid in a path; a "/"
     * inside it makes extra segments.
     */
    public static Uri getUriForAttachment(String attachmentId) {
      return contentUri().buildUpon().appendEncodedPath(attachmentId).build();
    }

    /**
     * Same as getUriForAttachment, but under the exported authority and "att/" path.
     */
    public static Uri getExportedUriForAttachment(String attachmentId) {
      return exportedContentUri().buildUpon().appendEncodedPath(attachmentId).build();
    }
  }

  /**
   * Queued analytics events, each stored as its ID plus the whole serialized proto.
   */
  public static final class AnalyticsEvents {

    public static final String TABLE = "analytics_events";

    public static final String PATH = TABLE;
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.analyticsEvent";
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.analyticsEvents";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Selects every stored event with all columns and the provider's default order.
     */
    public static final ContentQuery getContentQuery() {
      return new ContentQuery(contentUri(), null, null, null, null);
    }

    public static ContentValues toContentValues(AnalyticsEvent event) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(EVENT_ID_COLUMN.name, event.getAnalyticsEventId());
      contentValues.put(PROTO_COLUMN.name, event.toByteArray());
      return contentValues;
    }
  }

  /**
   * Posts table, with extra URI forms that list posts by application or by section on top of the
   * plain per-post URIs.
   */
  public static final class Posts {

    public static final String PATH = "posts";
    public static final String TABLE = "posts";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.post";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.posts";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Flattens a post result into one row. The visibility column stores the inverse of
     * invisibleInGotoMenu, so getSelectionForSection can match it against "1".
     */
    public static ContentValues toContentValues(final PostResult postResult) {
      Post post = postResult.getPost();
      PostSummary summary = post.getSummary();

      ContentValues contentValues = new ContentValues();
      contentValues.put(POST_ID_COLUMN.name, post.getPostId());
      contentValues.put(SORT_COLUMN.name, summary.getSortKey());
      contentValues.put(SECTION_ID_COLUMN.name, post.getSectionId());
      contentValues.put(APP_ID_COLUMN.name, post.getAppId());
      contentValues.put(POST_TITLE_COLUMN.name, summary.getTitle());
      contentValues.put(POST_EXTERNAL_URL_COLUMN.name, ItemUtil.getUrlHref(ItemUtil
          .getItem(post, "external_postUrl")));
      contentValues.put(POST_EXTERNAL_RESOLVED_URL_COLUMN.name, ItemUtil.getUrlHref(ItemUtil
          .getItem(post, "external_postResolvedUrl")));
      contentValues.put(POST_EXTERNAL_CREATED_TIME.name, summary.getExternalCreated());
      contentValues.put(IS_VISIBLE_IN_GOTO_MENU_COLUMN.name, !summary.getInvisibleInGotoMenu());
      contentValues.put(POST_UPDATED_COLUMN.name, summary.getUpdated());
      contentValues.put(RENDERING_HINT_COLUMN.name, summary.getRenderingHint());

      Value.Image primaryImage = summary.getPrimaryImage();
      if (primaryImage != null) {
        contentValues.put(PRIMARY_IMAGE_ID_COLUMN.name, primaryImage.getAttachmentId());
      }
      contentValues.put(TRANSLATION_CODE_COLUMN.name, post.getTranslationCode());
      contentValues.put(SECTION_TYPE_COLUMN.name, summary.getSectionType().getNumber());
      // The audio count lets readers know how many audio clips a post has without parsing the
      // post's items.
      int numAudio = evaluateForAudio(post);
      contentValues.put(NUM_AUDIO_COLUMN.name, numAudio);

      return contentValues;
    }

    /**
     * Counts audio values only inside AUDIO-type items; for example, two AUDIO items with two and
     * one audio values give 3, and audio values in other item types are ignored.
     */
    private static int evaluateForAudio(Post post) {
      int numAudio = 0;
      for (Item item : post.getItemList()) {
        if (item.getType() == Item.Type.AUDIO) {
          for (Value value : item.getValueList()) {
            if (value.hasAudio()) {
              ++numAudio;
            }
          }
        }
      }
      return numAudio;
    }

    /**
     * Compiled on first use from the application posts base URI followed by "/(.*)".
     */
    private static Pattern applicationPostsPattern;

    private static Pattern applicationPostsPattern() {
      if (applicationPostsPattern == null) {
        // Group 1 captures everything after the base URI and its slash, including any further
        // slashes.
        applicationPostsPattern = Pattern.compile(applicationPostsContentUri() + "/" + "(.*)");
      }
      return applicationPostsPattern;
    }

    // content://.../posts/application
    public static final String APPLICATION_POSTS_PATH = PATH + "/application";

    private static Uri applicationPostsContentUri;

    public static Uri applicationPostsContentUri() {
      if (applicationPostsContentUri == null) {
        applicationPostsContentUri =
            Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + APPLICATION_POSTS_PATH);
      }
      return applicationPostsContentUri;
    }

    private static Pattern sectionPostsPattern;

    private static Pattern sectionPostsPattern() {
      if (sectionPostsPattern == null) {
        sectionPostsPattern = Pattern.compile(sectionPostsContentUri() + "/" + "(.*)");
      }
      return sectionPostsPattern;
    }

    // content://.../posts/section
    public static final String SECTION_POSTS_PATH = PATH + "/section";

    private static Uri sectionPostsContentUri;

    public static Uri sectionPostsContentUri() {
      if (sectionPostsContentUri == null) {
        sectionPostsContentUri =
            Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + SECTION_POSTS_PATH);
      }
      return sectionPostsContentUri;
    }

    /**
     * For example, .../posts/application/app1 gives "app1"; a URI outside this base, or with
     * nothing after the slash, throws IllegalArgumentException.
     */
    public static String extractApplicationId(Uri appPostsUri) {
      return extractId(applicationPostsPattern(), appPostsUri);
    }

    /**
     * Same as extractApplicationId, but against the section posts base URI.
     */
    public static String extractSectionId(Uri appPostsUri) {
      return extractId(sectionPostsPattern(), appPostsUri);
    }

    /**
     * Requires the URI string to start with the posts base URI and returns its last segment, so
     * .../posts/p1 gives "p1"; application and section URIs also pass the prefix check and return
     * their last segment.
     */
    public static String extractPostId(Uri appPostsUri) {
      checkArgument(appPostsUri.toString().startsWith(contentUri().toString()));
      List<String> pathSegments = appPostsUri.getPathSegments();
      checkArgument(pathSegments.size() > 0);
      return pathSegments.get(pathSegments.size() - 1);
    }

    /**
     * The whole URI string must match the pattern, not just a prefix, and the captured ID must be
     * non-empty, otherwise IllegalArgumentException is thrown.
     */
    private static String extractId(Pattern pattern, Uri uri) {
      String uriString = uri.toString();
      Matcher matcher = pattern.matcher(uriString);
      checkArgument(matcher.matches());
      String id = matcher.group(1);
      checkArgument(!Strings.isNullOrEmpty(id));
      return id;
    }

    /**
     * A section whose data source is of type SECTIONS lists posts for its whole application, so it
     * maps to the application URI for its app ID; all others map to their own section URI.
     */
    public static Uri getUriForSection(Section section) {
      if (section.hasDataSource()
          && section.getDataSource().getType() == DataSource.Type.SECTIONS) {
        return getUriForApplication(section.getAppId());
      } else {
        return getUriForSection(section.getSectionId());
      }
    }

    public static Uri getUriForSection(String sectionId) {
      return sectionPostsContentUri().buildUpon().appendEncodedPath(sectionId).build();
    }

    public static Uri getUriForApplication(String appId) {
      return applicationPostsContentUri().buildUpon().appendEncodedPath(appId).build();
    }

    public static Uri getUriForPost(String postId) {
      return contentUri().buildUpon().appendEncodedPath(postId).build();
    }

    /**
     * Builds filters for a section's post list: visibility when only goto-menu posts are wanted,
     * and a section ID IN clause when the data source names sections. With neither, the builder
     * stays empty.
     */
    public static SelectionBuilder getSelectionForSection(Section section,
        boolean showOnlyGotoMenuPosts) {
      SelectionBuilder builder = new SelectionBuilder();

      // Only select posts that are visible in the goto menu.
      if (showOnlyGotoMenuPosts) {
        builder.whereEquals(IS_VISIBLE_IN_GOTO_MENU_COLUMN, "1");
      }

      // Only select posts with the given ids for section data sources.
      if (section.hasDataSource()) {
        DataSource dataSource = section.getDataSource();
        if (dataSource.hasSectionData()) {
          // An empty section ID list adds no IN clause at all, so every section's posts stay
          // selected.
          if (!dataSource.getSectionData().getSectionIdList().isEmpty()) {
            builder.whereIn(SECTION_ID_COLUMN, dataSource.getSectionData().getSectionIdList());
          }
        }
      }
      return builder;
    }

    public static final String DEFAULT_SORT_ORDER_ASC = SORT_COLUMN + " ASC";
    public static final String DEFAULT_SORT_ORDER_DESC = SORT_COLUMN + " DESC";

    /**
     * Sorting is descending unless the display options explicitly ask for ascending; the && chain
     * binds tighter than ?:, so all three conditions must hold for ascending.
     */
    public static String getSortOrderForSection(Section section) {
      return section.hasDisplayOptions()
          && section.getDisplayOptions().hasDefaultSortDirection()
          && section.getDisplayOptions().getDefaultSortDirection() ==
          DisplayOptions.SortDirection.ASCENDING ? DEFAULT_SORT_ORDER_ASC : DEFAULT_SORT_ORDER_DESC;
    }
  }

  /**
   * Carries an SQL string inside a URI path so it can pass through the provider.
   */
  public static final class Sql {

    public static final String SQL_URI_PATH = "SQL";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.unspecified";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri =
            Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + SQL_URI_PATH);
      }
      return contentUri;
    }

    /**
     * URL-safe Base64 without wrapping or padding keeps the statement to one path segment with no
     * '/', '+', '=' or newlines; for example, any SQL text becomes a single letters-digits-'-'-'_'
     * segment after SQL/.
     */
    public static Uri createCustomSqlUri(String sql) {
      String encoded = Base64.encodeToString(sql.getBytes(),
          Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      return contentUri().buildUpon().appendPath(encoded).build();
    }

    /**
     * Inverse of createCustomSqlUri: decodes the last path segment as URL-safe Base64 and rebuilds
     * the string. Both sides use the platform default charset, so they match.
     */
    public static String getSql(Uri uri) {
      byte[] decoded = Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE);
      return new String(decoded);
    }
  }
}
