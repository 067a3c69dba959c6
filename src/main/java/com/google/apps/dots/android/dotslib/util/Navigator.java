/*
 * Builds intents for the app's own screens and for outside handlers (video players, maps,
 * calendar, browser, search, settings, Play Store) and starts them from a caller's context. Most
 * methods come in pairs: a make or get method fills an intent with string-keyed extras, and a show
 * method starts it, so the extra names must match what the target activities read. Post display is
 * the central path: the showPost overloads narrow to one nine-argument version, which looks up the
 * section's type and opens either a video or EditionActivity. Several paths do work first (a post
 * fetch from the store, a database query, a subscription update) and then start the activity in a
 * callback. The injected collaborators are final and set once in the constructor; the only stored
 * state read here is the preferences.
 */
package com.google.apps.dots.android.dotslib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.AccountSelectionActivity;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity;
import com.google.apps.dots.android.dotslib.activity.BrowserActivity;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.EditionPreviewActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesHelpActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesSettingsActivity;
import com.google.apps.dots.android.dotslib.activity.SearchActivity;
import com.google.apps.dots.android.dotslib.activity.StartFeedbackActivity;
import com.google.apps.dots.android.dotslib.activity.StreamingVideoPlayerActivity;
import com.google.apps.dots.android.dotslib.activity.YoutubePlayerActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.content.ApplicationDesignCache;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.SubscriptionCache;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeWidget;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * Navigator to make app navigation consistent.
 */
public class Navigator {

  public static final String APP_ICON_ID_PARAM = "appIconId";
  public static final String APP_NAME_PARAM = "appName";
  public static final String FIELD_ID_PARAM = "fieldId";
  public static final String OFFSET_PARAM = "offset";
  public static final String POST_PARAM = "post";
  public static final String RESTRICT_TO_SINGLE_FIELD_PARAM = "restrictToSingleField";

  // The integer requestCode used to identify activities started with the intent from
  // requestPurchase. A result with this requestCode will be sent to the activity's
  // onActivityResult method.
  private static final int REQUEST_CODE_MARKET = 999;

  // Extra key in our intent. Can be consumed by the Play Store activity.
  private static final String MARKET_RETURN_ON_INSTALL = "use_direct_purchase";

  // Package name of the Play Store application.
  private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";

  public static final int PICK_MEDIA_OFFSET_REQUEST = 0;

  /**
   * Application context taken from whatever context the constructor receives; the no-argument
   * intent builders below use it.
   */
  protected final Context appContext;
  protected final LocalPreferences prefs;
  protected final DotsStore store;
  protected final SyncUtil syncUtil;
  protected final ApplicationDesignCache appDesignCache;
  protected final SubscriptionCache subscriptionCache;
  protected final UrlResolver urlResolver;
  protected final DotsUris dotsUris;
  protected final DotsConnectivityManager connectivityManager;
  protected final PostReadStateSyncableContent postReadStateSyncableContent;

  public Navigator(Context context, LocalPreferences prefs,
                   DotsStore store, SyncUtil syncUtil, ApplicationDesignCache appDesignCache,
                   SubscriptionCache subscriptionCache, UrlResolver urlResolver, DotsUris dotsUris,
                   DotsConnectivityManager connectivityManager,
                   PostReadStateSyncableContent postReadStateSyncableContent) {
    // Holding the application context rather than the passed context means the navigator keeps no
    // reference to a caller activity.
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
    this.store = store;
    this.syncUtil = syncUtil;
    this.appDesignCache = appDesignCache;
    this.subscriptionCache = subscriptionCache;
    this.urlResolver = urlResolver;
    this.dotsUris = dotsUris;
    this.connectivityManager = connectivityManager;
    this.postReadStateSyncableContent = postReadStateSyncableContent;

  }

  /**
   * The target is named by a class-name string instead of a class literal, so it is resolved only
   * when the intent is started; if no such class exists in the package, startActivity fails then.
   */
  public Intent startActivityIntent() {
    return new Intent().setClassName(appContext,
        "com.google.apps.dots.android.app.activity.CurrentsStartActivity");
  }

  public Intent accountSelectionActivityIntent() {
    return new Intent(appContext, AccountSelectionActivity.class);
  }

  public Intent homeActivityIntent() {
    return new Intent(appContext, MagazinesHomeActivity.class);
  }

  public Intent helpActivityIntent() {
    return new Intent(appContext, MagazinesHelpActivity.class);
  }

  public Intent settingsActivityIntent() {
    return new Intent(appContext, MagazinesSettingsActivity.class);
  }

  public Intent editionPreviewActivityIntent() {
    return new Intent(appContext, EditionPreviewActivity.class);
  }

  public Intent articlePreviewActivityIntent() {
    return new Intent(appContext, ArticlePreviewActivity.class);
  }

  public Intent youtubePlayerActivityIntent() {
    return new Intent(appContext, YoutubePlayerActivity.class);
  }

  public Intent streamingVideoPlayerActivityIntent() {
    return new Intent(appContext, StreamingVideoPlayerActivity.class);
  }

  public Intent browserActivityIntent() {
    return new Intent(appContext, BrowserActivity.class);
  }

  public Intent feedbackActivityIntent() {
    return new Intent(appContext, StartFeedbackActivity.class);
  }

  /** Shows a post, deriving its app and section ids from the post id. */
  public void showPost(DotsActivity invokerActivity, String postId) {
    // Fails fast with NullPointerException before the ids are parsed out of the post id.
    Preconditions.checkNotNull(postId);

    // Note the argument order: this calls the (postId, appId, sectionId) overload, which reorders
    // them into (appId, sectionId, postId) for the full version.
    showPost(invokerActivity, postId,
        ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION),
        ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.SECTION));

  }

  /** Shows a post. */
  public void showPost(DotsActivity invokerActivity, DotsShared.Post post) {
    showPost(invokerActivity, post.getPostId(), post.getAppId(), post.getSectionId());
  }

  public void showPost(DotsActivity invokerActivity, DotsShared.PostSummary postSummary) {
    showPost(invokerActivity, postSummary.getPostId(), postSummary.getAppId(),
        postSummary.getSectionId());
  }

  public void showPost(DotsActivity invokerActivity, DotsShared.PostSummary postSummary,
                       boolean showChromeBar, View contentView) {
    // Opens at the start of the post (fraction 0), without syncing missing post info, and passes
    // contentView so the launch can scale up from it.
    showPost(invokerActivity, postSummary.getAppId(), postSummary.getSectionId(),
        postSummary.getPostId(), PageLocation.fromFraction(0f), false, showChromeBar, contentView);
  }

  public void showPost(DotsActivity invokerActivity, String postId, float fraction) {
    // App and section ids are parsed from the post id as in the first overload; for example a
    // fraction of 0.5f becomes PageLocation.fromFraction(0.5f) and is passed as the page location
    // extra.
    showPost(invokerActivity,
        ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION),
        ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.SECTION),
        postId, PageLocation.fromFraction(fraction), false, true, null);
  }

  /** Shows a post. */
  public void showPost(DotsActivity invokerActivity, String postId, String appId,
                       String sectionId) {
    // Defaults: start of the post, no sync, chrome bar shown, no animation source view.
    showPost(invokerActivity, appId, sectionId, postId, PageLocation.fromFraction(0f), false, true, null);
  }

  /**
   * Shows a post at the given location.
   */
  public void showPost(final DotsActivity invokerActivity, final String appId,
                       final String sectionId, final String postId, PageLocation pageLocation, boolean syncIfPostInfoMissing,
                       boolean showChromeBar, final View contentView) {
    // Every overload except the nine-argument one reaches it through here, with isSavedPost set to
    // false.
    showPost(invokerActivity, appId, sectionId, postId, pageLocation, syncIfPostInfoMissing, false, showChromeBar, contentView);
  }

  /**
   * Shows a post at the given location, as a video if it belongs to a video section, otherwise in
   * the edition activity.
   */
  public void showPost(final DotsActivity invokerActivity, final String appId,
                       final String sectionId, final String postId, final PageLocation pageLocation, final boolean syncIfPostInfoMissing,
                       final boolean isSavedPost, final boolean showChromeBar, final View contentView) {
    // Without a section id there is no section type to check, so the post goes straight to the
    // edition activity and is never treated as a video.
    if (sectionId == null) {
      showPostInEditionActivity(invokerActivity, appId, sectionId, postId, pageLocation,
          syncIfPostInfoMissing, isSavedPost, showChromeBar, contentView);
    } else {
      DotsSimpleCallback<DotsShared.Section> getSectionCallback = new DotsSimpleCallback<DotsShared.Section>() {
        @Override
        public void onResult(DotsShared.Section section) {
          // A post opens as a video only if the section is found, its type is VIDEOS and the post
          // id lacks the "section_toc_" prefix; a missing section (null) or any other type falls
          // back to the edition activity.
          if (section != null &&
              section.getType() == DotsShared.Section.SectionType.VIDEOS && !postId.startsWith("section_toc_")) {
            showPostAsVideo(invokerActivity, postId);
          } else {
            showPostInEditionActivity(invokerActivity, appId, sectionId, postId, pageLocation,
                syncIfPostInfoMissing, isSavedPost, showChromeBar, contentView);
          }
        }
      };
      // Null or fake app ids skip the design cache lookup and run the callback synchronously with
      // null, which selects the edition activity.
      if (ObjectId.isNullOrFakeAppId(appId)) {
        getSectionCallback.onResult(null);
      } else {
        // The callback runs when the design cache returns the section, so the choice between video
        // and edition activity happens in that callback.
        appDesignCache.getSection(appId, sectionId, null, getSectionCallback);
      }
    }
  }

  /**
   * Static so it can be used without a Navigator instance; it needs only a context to address
   * EditionActivity.
   */
  public static Intent makeShowPostInEditionActivityIntent(Context context, String appId,
                                                           String sectionId, String postId, PageLocation pageLocation, boolean syncIfPostInfoMissing,
                                                           boolean isSavedPost, boolean showChromeBar) {
    // Launch from context with EditionActivity.
    Intent intent = Navigator.getIntent(context, EditionActivity.class, appId);
    // The entry type travels as the enum's string form, so the receiver must parse it back by
    // name.
    intent.putExtra("entryType", EntryAdapter.EntryType.SECTION_ENTRY.toString());
    intent.putExtra("sectionId", sectionId);
    intent.putExtra("postId", postId);
    // The pageLocation extra is omitted when null rather than stored as null, so the receiver sees
    // no key at all.
    if (pageLocation != null) {
      intent.putExtra("pageLocation", pageLocation.toString());
    }
    // The syncIfPostInfoMissing argument is stored under the "syncIfStale" key.
    intent.putExtra("syncIfStale", syncIfPostInfoMissing);
    intent.putExtra("chromeBarVisible", showChromeBar);
    return intent;
  }

  /**
   * Lint's NewApi check is suppressed because the startActivity overload with an options bundle is
   * only called behind the JELLY_BEAN version check below.
   */
  @SuppressLint("NewApi")
  private void showPostInEditionActivity(final DotsActivity context, final String editionAppId, final String sectionId,
                                         final String postId, final PageLocation pageLocation, final boolean syncIfPostInfoMissing,
                                         final boolean isSavedPost, final boolean showChromeBar, final View contentView) {
    final Intent intent = makeShowPostInEditionActivityIntent(context, editionAppId, sectionId, postId,
        pageLocation, syncIfPostInfoMissing, isSavedPost, showChromeBar);
    // The intent is built right away, but starting it is handed to the activity's post method as a
    // Runnable.
    context.post(false, new Runnable() {
      @Override
      public void run() {
        // With an animation source view on API 16 or higher, the new activity scales up from that
        // view's bounds (offset 0,0, full width and height); otherwise it starts with the default
        // transition.
        if (contentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          ActivityOptions opt = ActivityOptions.makeScaleUpAnimation(contentView, 0, 0, contentView.getWidth(),
              contentView.getHeight());
          context.startActivity(intent, opt.toBundle());
        } else {
          context.startActivity(intent);
        }
      }
    });
  }

  /**
   * Fetches the full post from the store, then continues on the UI thread with the Post overload;
   * store errors go to the callback's error handling and no video opens.
   */
  public void showPostAsVideo(final DotsActivity requestingActivity, String postId) {
    store.getPost(requestingActivity, postId, null, new UiThreadErrorHandledCallback<DotsShared.PostResult>(
        requestingActivity) {

      @Override
      public void onSuccessUi(DotsShared.PostResult result) {
        showPostAsVideo(requestingActivity, result.getPost());
      }
    });
  }

  /** Shows a post as a video in a new video activity. */
  public void showPostAsVideo(DotsActivity activity, DotsShared.Post post) {
    // The first item in list order that qualifies wins. For example, items [text, streaming video,
    // video] pick the streaming video when not in magazines mode, and the video in magazines mode,
    // where streaming items are skipped.
    DotsShared.Item itemWithVideo = null;
    for (DotsShared.Item item : post.getItemList()) {
      if (ItemUtil.getItemType(item) == DotsShared.Item.Type.VIDEO) {
        itemWithVideo = item;
        break;
      } else if (!DotsDepend.isMagazines() &&
          ItemUtil.getItemType(item) == DotsShared.Item.Type.STREAMING_VIDEO) {
        itemWithVideo = item;
        break;
      }
    }

    // When no item qualifies nothing happens and no alert is shown, unlike showVideo's own
    // not-found alert.
    if (itemWithVideo != null) {
      boolean videoShown = showVideo(activity, post, itemWithVideo);
      // The post is marked read only if showVideo reports that a player was started.
      if (videoShown) {
        final String postId = post.getPostId();
        // Mark the post as read 3 seconds after the video player is opened.
        activity.handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            postReadStateSyncableContent.saveReadStateToPost(postId, true, true);
          }
        }, 3000);
      }
    }
  }

  /** Shows a post preview in a new article preview activity. */
  public void showPostPreview(DotsActivity activity, String postId, String appId,
                              boolean closeActivityOnBack) {
    Intent intent = articlePreviewActivityIntent();
    intent.putExtra("postId", postId);
    intent.putExtra("appId", appId);
    // "firstLaunch" defaults to true when the preference has never been written.
    boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
    intent.putExtra("firstLaunch", firstLaunch);
    // The closeActivityOnBack argument travels under the "moveTaskToBack" key.
    intent.putExtra("moveTaskToBack", closeActivityOnBack);
    activity.startActivity(intent);
  }

  /** Shows a edition preview for the given app family Id. */
  public void showEditionPreview(DotsActivity activity, String appFamilyId) {
    Intent intent = editionPreviewActivityIntent();
    intent.putExtra("appFamilyId", appFamilyId);

    boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
    intent.putExtra("firstLaunch", firstLaunch);
    activity.startActivity(intent);
  }

  /**
   * Shows a dialog that lets the user translate the edition of the given app into the preferred
   * language, or remove its translation. The onClickCallback is run when the user confirms.
   */
  public void showLanguageChooser(final DotsActivity context, final DotsShared.Application app,
                                  final Runnable onClickCallback, final ResultReceiver syncReceiver) {
    // The source language comes from the app's language code, and the target is the user's
    // preferred translation; either may be UNDEFINED.
    final Translation fromLanguage = Translation.fromLanguageCode(app.getLanguageCode());
    final Translation toLanguage = Translation.getPreferred();
    final Resources rs = context.getResources();

    // Having a translation code at all means the dialog offers to undo the translation rather than
    // add one.
    final boolean removeTranslation = app.hasTranslationCode();
    final Translation currentLanguage = Translation.fromLanguageCode(app.getTranslationCode());
    String dialogMessage;
    // Four messages cover the cases: remove or add a translation, each with or without a known
    // source language. When the source is UNDEFINED the no_source strings are used, which take one
    // language name instead of two.
    if (removeTranslation) {
      if (fromLanguage == Translation.UNDEFINED) {
        dialogMessage = rs.getString(R.string.edition_untranslate_message_no_source,
            currentLanguage.getDisplayName(context));
      } else {
        dialogMessage = rs.getString(R.string.edition_untranslate_message,
            currentLanguage.getDisplayName(context), fromLanguage.getDisplayName(context));
      }
    } else if (fromLanguage == Translation.UNDEFINED) {
      dialogMessage = rs.getString(R.string.edition_translate_message_no_source,
          toLanguage.getDisplayName(context));
    } else {
      dialogMessage = rs.getString(R.string.edition_translate_message,
          fromLanguage.getDisplayName(context), toLanguage.getDisplayName(context));
    }

    final DialogInterface.OnClickListener onTranslate = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(context,
            removeTranslation ? R.string.syncing : R.string.translating_edition,
            Toast.LENGTH_SHORT).show();
        // The subscription lookup, the language update and the sync request run off the UI thread
        // on the database-write queue.
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            // Save the new translation language code.
            DotsShared.Library.Subscription sub = subscriptionCache.get(app.getAppFamilyId());
            String trackingLabel;
            // Without a subscription for the app family there is no record to update; the toast is
            // posted through the activity handler because doInBackground is not on the UI thread.
            if (sub == null) {
              context.handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, R.string.translate_failed_no_sub, Toast.LENGTH_SHORT).show();
                }
              });
              trackingLabel = "failure";
            } else {
              if (removeTranslation) {
                // A null language code clears the translation.
                SubscriptionUtil.updateLanguage(context, sub.getSubscriptionId(), null, false);
              } else {
                SubscriptionUtil.updateLanguage(context, sub.getSubscriptionId(),
                    toLanguage.toLanguageCode(), false);
              }
              // Initiate a sync to kick off the translation process.
              Uri syncUri = DotsSyncUris.translationSyncUri(app.getAppId());
              syncUri = DotsSyncUris.markAsUserInitiated(syncUri);
              syncUtil.requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, syncReceiver);
              // On success the label is the preferred language code even when a translation is
              // being removed, and it is "failure" otherwise.
              trackingLabel = toLanguage.toLanguageCode();
            }
            // Track the translation request (possibly failed) for analytics.
            final String label = trackingLabel;
            DotsActivity.track(null, new AnalyticsEventBuilder.AnalyticsEventProvider() {
              @Override
              public DotsShared.AnalyticsEvent get() {
                return AnalyticsEventBuilder.getBasicAnalyticsEvent(app.getAppId(), null, null)
                    .setCategory("ui")
                    .setAction("translate")
                    .setLabel(label)
                    .build();
              }
            });
          }
        }.execute();
        // The callback runs as soon as the task is queued, before the subscription update or the
        // sync has happened.
        onClickCallback.run();
      }
    };

    // The negative button has no listener, so "no thanks" only dismisses the dialog.
    final AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.translate_this_edition)
        .setMessage(dialogMessage)
        .setPositiveButton(
            removeTranslation ? R.string.untranslate : R.string.translate,
            onTranslate)
        .setNegativeButton(
            rs.getString(R.string.no_thanks),
            null)
        .create();
    // Touching outside the dialog cancels it without running onTranslate.
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /** Shows the table of contents for an edition. */
  public void showToc(final Context context, final String appId, final boolean syncIfStale) {
    Intent intent = getTocIntent(context, appId, syncIfStale);
    context.startActivity(intent);
  }

  public Intent getTocIntent(final Context context, final String appId, final boolean syncIfStale) {
    // The TOC entry type opens the edition's table of contents; no section or post extras are set.
    Intent intent = getIntent(context, EditionActivity.class, appId);
    intent.putExtra("entryType", EntryAdapter.EntryType.TOC.toString());
    intent.putExtra("syncIfStale", syncIfStale);
    return intent;
  }

  /** Creates an intent to play the video of the given item, or null if there is none. */
  public Intent getShowVideoIntent(Context context, DotsShared.Post post, DotsShared.Item item) {
    Intent videoIntent = null;
    // Only the first value of the item is inspected; an item with no values yields null.
    if (item.getValueCount() > 0) {
      DotsShared.Item.Value value = item.getValue(0);
      // Outside magazines mode, videos play in the app's own player activities; a value with
      // neither a video nor a streaming video leaves the result null.
      if (!DotsDepend.isMagazines()) {
        if (value.hasVideo()) {
          videoIntent = youtubePlayerActivityIntent();
          videoIntent.putExtra("videoId", value.getVideo().getServiceId());
          videoIntent.putExtra("postId", post.getPostId());
          videoIntent.putExtra("sectionId", post.getSectionId());
          videoIntent.putExtra("appId", post.getAppId());
        } else if (value.hasStreamingVideo()) {
          videoIntent = streamingVideoPlayerActivityIntent();
          videoIntent.putExtra("videoUrl",
              value.getStreamingVideo().getOriginalUri());
        }
      } else {
        // In magazines mode, streaming videos are not handled and the intent stays null.
        if(value.hasVideo())
        {
          String videoId = value.getVideo().getServiceId();
          switch (value.getVideo().getServiceType()) {
            case YOUTUBE:
              // The YouTube-scheme intent is kept only if some installed activity resolves it;
              // otherwise it is replaced by a web watch URL for the same video id.
              videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
              if (isIntentAvailable(context, videoIntent)) {
                break;
              }
              videoIntent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://www.youtube.com/watch?v=" + videoId));
              break;
            case VIMEO:
              // Vimeo ids go to a fixed mobile web URL; any other service type falls through to
              // default and returns null.
              videoIntent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://vimeo.com/m/#/" + videoId));
              break;
            default:
              break;
          }
        }
      }
    }
    return videoIntent;
  }

  /** Plays the video of the given item and returns whether it was shown. */
  public boolean showVideo(DotsActivity activity, DotsShared.Post post, DotsShared.Item item) {
    boolean shown = false;
    // Offline, the user is told to wait and nothing starts, even when a video intent could be
    // built.
    if (!connectivityManager.isConnected()) {
      activity.alert(activity.getString(R.string.wait_until_online));
    } else {
      Intent videoIntent = getShowVideoIntent(activity, post, item);
      if (videoIntent != null) {
        activity.startActivity(videoIntent);
        shown = true;
      } else {
        // A null intent from getShowVideoIntent means the item has no playable video for this
        // mode.
        activity.alert(activity.getString(R.string.video_not_found));
      }
    }

    return shown;
  }

  /** Opens the maps intent for the given location */
  public void showLocation(DotsActivity activity, DotsShared.Item item) {
    // Only the first value is used; items without values or without a location are ignored
    // silently.
    if (item.getValueCount() > 0) {
      DotsShared.Item.Value value = item.getValue(0);
      if (value != null && value.hasLocation()) {
        DotsShared.Item.Value.Location location = value.getLocation();
        String locationName = location.getLatitude() + "," + location.getLongitude();
        // Latitude and longitude form both the center and the query. For example, 37.4 and -122.1
        // with no address give "geo:37.4,-122.1?z=13&q=37.4,-122.1(<encoded label>)". The label is
        // the address if present, otherwise a generic marker string, and Uri.encode keeps spaces
        // and parentheses in it from breaking the URI.
        String geoUrl = "geo:" + locationName + "?z=13&q=" + locationName + "(" +
            Uri.encode(location.hasAddress() ? location.getAddress() :
                activity.getString(R.string.map_marker_label)) + ")";
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUrl));
        activity.startActivity(mapsIntent);
      }
    }
  }

  /** Opens the calendar intent for the given date time */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void showCalendar(DotsActivity activity, DotsShared.Post post, DotsShared.Item item) {
    if (item.getValueCount() > 0) {
      DotsShared.Item.Value value = item.getValue(0);
      if (value != null && value.hasDateTime()) {
        // The DateTime value is passed unchanged as the event's begin time in milliseconds; no end
        // time is set, so the calendar app chooses its default.
        long beginTimeMs = value.getDateTime().getValue();
        Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, post.getSummary().getTitle())
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTimeMs);
        activity.startActivity(intent);
      }
    }
  }

  /** Shows the table of contents of a section in the edition activity. */
  public void showSection(Context context, String appId, String sectionId) {
    Intent intent = makeShowSectionIntent(context, appId, sectionId);
    context.startActivity(intent);
  }

  protected Intent makeShowSectionIntent(Context context, String appId, String sectionId) {
    Intent intent = getIntent(context, EditionActivity.class, appId);
    // SECTION_TOC opens the section's table of contents rather than a post inside it.
    intent.putExtra("entryType", EntryAdapter.EntryType.SECTION_TOC.toString());
    intent.putExtra("sectionId", sectionId);
    return intent;
  }

  public void showHome(Context context) {
    context.startActivity(homeActivityIntent());
  }

  public void showLastViewedEditionActivity(Context context) {
    // Nothing is started until an edition entry type has been saved; after that, each stored field
    // is copied into the intent, including nulls for fields never saved.
    String entryType = prefs.getString("currentsEditionEntryType");
    if (entryType != null) {
      String appId = prefs.getString("currentsEditionAppId");
      Intent intent = getIntent(context, EditionActivity.class, appId);
      intent.putExtra("entryType", entryType);
      intent.putExtra("sectionId",
          prefs.getString("currentsEditionSectionId"));
      intent.putExtra("postId",
          prefs.getString("currentsEditionPostId"));
      intent.putExtra("pageLocation",
          prefs.getString("currentsEditionPageLocation"));
      context.startActivity(intent);
    }
  }

  public void setDesiredHomeSectionAndPost(String sectionId, String postId) {
  }

  public void setDesiredHomePost(String postId) {
  }

  public void showAppFamily(final DotsActivity activity, final String appFamilyId) {
    showAppFamily(activity, appFamilyId, false);
  }

  public void showAppFamily(
      final DotsActivity activity, final String appFamilyId, final boolean defaultToHome) {
    // The loading dialog is hidden in onPostExecute.
    activity.showLoadingDialog();

    new ResultAsyncTask<String>(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected String doInBackground() {
        // Looks up the first edition row whose app family id matches and returns its app id, or
        // null when there is no match.
        String appId = null;
        String[] projection = { Columns.APP_ID_COLUMN.name };
        String where = Columns.APP_FAMILY_ID_COLUMN + " = ?";
        String[] whereArgs = { appFamilyId };
        Cursor cursor = activity.getContentResolver().query(DotsContentUris.editions(), projection, where,
            whereArgs, null);
        // With several editions in one family, the cursor's first row decides which one opens.
        if (cursor.moveToNext()) {
          appId = cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name));
        }
        cursor.close();
        return appId;
      }

      // Also reached directly from onPostExecute when no edition matched. The defaultToHome flag
      // picks between falling back to the home screen and showing an "edition not found" alert.
      @Override
      protected void onCancelled() {
        if (defaultToHome) {
          showHome(activity);
        } else {
          activity.alert(activity.getResources().getString(R.string.edition_not_found));
        }
      }

      @Override
      protected void onPostExecute(final String appId) {
        activity.hideLoadingDialog();
        if (appId == null) {
          onCancelled();
        } else {
          // The table of contents opens without a staleness sync.
          showToc(activity, appId, false);
        }
      }
    }.execute(activity.asyncHelper);
  }

  public void showStartActivity(Context context, Intent intent) {
    Intent startActivityIntent = startActivityIntent();
    // The extras and data of the incoming intent are carried over, so the start activity sees what
    // launched the caller.
    copyIntentExtraAndData(startActivityIntent, intent);
    context.startActivity(startActivityIntent);
  }

  /** Opens the location source settings. */
  public void launchGpsOptions(Context context) {

    // The explicit component fixes the activity that opens, whichever activity would otherwise
    // match the location-settings action.
    final ComponentName toLaunch = new ComponentName("com.android.settings",
        "com.android.settings.SecuritySettings");
    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setComponent(toLaunch);
    // NEW_TASK lets this start from a non-activity context such as the application context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public void showUrl(Context context, DotsShared.Item item) {
    // Needs at least one value; getValue(0) on an item without values throws.
    DotsShared.Item.Value value = item.getValue(0);
    if (value.hasUrl()) {
      showUrl(context, value.getUrl().getHref());
    }
  }

  public void showUrl(Context context, String url) {
    // Opens in the app's own BrowserActivity, with the URL as the intent data.
    showUrlByIntent(context, url, browserActivityIntent());
  }

  public void showUrlExternal(Context context, String url) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    // The BROWSABLE category limits matches to activities that accept links opened from a browser.
    i.addCategory(Intent.CATEGORY_BROWSABLE);
    showUrlByIntent(context, url, i);
  }

  private void showUrlByIntent(Context context, String url, Intent i) {
    // A null or empty URL starts nothing and reports nothing.
    if (!Strings.isNullOrEmpty(url)) {
      Uri uri = Uri.parse(url);
      i.setData(uri);
      context.startActivity(i);
    }
  }

  public void showAccounts(Context context, Intent intent) {
    Intent accountIntent = accountSelectionActivityIntent();
    copyIntentExtraAndData(accountIntent, intent);
    // CLEAR_TOP: if account selection is already in the task, the activities above it are finished
    // instead of stacking a second copy. setFlags replaces flags, but copyIntentExtraAndData
    // copies no flags, so none are lost.
    accountIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(accountIntent);
  }

  /**
   * Copies data and any attached extras from the original intent to the new intent and returns the
   * new intent.
   */
  private Intent copyIntentExtraAndData(Intent newIntent, Intent originalIntent) {
    // A null original leaves the new intent unchanged. Intent.setData also clears any MIME type
    // already on the new intent.
    if (originalIntent != null) {
      newIntent.putExtras(originalIntent);
      newIntent.setData(originalIntent.getData());
    }
    return newIntent;
  }

  public void showHelp(DotsActivity activity) {
    String articleName = activity.getCurrentArticleName();
    String appId = activity.getCurrentAppId();
    String appName = activity.getCurrentAppName();
    // Falls back to the section name when the user is not in an article; both may be null.
    if (articleName == null) {
      articleName = activity.getCurrentSectionName();
    }
    showHelp(activity, appId, appName, articleName);
  }

  public void showHelp(Activity activity, String currentAppId, String currentAppName,
                       String articleOrSectionName) {
    Intent intent = helpActivityIntent();
    // The help URI is the API base URL from the resolver joined with a path from resources.
    Uri uri = Uri.parse(urlResolver.getApiUrl() +
        activity.getString(R.string.magazines_help_uri));
    intent.setData(uri);
    intent.putExtra("appId", currentAppId);
    intent.putExtra("editionName", currentAppName);
    intent.putExtra("articleOrSectionName", articleOrSectionName);
    activity.startActivity(intent);
  }

  public void showSettings(Activity activity) {
    showSettings(activity, false, null, null, null);
  }

  public void showDeveloperSettings(Activity activity) {
    showSettings(activity, true, null, null, null);
  }

  public void showSettings(DotsActivity activity) {
    String articleName = activity.getCurrentArticleName();
    String appId = activity.getCurrentAppId();
    String appName = activity.getCurrentAppName();
    if (articleName == null) {
      articleName = activity.getCurrentSectionName();
    }
    showSettings(activity, false, appId, appName, articleName);
  }

  public void showSettings(Activity activity, boolean showDeveloperSettings,
                           String currentAppId, String currentAppName, String articleOrSectionName) {
    Intent intent = settingsActivityIntent();
    // The settings screen reads the developer flag and the current edition context from these
    // extras; the plain and developer variants pass nulls for the edition fields.
    intent.putExtra("developerMode", showDeveloperSettings);
    intent.putExtra("appId", currentAppId);
    intent.putExtra("editionName", currentAppName);
    intent.putExtra("articleOrSectionName", articleOrSectionName);
    activity.startActivity(intent);
  }

  public static Intent getIntent(Context context, Class<?> cls, String appId) {
    // Every EditionActivity intent in this class is built here, so each one carries an "appId"
    // extra, null included.
    Intent i = new Intent(context, cls);
    i.putExtra("appId", appId);
    return i;
  }

  /** Shows original url, if found via the item with the external post url. */
  public void showOriginalUrl(final DotsActivity activity,
                              final DotsShared.PostSummary postSummary) {
    store.getPost(activity, postSummary.getPostId(), null,
        new UiThreadErrorHandledCallback<DotsShared.PostResult>(activity) {
          @Override
          public void onSuccessUi(DotsShared.PostResult result) {
            // Only the first item with the "external_postUrl" field id is used; if its first value
            // has no URL nothing opens, and no alert is shown because the loop returns anyway.
            for (DotsShared.Item item : result.getPost().getItemList()) {
              if ("external_postUrl".equals(item.getFieldId())) {
                showUrl(activity, item);
                return;
              }
            }
            activity.alert(activity.getString(R.string.original_url_not_found));
          }
        });
  }

  /** Returns true if there is an activity available to handle this intent, otherwise false */
  public boolean isIntentAvailable(Context context, Intent intent) {
    // MATCH_DEFAULT_ONLY counts only activities that declare the DEFAULT category, the same set an
    // implicit startActivity can pick from.
    return !queryIntents(context, intent).isEmpty();
  }

  /** Launches the search activity and shows magazine search by default */
  public boolean showSearchApps(Context context) {
    return showSearchFor(context, SearchActivity.class);
  }

  /** Launches search for the given activity. */
  private boolean showSearchFor(Context context, Class<?> activity) {
    // Returns false only when the search service is unavailable; a true result means the search
    // request was made.
    SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
    if (searchManager != null) {
      // Always launch to the selected activity.
      searchManager.startSearch(null, false, new ComponentName(context, activity), null, false);
      return true;
    }
    return false;
  }

  /** Returns true if there is a non-browser app that will be able to handle the given intent. */
  public boolean isNonBrowserIntentAvailable(Context context, Intent intent) {
    // Returns true on the first handler not recognised as a browser; an empty list returns false.
    List<ResolveInfo> apps = queryIntents(context, intent);
    for (ResolveInfo resolveInfo : apps) {
      // queryIntentActivities fills activityInfo; serviceInfo is the fallback, and Guava's
      // firstNonNull throws if both are null.
      ComponentInfo ci =
          MoreObjects.firstNonNull(resolveInfo.activityInfo, resolveInfo.serviceInfo);
      if (!isBrowserApp(ci)) {
        return true;
      }
    }
    return false;
  }

  private boolean isBrowserApp(ComponentInfo ci) {
    // The check uses the component's class name: any class ending in ".BrowserActivity", the app's
    // own browser activity included, or starting with one of the listed browser package prefixes
    // counts as a browser.
    return ci.name.endsWith(".BrowserActivity") ||
        ci.name.startsWith("org.mozilla.firefox") ||
        ci.name.startsWith("com.android.apps.chrome") ||
        ci.name.startsWith("com.android.chrome") ||
        ci.name.startsWith("com.google.android.apps.chrome") ||
        ci.name.startsWith("com.opera.");
  }

  private List<ResolveInfo> queryIntents(Context context, Intent intent) {
    PackageManager pm = context.getPackageManager();
    return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
  }

  public Intent makeMagazinesHomeCarouselIntent(Context context, String appId, boolean useInitialOffset) {
    // DEFAULT_POSITION carries the useInitialOffset flag; the widget constants name the carousel
    // view and the app it shows.
    Intent intent = homeActivityIntent();
    intent.putExtra(MagazinesHomeWidget.DISPLAYED_APP, appId);
    intent.putExtra(MagazinesHomeWidget.DEFAULT_POSITION, useInitialOffset);
    intent.putExtra(MagazinesHomeWidget.DISPLAYED_VIEW, MagazinesHomeWidget.VIEW_CAROUSEL);
    return intent;
  }

  public void showMagazinesHomeCarousel(Context context, String appId, boolean useInitialOffset) {
    Intent intent = makeMagazinesHomeCarouselIntent(context, appId, useInitialOffset);
    context.startActivity(intent);
  }

  public static Intent makeMagazinesHomeTitlesIntent(Context context) {
    // Static, so it addresses MagazinesHomeActivity through the given context instead of the
    // stored application context.
    Intent intent = new Intent(context, MagazinesHomeActivity.class);
    intent.putExtra(MagazinesHomeWidget.DISPLAYED_VIEW, MagazinesHomeWidget.VIEW_TITLES);
    return intent;
  }

  public void showMagazinesHomeTitles(Context context) {
    context.startActivity(makeMagazinesHomeTitlesIntent(context));
  }

  public Intent makeMagazinesHomeIssuesIntent(Context context, String appFamilyId) {
    Intent intent = homeActivityIntent();
    // The issues view is scoped to one app family rather than one app.
    intent.putExtra(MagazinesHomeWidget.DISPLAYED_APP_FAMILY, appFamilyId);
    intent.putExtra(MagazinesHomeWidget.DISPLAYED_VIEW, MagazinesHomeWidget.VIEW_ISSUES);
    return intent;
  }

  public void showMagazinesHomeIssues(Context context, String appFamilyId) {
    Intent intent = makeMagazinesHomeIssuesIntent(context, appFamilyId);
    context.startActivity(intent);
  }

  /** Shows the magazines market page, preferably in the Play Store. */
  public void showMagazinesMarket(Context ctx) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    String marketPlaceUri = ctx.getResources().getString(R.string.magazines_market_uri);
    intent.setData(Uri.parse(marketPlaceUri));

    // Check to see if the Google Play app is available. If it is, specifically ask for it.
    intent.setPackage(PLAY_STORE_PACKAGE_NAME);
    if (ctx.getPackageManager().resolveActivity(intent, 0) == null) {
      // If we can't resolve the Play Store activity, just leave PackageName null
      // and let the generic market handler open the Market URL.
      intent.setPackage(null);
    }

    intent.setFlags(268992512);
    // Failing to start is swallowed without telling the user.
    try {
      ctx.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Oh well, we tried.
    }
  }

  /** Opens a url for managing the users subscriptions */
  public void showManageMagazineSubscriptions(Context context) {
    String url = dotsUris.getMagazinesLibraryManagementUrl();
    showUrlExternal(context, url);
  }

  public void sendFeedback(Activity activity) {
    // Don't show feedback screen in the case of a monkey invocation.
    // Monkeys are the test form of malicious user who randomly triple click
    // inputs in attempt to break your application :)
    if (ActivityManager.isUserAMonkey()) {
      return;
    }
    // Each captured entry becomes a string extra; a null map starts the feedback activity with no
    // extras.
    Map<String, String> defaultParams = FeedbackInformation.capture(activity);
    Intent feedbackIntent = feedbackActivityIntent();
    if (defaultParams != null) {
      for (Map.Entry<String, String> extra : defaultParams.entrySet()) {
        feedbackIntent.putExtra(extra.getKey(), extra.getValue());
      }
    }
    activity.startActivity(feedbackIntent);
  }

  /**
   * Redirect the user to Google Play to purchase an app using {@link Intent#ACTION_VIEW}.
   */
  public void requestPurchase(Activity activity, String uri) {
    // Don't show purchase dialog in the case of a monkey invocation.
    // Monkeys are the test form of malicious user who randomly triple click
    // inputs in attempt to break your application :)
    if (ActivityManager.isUserAMonkey()) {
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    // Pinned to the Play Store package without a fallback. If that package cannot handle the URI,
    // startActivityForResult throws ActivityNotFoundException, which is not caught here.
    intent.setPackage(PLAY_STORE_PACKAGE_NAME);
    intent.putExtra(MARKET_RETURN_ON_INSTALL, true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // The result comes back to the calling activity's onActivityResult with request code 999, so
    // that activity must check for this code.
    activity.startActivityForResult(intent, REQUEST_CODE_MARKET);
  }
}
