/*
 * Defines, for each table of a content provider, its table name, URI path, content URI and MIME
 * types, along with converters between protobuf messages and ContentValues rows and parsers that
 * read ids back out of URIs. Editions, AppFamilies, Subscriptions and BreakingStorySubscriptions
 * each pair a URI builder that appends an id to CONTENT_URI with a parser that requires the first
 * path segment to equal PATH and the second to be non-empty. Edition rows are written from two
 * message types, and the Application path consults the summary and design caches to skip writes
 * that change nothing. Subscription rows carry a SyncState value, and their query hides rows
 * marked DELETED. Sql carries a whole SQL statement inside a URI as base64 text.
 */
package com.google.apps.dots.android.app.provider;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.DotsPreconditions;
import com.google.apps.dots.android.app.util.ItemUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.DataCollectionChoice;
import com.google.protos.dots.DotsShared.DataCollectionPolicy;
import com.google.protos.dots.DotsShared.DataSource;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.SortDirection;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants for the shared Dots content provider.
 */
public class DatabaseConstants {

  /**
   * Constants and row converters for the editions table, whose rows are written both from
   * ApplicationSummary messages and from full Application messages.
   */
  public static final class Editions {
    
    public static final String TABLE = "editions";
    
    public static final String PATH = "edition";
    
    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);
    
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.editions";
    
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.editions";

    /**
     * Enum fields are stored as their numeric proto value, so reading them back needs the enum's
     * valueOf on that number.
     */
    public static ContentValues toContentValues(ApplicationSummary editionSummary) {
      ContentValues values = new ContentValues();
      values.put(Columns.APP_FAMILY_ID_COLUMN.name, editionSummary.getAppFamilyId());
      values.put(Columns.APP_ID_COLUMN.name, editionSummary.getAppId());
      values.put(Columns.APP_NAME_COLUMN.name, editionSummary.getTitle());
      values.put(Columns.APP_ICON_ID_COLUMN.name, editionSummary.getIconAttachmentId());
      values.put(Columns.APP_DESCRIPTION_COLUMN.name, editionSummary.getDescription());
      values.put(Columns.APP_SUMMARY_TYPE_COLUMN.name, editionSummary.getType().getNumber());
      values.put(Columns.TRENDING_ON.name, editionSummary.getTrendingOn());
      values.put(Columns.PUBLICATION_DATE_COLUMN.name, editionSummary.getPublicationDate());
      return values;
    }

    /**
     * A null result means nothing relevant differs from the cached copies and no write is needed.
     * The change check runs only when both caches hold an entry for the app id; if either is
     * missing, values are always built. Only description, icon, splash and name are written, so
     * the other columns keep whatever the summary path stored.
     */
    public static ContentValues toContentValues(Application application) {
      final long updateTime = application.getUpdated().getWhen();
      ApplicationSummary existingSummary = ApplicationSummaryCache.getSingleton()
          .get(application.getAppId());
      ApplicationDesign existingAppDesign = ApplicationDesignCache.getSingleton()
          .get(application.getAppId());
      // Short-circuit if there's no update
      if (existingSummary != null && existingAppDesign != null) {
        Application existingApplication = existingAppDesign.getApplication();
        // All five must match for the short-circuit. For example, identical text and ids with a
        // cached updated time of 100 against an incoming time of 200 fall through and produce
        // values.
        if (Objects.equal(existingSummary.getDescription(), application.getDescription())
            && Objects.equal(existingSummary.getIconAttachmentId(), application.getIconAttachmentId())
            && Objects.equal(existingApplication.getSplashAttachmentId(),
                            application.getSplashAttachmentId())
            && Objects.equal(existingSummary.getTitle(), application.getName())
            && existingAppDesign.getUpdatedTime() == updateTime) {
          return null;
        }
      }

      ContentValues values = new ContentValues();
      values.put(Columns.APP_DESCRIPTION_COLUMN.name, application.getDescription());
      values.put(Columns.APP_ICON_ID_COLUMN.name, application.getIconAttachmentId());
      values.put(Columns.APP_SPLASH_ID_COLUMN.name, application.getSplashAttachmentId());
      values.put(Columns.APP_NAME_COLUMN.name, application.getName());
      return values;
    }
    
    public static String getApplicationId(Uri editionUri) {
      List<String> pathSegments = editionUri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(pathSegments.get(1), "Missing application ID");
      return pathSegments.get(1);
    }

    /**
     * Inverse of getApplicationId: the appended id becomes the second path segment.
     */
    public static Uri getApplicationUri(String appId) {
      return Uri.withAppendedPath(CONTENT_URI, appId);
    }
  }

  public static final class AppFamilies {
    public static final String TABLE = "appFamilies";
    
    public static final String PATH = "appFamily";
    
    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);
    
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.appFamilies";
    
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.appFamilies";

    /**
     * Fields are copied as the getters return them, so unset string fields are written as the
     * proto defaults rather than NULL.
     */
    public static ContentValues toContentValues(AppFamilySummary summary) {
      ContentValues values = new ContentValues();
      values.put(Columns.APP_FAMILY_ID_COLUMN.name, summary.getAppFamilyId());
      values.put(Columns.CATEGORY_COLUMN.name, summary.getCategory().getNumber());
      values.put(Columns.APP_FAMILY_NAME_COLUMN.name, summary.getName());
      values.put(Columns.APP_FAMILY_DESCRIPTION_COLUMN.name, summary.getDescription());
      values.put(Columns.APP_FAMILY_ICON_ID_COLUMN.name, summary.getIconAttachmentId());
      values.put(Columns.PRIVACY_POLICY_COLUMN.name, summary.getPrivacyPolicy());
      values.put(Columns.DATA_COLLECTION_POLICY_COLUMN.name,
          summary.getDataCollectionPolicy().getNumber());
      values.put(Columns.SHORT_SHARE_URL_COLUMN.name, summary.getShortShareUrl());
      values.put(Columns.LONG_SHARE_URL_COLUMN.name, summary.getLongShareUrl());
      values.put(Columns.ANALYTICS_ID_COLUMN.name, summary.getAnalyticsId());
      values.put(Columns.PICK_OF_WEEK_COLUMN.name, summary.getIsPickOfWeek());
      return values;
    }

    /**
     * Family id, name, category, data-collection policy and pick-of-week must be present: category
     * and policy come from getAsInteger, pick-of-week from getAsBoolean, and a missing key gives
     * null, which throws NullPointerException when unboxed. The optional strings are set only when
     * present.
     */
    public static AppFamilySummary fromContentValues(ContentValues values) {
      AppFamilySummary.Builder builder = AppFamilySummary.newBuilder()
          .setAppFamilyId(values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name))
          .setName(values.getAsString(Columns.APP_FAMILY_NAME_COLUMN.name))
          .setCategory(Category.valueOf(values.getAsInteger(Columns.CATEGORY_COLUMN.name)))
          .setDataCollectionPolicy(DataCollectionPolicy.valueOf(
              values.getAsInteger(Columns.DATA_COLLECTION_POLICY_COLUMN.name)))
          .setIsPickOfWeek(values.getAsBoolean(Columns.PICK_OF_WEEK_COLUMN.name));
      // Only the description maps an empty string to absent; the other optional strings below are
      // skipped only on null, so an empty stored icon id is set as an empty string.
      String description = Strings.emptyToNull(
          values.getAsString(Columns.APP_FAMILY_DESCRIPTION_COLUMN.name));
      if (description != null) {
        builder.setDescription(description);
      }
      String iconAttachmentId = values.getAsString(Columns.APP_FAMILY_ICON_ID_COLUMN.name);
      if (iconAttachmentId != null) {
        builder.setIconAttachmentId(iconAttachmentId);
      }
      String privacyPolicy = values.getAsString(Columns.PRIVACY_POLICY_COLUMN.name);
      if (privacyPolicy != null) {
        builder.setPrivacyPolicy(privacyPolicy);
      }
      String shortUrl = values.getAsString(Columns.SHORT_SHARE_URL_COLUMN.name);
      if (shortUrl != null) {
        builder.setShortShareUrl(shortUrl);
      }
      String longUrl = values.getAsString(Columns.LONG_SHARE_URL_COLUMN.name);
      if (longUrl != null) {
        builder.setLongShareUrl(longUrl);
      }
      String analyticsId = values.getAsString(Columns.ANALYTICS_ID_COLUMN.name);
      if (analyticsId != null) {
        builder.setAnalyticsId(analyticsId);
      }
      // buildPartial skips the required-field check, so a row lacking some fields still yields a
      // message.
      return builder.buildPartial();
    }

    /**
     * Same checks as Editions.getApplicationId, with "appFamily" as the required first segment.
     */
    public static String getAppFamilyId(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(pathSegments.get(1), "Missing app family ID");
      return pathSegments.get(1);
    }

    public static Uri getAppFamilyUri(String appFamilyId) {
      return Uri.withAppendedPath(CONTENT_URI, appFamilyId);
    }
  }

  /**
   * Constants and converters for subscription rows, one per subscribed app family, each with a
   * position and a SyncState value.
   */
  public static final class Subscriptions {
    public static final String TABLE = "subscriptions";
    
    public static final String PATH = "subscriptions";
    
    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);
    
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.subscriptions";
    
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.subscription";

    /**
     * Rows come back in ascending position order, so the list follows the positions stored by
     * toContentValues.
     */
    private static final String DEFAULT_SORT_ORDER = Columns.POSITION_COLUMN + " ASC";

    /**
     * Null projection returns all columns. Rows whose sync state is DELETED, meaning deleted
     * locally but not yet removed from the server, stay in the table and are filtered out here.
     */
    public static final ContentQuery getContentQuery() {
      return new ContentQuery(CONTENT_URI, null,
        Columns.SYNC_STATE_COLUMN + " != ?", new String[] { Long.toString(SyncState.DELETED) },
        DEFAULT_SORT_ORDER);
    }

    /**
     * Position and sync state come from the caller rather than from the message. The translation
     * code is put only when set; when the key is absent, an insert leaves the column NULL and an
     * update leaves the stored value unchanged.
     */
    public static ContentValues toContentValues(Library.Subscription subscription, int position,
        long syncState) {
      ContentValues cv = new ContentValues();
      cv.put(Columns.APP_FAMILY_ID_COLUMN.name, subscription.getSubscriptionId());
      cv.put(Columns.POSITION_COLUMN.name, position);
      cv.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, subscription.getDataCollectionChoice().getNumber());
      cv.put(Columns.SYNC_STATE_COLUMN.name, syncState);
      if (subscription.hasTranslationCode()) {
        cv.put(Columns.TRANSLATION_CODE_COLUMN.name, subscription.getTranslationCode());
      }
      return cv;
    }

    /**
     * The type is always EDITION on read. The data-collection choice is required, since a null
     * from getAsInteger fails on unboxing. A null or empty translation code leaves the field
     * unset. Unlike AppFamilies, this uses build(), which enforces required fields.
     */
    public static Library.Subscription fromContentValues(ContentValues values) {
      Library.Subscription.Builder builder = Library.Subscription.newBuilder()
          .setType(Library.Subscription.Type.EDITION)
          .setSubscriptionId(values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name))
          .setDataCollectionChoice(DataCollectionChoice.valueOf(values.
              getAsInteger(Columns.DATA_COLLECTION_CHOICE_COLUMN.name)));
      String translationCode = Strings.emptyToNull(
          values.getAsString(Columns.TRANSLATION_CODE_COLUMN.name));
      if (translationCode != null) {
        builder.setTranslationCode(translationCode);
      }
      return builder.build();
    }
    
    /**
     * Same checks as Editions.getApplicationId, with "subscriptions" as the required first
     * segment.
     */
    public static String getAppFamilyId(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(pathSegments.get(1), "Missing subscription ID");
      return pathSegments.get(1);
    }

    public static Uri getAppFamilyUri(String appFamilyId) {
      return Uri.withAppendedPath(CONTENT_URI, appFamilyId);
    } 
  }
  
  /**
   * Breaking-story subscriptions store only the subscription id, in the category column, plus a
   * sync state; there is no position.
   */
  public static final class BreakingStorySubscriptions {
    public static final String TABLE = "breaking_story_subscriptions";
    
    public static final String PATH = "breaking_story_subscriptions";
    
    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);
    
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.breaking_story_subscriptions";
    
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.breaking_story_subscription";

    public static ContentValues toContentValues(Library.Subscription subscription, long syncState) {
      ContentValues cv = new ContentValues();
      cv.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, subscription.getSubscriptionId());
      cv.put(Columns.SYNC_STATE_COLUMN.name, syncState);
      return cv;
    }

    /**
     * The type is always TRENDING on read, and the id is taken from the category column.
     */
    public static Library.Subscription fromContentValues(ContentValues values) {
      Library.Subscription subscription =
          Library.Subscription.newBuilder()
              .setType(Library.Subscription.Type.TRENDING)
              .setSubscriptionId(values.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name))
              .build();
      return subscription;
    }
    
    /**
     * Same path checks as the other id parsers, with "breaking_story_subscriptions" as the
     * required first segment.
     */
    public static String getBreakingStoryCategory(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      checkElementIndex(1, pathSegments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, pathSegments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(pathSegments.get(1), "Missing subscription ID");
      return pathSegments.get(1);
    }

    public static Uri getBreakingStoryCategoryUri(String breakingStoryCategory) {
      return Uri.withAppendedPath(CONTENT_URI, breakingStoryCategory);
    } 
  }

  /**
   * Carries an arbitrary SQL statement inside a URI; createCustomSqlUri and getSql are inverses.
   */
  public static final class Sql {
    public static final String SQL_URI_PATH = "SQL";
    public static final Uri SQL_QUERY = Uri.parse(
        "content://" + DotsContentUris.CONTENT_AUTHORITY + "/" + SQL_URI_PATH);
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.unspecified";

    public static Uri createCustomSqlUri(String sqlStatement) {
      // URL_SAFE uses '-' and '_' in place of '+' and '/', so the text stays within one path
      // segment; NO_PADDING drops trailing '=' and NO_WRAP avoids newlines. For example, the
      // 8-byte statement "SELECT 1" encodes to 11 characters rather than 12 padded. getBytes and
      // new String both use the platform default charset, so both sides must share it.
      String path = Base64.encodeToString(sqlStatement.getBytes(),
          Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      return SQL_QUERY.buildUpon().appendPath(path).build();
    }

    public static String getSql(Uri uri) {
      // Decodes the last path segment, which accepts the unpadded text. Any segment appended after
      // the encoded one would be decoded instead.
      return new String(Base64.decode(uri.getLastPathSegment(),
          Base64.URL_SAFE));
    }
  }

  /**
   * Values stored in the sync-state column of Subscriptions and BreakingStorySubscriptions rows;
   * Subscriptions.getContentQuery hides DELETED.
   */
  public interface SyncState {
    /**
     * The {@link Subscriptions} are up to date with the server.
     */
    long UNCHANGED = 0;

    /**
     * The {@link Subscriptions} have been updated locally, but haven't been propagated to the
     * server.
     */
    long UPDATED = 1;

    /**
     * This {@link Subscriptions} has been deleted locally, but hasn't been removed from the server.
     */
    long DELETED = 2;
  }

  /**
   * The archive mode for a particular application.
   */
  public static enum ArchiveMode {
    /** The application is not being downloaded */
    DONT_DOWNLOAD,

    /** The application is being downloaded */
    DOWNLOAD,

    /**
     * The application has been downloaded, but is now archived.
     */
    ARCHIVED,

    /**
     * The application is being kept indefinitely.
     */
    PINNED;

    /**
     * True for DOWNLOAD and PINNED only; DONT_DOWNLOAD and ARCHIVED are not downloaded.
     */
    public boolean shouldDownload() {
      return this == DOWNLOAD || this == PINNED;
    }

    /**
     * Maps a stored ordinal back to a constant, so stored values depend on declaration order. For
     * example, 3 gives PINNED, while 4 or -1 throws IllegalArgumentException.
     */
    public static ArchiveMode valueOf(int value) {
      int length = ArchiveMode.values().length;
      if (value < 0 || value >= length) {
        throw new IllegalArgumentException();
      }
      return ArchiveMode.values()[value];
    }
  }

  /**
   * Only naming constants; the path is the table name.
   */
  public static final class ContentState {
    public static final String TABLE = "content_state";
    public static final String PATH = TABLE;
    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.content_state";
  }


  /**
   * Constants for stored analytics events, queried all at once.
   */
  public static final class AnalyticsEvents {
    public static final String TABLE = "analytics_events";
    public static final String PATH = TABLE;
    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.analyticsEvents";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.analyticsEvent";

    /**
     * Returns the query needed to get all analyticsEvents.
     */
    public static final ContentQuery getContentQuery() {
      return new ContentQuery(CONTENT_URI, null, null, null, null);
    }

    /**
     * The serialized proto is stored whole as a blob next to its id, so the event can be rebuilt
     * by parsing the proto column.
     */
    public static ContentValues toContentValues(AnalyticsEvent analyticsEvent) {
      ContentValues values = new ContentValues();
      values.put(Columns.EVENT_ID_COLUMN.name, analyticsEvent.getAnalyticsEventId());
      values.put(Columns.PROTO_COLUMN.name, analyticsEvent.toByteArray());
      return values;
    }
  }

  public static final class Attachments {
    public static final String PATH = "attachment";
    
    public static final Uri CONTENT_URI = Uri.parse("content://"
        + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);

    /**
     * appendEncodedPath inserts the id without escaping, so a '/' in the id yields extra path
     * segments.
     */
    public static Uri getUriForAttachment(String attachmentId) {
      return CONTENT_URI.buildUpon().appendEncodedPath(attachmentId).build();
    }
  }
  
  /**
   * Constants, row conversion, URI builders and parsers, selection and sort order for the posts
   * table, which is addressed by post, by section or by application.
   */
  public static final class Posts {
    public static final String TABLE = "posts";
    
    public static final String PATH = "posts";
    
    public static final String SECTION_POSTS_PATH = PATH + "/section";
    
    public static final String APPLICATION_POSTS_PATH = PATH + "/application";

    public static final Uri CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + PATH);

    public static final Uri APPLICATION_POSTS_CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + APPLICATION_POSTS_PATH);
    
    public static final Uri SECTION_POSTS_CONTENT_URI = Uri.parse("content://"
      + DotsContentUris.CONTENT_AUTHORITY + "/" + SECTION_POSTS_PATH);
    
    /**
     * "(.*)" captures everything after the prefix, slashes included; for example
     * ".../posts/application/app1" captures "app1".
     */
    private static final Pattern APPLICATION_POSTS_PATTERN =
        Pattern.compile(APPLICATION_POSTS_CONTENT_URI + "/(.*)");
    
    private static final Pattern SECTION_POSTS_PATTERN =
        Pattern.compile(SECTION_POSTS_CONTENT_URI + "/(.*)");
    
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.posts";
    
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.post";

    public static final String DEFAULT_SORT_ORDER_ASC = Columns.SORT_COLUMN + " ASC";

    public static final String DEFAULT_SORT_ORDER_DESC = Columns.SORT_COLUMN + " DESC";

    /**
     * Flattens a post and its summary into one row. The two URL columns come from the post's items
     * with the given field ids, and visibility in the goto menu is stored as the negation of the
     * invisible flag.
     */
    public static ContentValues toContentValues(PostResult postResult) {
      Post post = postResult.getPost();
      PostSummary summary = post.getSummary();
      ContentValues values = new ContentValues();
      values.put(Columns.POST_ID_COLUMN.name, post.getPostId());
      values.put(Columns.SORT_COLUMN.name, summary.getSortKey());
      values.put(Columns.SECTION_ID_COLUMN.name, post.getSectionId());
      values.put(Columns.APP_ID_COLUMN.name, post.getAppId());
      values.put(Columns.POST_TITLE_COLUMN.name, summary.getTitle());
      values.put(Columns.POST_EXTERNAL_URL_COLUMN.name, ItemUtil.getUrlItemHref(post, "external_postUrl"));
      values.put(Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN.name,
          ItemUtil.getUrlItemHref(post, "external_postResolvedUrl"));
      values.put(Columns.POST_EXTERNAL_CREATED_TIME.name, summary.getExternalCreated());
      values.put(Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN.name, !summary.getInvisibleInGotoMenu());
      values.put(Columns.POST_UPDATED_COLUMN.name, summary.getUpdated());
      values.put(Columns.RENDERING_HINT_COLUMN.name, summary.getRenderingHint());
      Image image = summary.getPrimaryImage();
      if (image != null) {
        values.put(Columns.PRIMARY_IMAGE_ID_COLUMN.name, image.getAttachmentId());
      }
      values.put(Columns.TRANSLATION_CODE_COLUMN.name, post.getTranslationCode());
      values.put(Columns.SECTION_TYPE_COLUMN.name, summary.getSectionType().getNumber());
      return values;
    }

    public static String extractApplicationId(Uri uri) {
      return extractId(APPLICATION_POSTS_PATTERN, uri);
    }

    public static String extractSectionId(Uri uri) {
      return extractId(SECTION_POSTS_PATTERN, uri);
    }

    /**
     * Checks only that the URI string starts with the posts URI and has at least one segment, then
     * returns the last segment; a section posts URI such as ".../posts/section/s1" therefore
     * yields "s1".
     */
    public static String extractPostId(Uri uri) {
      checkArgument(uri.toString().startsWith(CONTENT_URI.toString()));
      List<String> path = uri.getPathSegments();
      checkArgument(path.size() > 0);
      String postId = path.get(path.size() - 1);
      return postId;
    }

    /**
     * matches() must cover the whole URI string, and an empty capture is rejected, so
     * ".../posts/section/" throws IllegalArgumentException.
     */
    private static String extractId(Pattern pattern, Uri uri) {
      Matcher matcher = pattern.matcher(uri.toString());
      checkArgument(matcher.matches());
      String id = matcher.group(1);
      checkArgument(!Strings.isNullOrEmpty(id));
      return id;
    }

    /**
     * A section whose data source type is SECTIONS is addressed through its application's posts
     * URI; any other section, including one with no data source, uses the section posts URI with
     * its own id. Both builders use DotsContentUris constants, not this class's URIs.
     */
    public static Uri getUriForSection(Section section) {
      if (!section.hasDataSource()
          || section.getDataSource().getType() != DataSource.Type.SECTIONS) {
        return DotsContentUris.SECTION_POSTS.buildUpon()
          .appendEncodedPath(section.getSectionId())
          .build();
      } else {
        return getUriForApplication(section.getAppId());
      }
    }

    public static Uri getUriForApplication(String appId) {
      return DotsContentUris.APPLICATION_POSTS.buildUpon()
          .appendEncodedPath(appId).build();
    }

    public static Uri getUriForPost(String postId) {
      return DotsContentUris.POSTS.buildUpon().appendEncodedPath(postId).build();
    }

    /**
     * With onlyGotoMenu set, rows must have the visibility column equal to "1", which is how the
     * boolean from toContentValues is compared. When the data source lists section ids, posts are
     * restricted to those sections; with no data source or an empty list, no section condition is
     * added here.
     */
    public static SelectionBuilder getSelectionForSection(Section section, boolean onlyGotoMenu) {
      SelectionBuilder selectionBuilder = new SelectionBuilder();
      if (onlyGotoMenu) {
        selectionBuilder.whereEquals(Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN, "1");
      }
      if (section.hasDataSource()) {
        DataSource dataSource = section.getDataSource();
        if (dataSource.hasSectionData()) {
          List<String> sectionIds = dataSource.getSectionData().getSectionIdList();
          if (!sectionIds.isEmpty()) {
            selectionBuilder.whereIn(Columns.SECTION_ID_COLUMN, sectionIds);
          }
        }
      }
      return selectionBuilder;
    }

    /**
     * Posts sort by sort key descending unless the display options explicitly ask for ASCENDING.
     */
    public static String getSortOrderForSection(Section section) {
      String sort = DEFAULT_SORT_ORDER_DESC;
      if (section.hasDisplayOptions() && section.getDisplayOptions().hasDefaultSortDirection()
          && section.getDisplayOptions().getDefaultSortDirection() == SortDirection.ASCENDING) {
        sort = DEFAULT_SORT_ORDER_ASC;
      }
      return sort;
    }
  }

}
