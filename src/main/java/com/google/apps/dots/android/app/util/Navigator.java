/*
 * Turns navigation requests into Android Intents and starts the matching activities for posts,
 * editions, tables of contents, home screens, settings, help, URLs, videos, maps, search, feedback
 * and store purchases. Most show methods build an Intent, often through a public static make or
 * get builder that other code can reuse, and then call startActivity. Several methods pick the
 * target activity at run time from AndroidUtil.isMagazinesFromContext, so one call can open
 * EditionActivity or MagazinesHomeActivity in one build and CurrentsHomeActivity in the other.
 * Some paths must load data before they can choose a screen: showPost looks up the section
 * asynchronously, showAppFamily queries the content provider on a background queue, and
 * showOriginalUrl and the video path fetch the post from DotsStore. The shared collaborators are
 * resolved once, at construction.
 */
package com.google.apps.dots.android.app.util;

import static com.google.apps.dots.android.app.provider.database.Columns.APP_FAMILY_ID_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.APP_ID_COLUMN;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.AccountSelectionActivity;
import com.google.apps.dots.android.app.activity.AddEditionsOverviewActivity;
import com.google.apps.dots.android.app.activity.ArticlePreviewActivity;
import com.google.apps.dots.android.app.activity.BreakingStoryEditionActivity;
import com.google.apps.dots.android.app.activity.BrowserActivity;
import com.google.apps.dots.android.app.activity.ContentManagementActivity;
import com.google.apps.dots.android.app.activity.CurrentsHelpActivity;
import com.google.apps.dots.android.app.activity.CurrentsSettingsActivity;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.EditionActivity;
import com.google.apps.dots.android.app.activity.EditionPreviewActivity;
import com.google.apps.dots.android.app.activity.LibraryManagementActivity;
import com.google.apps.dots.android.app.activity.MagazinesHelpActivity;
import com.google.apps.dots.android.app.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.app.activity.MagazinesSettingsActivity;
import com.google.apps.dots.android.app.activity.SearchActivity;
import com.google.apps.dots.android.app.activity.StartFeedbackActivity;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.SubscriptionCache;
import com.google.apps.dots.android.app.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.app.currents.home.CurrentsHomeState;
import com.google.apps.dots.android.app.edition.EntryAdapter;
import com.google.apps.dots.android.app.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.app.feedback.FeedbackInformation;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.app.sync.DotsSyncUris;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.SectionType;

import java.util.List;
import java.util.Map;

/**
 * Instances keep no per-navigation state; apart from the four collaborators set in the
 * constructor, every value a method needs comes in through its arguments or from preferences, so
 * one instance can serve any number of calls.
 */
public class Navigator {

  /**
   * Passed to startActivityForResult by requestPurchase, so the calling activity can tell the
   * store's reply apart from other results in its onActivityResult.
   */
  private static final int REQUEST_CODE_MARKET = 999;

  public static final String FIELD_ID_PARAM = "fieldId";
  public static final String APP_NAME_PARAM = "appName";
  public static final String RESTRICT_TO_SINGLE_FIELD_PARAM = "restrictToSingleField";
  public static final String APP_ICON_ID_PARAM = "appIconId";
  public static final String OFFSET_PARAM = "offset";
  public static final String POST_PARAM = "post";

  public static final int PICK_MEDIA_OFFSET_REQUEST = 0;

  private AndroidUtil util;
  private LocalPreferences prefs;
  private DotsStore store;
  private SyncUtil syncUtil;

  /**
   * Resolves every collaborator from the DotsDepend locator; the constructor calls it, so the
   * fields are set before any navigation method runs.
   */
  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    store = DotsDepend.getInstance(DotsStore.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
  }

  public Navigator() {
    dotsDepend();
  }

  /**
   * Only a post id is known here, so the application and section ids are taken from
   * ObjectId.findIdOfType with the APPLICATION and SECTION types; a null postId fails the
   * precondition before any lookup.
   */
  public void showPost(DotsActivity activity, String postId) {
    Preconditions.checkNotNull(postId);
    showPost(activity, postId,
        ObjectId.findIdOfType(postId, Type.APPLICATION),
        ObjectId.findIdOfType(postId, Type.SECTION));
  }

  public void showPost(DotsActivity activity, Post post) {
    showPost(activity, post.getPostId(), post.getAppId(), post.getSectionId());
  }

  public void showPost(DotsActivity activity, final PostSummary summary) {
    showPost(activity, summary.getPostId(), summary.getAppId(), summary.getSectionId());
  }

  /**
   * Opens at the top of the post (fraction 0.0) without a stale-sync request; zoomView, if given,
   * is the view the scale-up animation starts from.
   */
  public void showPost(DotsActivity activity, PostSummary summary, boolean showChromeBar,
      View zoomView) {
    showPost(activity, summary.getAppId(), summary.getSectionId(), summary.getPostId(),
        PageLocation.fromFraction(0.0f), false, showChromeBar, zoomView);
  }

  /**
   * Argument order differs from the main overload: this one takes postId before appId and
   * sectionId and swaps them into place. It defaults to the top of the page, no stale sync, the
   * chrome bar shown and no zoom animation.
   */
  public void showPost(DotsActivity activity, String postId, String appId, String sectionId) {
    showPost(activity, appId, sectionId, postId, PageLocation.fromFraction(0.0f), false, true,
        null);
  }

  /**
   * Forwards with isSavedPost set to false.
   */
  public void showPost(DotsActivity activity, String appId, String sectionId, String postId,
      PageLocation pageLocation, boolean syncIfStale, boolean showChromeBar, View zoomView) {
    showPost(activity, appId, sectionId, postId, pageLocation, syncIfStale, false,
        showChromeBar, zoomView);
  }

  /**
   * Chooses between the external video player and EditionActivity. With no sectionId there is
   * nothing to look up, so the post opens in the edition view at once. Otherwise the section is
   * resolved, and only a VIDEOS section with a post id that does not start with section_toc_ goes
   * to the video path. For example, appId a1, sectionId s1 and a VIDEOS section play the post's
   * video, while the same section with postId section_toc_x still opens the edition.
   */
  public void showPost(final DotsActivity activity, final String appId, final String sectionId,
      final String postId, final PageLocation pageLocation, final boolean syncIfStale,
      final boolean isSavedPost, final boolean showChromeBar,
      final View zoomView) {
    if (sectionId == null) {
      showPostInEditionActivity(activity,
          appId,
          sectionId,
          postId,
          pageLocation,
          syncIfStale,
          isSavedPost,
          showChromeBar,
          zoomView);
      return;
    }
    // Runs once the section is known, or at once with null when no lookup is made; a null section
    // always takes the edition branch.
    DotsSimpleCallback<Section> callback = new DotsSimpleCallback<Section>() {
      @Override
      public void onResult(Section section) {
        if (section != null && section.getType() == SectionType.VIDEOS &&
            !postId.startsWith("section_toc_")) {
          showPostAsVideo(activity, postId);
        } else {
          showPostInEditionActivity(activity,
              appId,
              sectionId,
              postId,
              pageLocation,
              syncIfStale,
              isSavedPost,
              showChromeBar,
              zoomView);
        }
      }
    };
    // A null or fake app id cannot be resolved through ApplicationDesignCache, so the callback
    // gets null and the post opens in EditionActivity.
    if (ObjectId.isNullOrFakeAppId(appId)) {
      callback.onResult(null);
    } else {
      ApplicationDesignCache.getSingleton().getSection(appId, sectionId, null, callback);
    }
  }

  /**
   * Public and static so callers can build the same intent without a Navigator instance. The
   * intent targets EditionActivity as a SECTION_ENTRY, carrying appId, sectionId, postId,
   * syncIfStale and chromeBarVisible. The isSavedPost argument is accepted but not written into
   * the intent.
   */
  public static Intent makeShowPostInEditionActivityIntent(Context context, String appId,
      String sectionId, String postId, PageLocation pageLocation, boolean syncIfStale,
      boolean isSavedPost, boolean showChromeBar) {
    Intent i = getIntent(context, EditionActivity.class, appId);
    i.putExtra("entryType", EntryType.SECTION_ENTRY.toString());
    i.putExtra("sectionId", sectionId);
    i.putExtra("postId", postId);
    // pageLocation travels as its string form and is left out when null, so the receiving activity
    // sees no pageLocation extra rather than an empty one.
    if (pageLocation != null) {
      i.putExtra("pageLocation", pageLocation.toString());
    }
    i.putExtra("syncIfStale", syncIfStale);
    i.putExtra("chromeBarVisible", showChromeBar);
    return i;
  }

  /**
   * The NewApi suppression covers ActivityOptions and startActivity with a Bundle; the SDK check
   * inside the runnable limits both to Jelly Bean and later.
   */
  @SuppressLint("NewApi")
  private void showPostInEditionActivity(final DotsActivity context, final String appId,
      final String sectionId, final String postId, final PageLocation pageLocation,
      final boolean syncIfStale, final boolean isSavedPost, final boolean showChromeBar,
      final View zoomView) {
    final Intent i = makeShowPostInEditionActivityIntent(
        context,
        appId,
        sectionId,
        postId,
        pageLocation,
        syncIfStale,
        isSavedPost,
        showChromeBar);
    // The intent is built right away, but starting it is handed to the activity's post method, so
    // the launch runs as a queued Runnable rather than inline in this call.
    context.post(false, new Runnable() {

      @Override
      public void run() {
        // With a zoom view on Jelly Bean or later, the new activity scales up from the view's own
        // bounds: offset 0,0 relative to the view, sized to its current width and height. Below
        // that level, or with no view, a plain start is used.
        if (zoomView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          final ActivityOptions opt = ActivityOptions.makeScaleUpAnimation(zoomView,
              0, 0, zoomView.getWidth(), zoomView.getHeight());
          context.startActivity(i, opt.toBundle());
        } else {
          context.startActivity(i);
        }
      }
    });
  }

  /**
   * Fetches the full post by id because only the Post carries the item list needed to find the
   * video; the callback's success handler runs on the UI thread and then uses the Post overload.
   */
  private void showPostAsVideo(final DotsActivity activity, String postId) {
    store.getPost(activity, postId, null, new UiThreadErrorHandledCallback<PostResult>(activity) {

      @Override
      public void onSuccessUi(PostResult response) {
        showPostAsVideo(activity, response.getPost());
      }
    });
  }

  /**
   * Plays the first item whose type is VIDEO and ignores any later ones. A post with no video item
   * does nothing: no player starts and the read state is not changed.
   */
  public void showPostAsVideo(final DotsActivity activity, Post post) {
    Item video = null;
    for (Item item : post.getItemList()) {
      if (ItemUtil.getItemType(item) == Item.Type.VIDEO) {
        video = item;
        break;
      }
    }
    if (video != null) {
      showVideo(activity, video);
      final Context appContext = activity.getApplicationContext();
      final String postId = post.getPostId();
      // Three seconds after the player starts, the post is saved as read. The runnable holds only
      // the application context and the post id, not the activity.
      activity.handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          PostUtil.savePostReadState(appContext, postId, true, true);
        }
      }, 3000L);
    }
  }

  /**
   * The firstLaunch preference defaults to true when it has never been stored, and is passed along
   * so the preview screen can act on it; moveTaskToBack is forwarded unchanged.
   */
  public void showPostPreview(DotsActivity activity, String postId, String appId,
      boolean moveTaskToBack) {
    final Intent intent = new Intent(activity, ArticlePreviewActivity.class);
    intent.putExtra("postId", postId);
    intent.putExtra("appId", appId);
    intent.putExtra("firstLaunch", prefs.getBoolean(
        "firstLaunch", true));
    intent.putExtra("moveTaskToBack", moveTaskToBack);
    activity.startActivity(intent);
  }

  /**
   * Like showPostPreview, but for a whole app family, again passing firstLaunch with a default of
   * true.
   */
  public void showEditionPreview(DotsActivity activity, String appFamilyId) {
    final Intent intent = new Intent(activity, EditionPreviewActivity.class);
    intent.putExtra("appFamilyId", appFamilyId);
    intent.putExtra("firstLaunch", prefs.getBoolean(
        "firstLaunch", true));
    activity.startActivity(intent);
  }

  /**
   * Shows a confirm dialog that either translates the edition into the preferred language or
   * removes an existing translation. The choice rests only on whether the app already has a
   * translation code, and the message has four variants: with or without a known source language,
   * for each direction.
   */
  public void showLanguageChooser(final DotsActivity context, final Application app,
      final Runnable onClickCallback, final ResultReceiver syncReceiver) {
    final Translation fromLanguage = Translation.fromLanguageCode(app.getLanguageCode());
    final Translation toLanguage = Translation.getPreferred();
    final Resources resources = context.getResources();
    // If the app already has a translation code, the positive button removes the translation
    // rather than adding one.
    final boolean removeTranslation = app.hasTranslationCode();
    String dialogMessage;
    Translation currentLanguage = Translation.fromLanguageCode(app.getTranslationCode());
    if (removeTranslation) {
      // An UNDEFINED source language uses the no_source string, which names only one language; the
      // other string names both languages.
      if (fromLanguage == Translation.UNDEFINED) {
        dialogMessage = resources.getString(R.string.edition_untranslate_message_no_source,
            currentLanguage.getDisplayName(context));
      } else {
        dialogMessage = resources.getString(R.string.edition_untranslate_message,
            currentLanguage.getDisplayName(context), fromLanguage.getDisplayName(context));
      }
    } else {
      if (fromLanguage == Translation.UNDEFINED) {
        dialogMessage = resources.getString(R.string.edition_translate_message_no_source,
            toLanguage.getDisplayName(context));
      } else {
        dialogMessage = resources.getString(R.string.edition_translate_message,
            fromLanguage.getDisplayName(context), toLanguage.getDisplayName(context));
      }
    }

    OnClickListener onTranslate = new OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The toast appears right away on the UI thread, before the background write has started.
        Toast.makeText(context, removeTranslation ? R.string.syncing : R.string.translating_edition,
            Toast.LENGTH_SHORT).show();
        // Runs the subscription update, the sync request and the tracking on the DATABASE_WRITE
        // queue, off the UI thread.
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {

          @Override
          protected void doInBackground() {
            Subscription sub = SubscriptionCache.getSingleton().get(app.getAppFamilyId());
            final String trackingLabel;
            // Without a subscription for the app family there is nothing to update. The failure
            // toast goes through the activity handler because this code runs on a background
            // thread, and the tracked label becomes failure.
            if (sub == null) {
              context.handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, R.string.translate_failed_no_sub, Toast.LENGTH_SHORT)
                      .show();
                }
              });
              trackingLabel = "failure";
            } else {
              // Update subscription language
              if (removeTranslation) {
                // A null language code clears the subscription's translation; the other branch
                // stores the preferred language code instead.
                SubscriptionUtil.updateLanguage(context, sub.getSubscriptionId(), null, false);
              } else {
                SubscriptionUtil
                    .updateLanguage(context, sub.getSubscriptionId(), toLanguage.toLanguageCode(),
                        false);
              }
              // Request sync
              Uri syncUri = DotsSyncUris.translationSyncUri(app.getAppId());
              // Marks the translation sync as user initiated before it is queued; syncReceiver,
              // which may be whatever the caller passed, gets the sync's results.
              syncUri = DotsSyncUris.markAsUserInitiated(syncUri);
              syncUtil.requestSync(syncUri, 3, syncReceiver);
              // In the success branch the tracked label is the preferred language code, even when
              // the translation is being removed.
              trackingLabel = toLanguage.toLanguageCode();
            }
            // The event is built lazily through the provider, with category ui, action translate,
            // and the label chosen in the branch above.
            DotsActivity.track(null, new AnalyticsEventProvider() {

              @Override
              public AnalyticsEvent get() {
                return AnalyticsEventBuilder
                    .getBasicAnalyticsEvent(app.getAppId(), null, null)
                    .setCategory("ui")
                    .setAction("translate")
                    .setLabel(trackingLabel)
                    .build();
              }
            });
          }
        }.execute();
        // Runs as soon as the background task is queued, not when it finishes, so the callback
        // cannot rely on the subscription having been updated yet.
        onClickCallback.run();
      }
    };

    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.translate_this_edition)
        .setMessage(dialogMessage)
        .setPositiveButton(removeTranslation ? R.string.untranslate : R.string.translate, onTranslate)
        .setNegativeButton(resources.getString(R.string.no_thanks), null)
        .create();
    // Touching outside the dialog dismisses it, as No thanks does, and neither runs onTranslate.
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  public void showToc(Context context, String appId, boolean syncIfStale) {
    Intent intent = getTocIntent(context, appId, syncIfStale);
    context.startActivity(intent);
  }

  /**
   * The magazines build opens EditionActivity at its TOC entry and honours syncIfStale. The other
   * build opens CurrentsHomeActivity with a CurrentsHomeState that holds the app id, and ignores
   * syncIfStale.
   */
  public static Intent getTocIntent(Context context, String appId, boolean syncIfStale) {
    Intent intent;
    if (AndroidUtil.isMagazinesFromContext(context)) {
      intent = getIntent(context, EditionActivity.class, appId);
      intent.putExtra("entryType", EntryType.TOC.toString());
      intent.putExtra("syncIfStale", syncIfStale);
    } else {
      intent = new Intent(context, CurrentsHomeActivity.class);
      CurrentsHomeState desiredState = new CurrentsHomeState(null, appId, 0, null, 0, null);
      intent.putExtra("state", desiredState);
    }
    return intent;
  }

  /**
   * Looks only at the item's first value. YouTube and Vimeo videos get a view intent; any other
   * service type, an item with no values, or a first value without video returns null.
   */
  public Intent getShowVideoIntent(Context context, Item item) {
    if (item.getValueCount() > 0) {
      Item.Value value = item.getValue(0);
      if (value != null && value.hasVideo()) {
        final String videoId = value.getVideo().getServiceId();
        switch (value.getVideo().getServiceType()) {
          case YOUTUBE:
            // Tries the vnd.youtube scheme first, so an installed app that handles it can play the
            // video; if nothing resolves that intent, the web watch URL is used instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse
                ("vnd.youtube:" + videoId));
            if (!isIntentAvailable(context, intent)) {
              intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "http://www.youtube.com/watch?v=" + videoId));
            }
            return intent;
          case VIMEO:
            return new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://vimeo.com/m/#/" + videoId));
          default:
        }
      }
    }
    return null;
  }

  /**
   * A null intent from getShowVideoIntent becomes a video_not_found alert, not an exception.
   */
  public void showVideo(DotsActivity context, Item item) {
    Intent videoIntent = getShowVideoIntent(context, item);
    if (videoIntent != null) {
      context.startActivity(videoIntent);
    } else {
      context.alert(context.getString(R.string.video_not_found));
    }
  }

  /**
   * Only the first value is used, and items without a location do nothing. For latitude 1.5 and
   * longitude 2.5 the URI is geo:1.5,2.5?z=13&q=1.5,2.5 followed by the URI-encoded label in
   * parentheses. The label is the address when one is present, or else the map_marker_label
   * string.
   */
  public void showLocation(DotsActivity context, Item item) {
    if (item.getValueCount() > 0) {
      Item.Value value = item.getValue(0);
      if (value != null && value.hasLocation()) {
        Item.Value.Location location = value.getLocation();
        String label = location.hasAddress() ? location.getAddress() :
            context.getString(R.string.map_marker_label);
        String latLng = location.getLatitude() + "," + location.getLongitude();
        String url = "geo:" + latLng + "?z=13&q=" + latLng + "(" + Uri.encode(label) + ")";
        context.startActivity(
            new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)));
      }
    }
  }

  public void showSection(Context context, String appId, String sectionId) {
    context.startActivity(makeShowSectionIntent(context, appId, sectionId));
  }

  /**
   * The magazines build opens EditionActivity at the section's own TOC entry. The other build
   * folds both the app id and the section id into the CurrentsHomeState.
   */
  private static Intent makeShowSectionIntent(Context context, String appId, String sectionId) {
    Intent i;
    if (AndroidUtil.isMagazinesFromContext(context)) {
      i = getIntent(context, EditionActivity.class, appId);
      i.putExtra("entryType", EntryAdapter.EntryType.SECTION_TOC.toString());
      i.putExtra("sectionId", sectionId);
    } else {
      i = new Intent(context, CurrentsHomeActivity.class);
      CurrentsHomeState desiredState = new CurrentsHomeState(null, appId, 0, sectionId, 0, null);
      i.putExtra("state", desiredState);
    }
    return i;
  }

  /**
   * Opens the home screen without choosing an app.
   */
  public void showHome(Context context) {
    showHome(context, null);
  }

  public void showHome(Context context, boolean startWithSideBarOpen) {
    showHome(context, null, startWithSideBarOpen);
  }

  /**
   * @param appId Optional parameter. If present, we show this app on home.
   */
  public void showHome(Context context, String appId) {
    showHome(context, appId, false);
  }

  /**
   * In the magazines build, MagazinesHomeActivity is opened plain: appId and startWithSideBarOpen
   * are both ignored. The other build adds a state only when appId is non-null, and sets
   * sidebarOpen only when asked.
   */
  private void showHome(Context context, String appId, boolean startWithSideBarOpen) {
    Intent i;
    if (AndroidUtil.isMagazinesFromContext(context)) {
      i = new Intent(context, MagazinesHomeActivity.class);
    } else {
      i = new Intent(context, CurrentsHomeActivity.class);
      if (appId != null) {
        CurrentsHomeState desiredState = new CurrentsHomeState(null, appId, 0, null, 0, null);
        i.putExtra("state", desiredState);
      }
      if (startWithSideBarOpen) {
        i.putExtra("sidebarOpen", true);
      }
    }
    context.startActivity(i);
  }

  /**
   * A null optState opens CurrentsHomeActivity with no state extra, so the activity starts from
   * its own default.
   */
  public void showCurrentsHome(Context context, CurrentsHomeState optState) {
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    if (optState != null) {
      intent.putExtra("state", optState);
    }
    context.startActivity(intent);
  }

  /**
   * Reopens the edition position stored in preferences under the currentsEdition keys. If no entry
   * type was stored, nothing starts; the other stored values are passed through even when they are
   * null.
   */
  public void showLastViewedEditionActivity(Context context) {
    String entryType = prefs.getString("currentsEditionEntryType");
    if (entryType != null) {
      Intent i = getIntent(context, EditionActivity.class,
          prefs.getString("currentsEditionAppId"));
      i.putExtra("entryType",
          prefs.getString("currentsEditionEntryType"));
      i.putExtra("sectionId",
          prefs.getString("currentsEditionSectionId"));
      i.putExtra("postId",
          prefs.getString("currentsEditionPostId"));
      i.putExtra("pageLocation",
          prefs.getString("currentsEditionPageLocation"));

      context.startActivity(i);
    }
  }

  /**
   * A null category is sent as an empty string, so the extra is always present.
   */
  public void showLibraryManagement(Context context, DotsCategory category) {
    Intent intent = new Intent(context, LibraryManagementActivity.class);
    intent.putExtra(LibraryManagementActivity.CATEGORY_EXTRA,
        category == null ? "" : category.toString());
    context.startActivity(intent);
  }

  public void showAddEditionsOverview(Context context) {
    Intent i = new Intent(context, AddEditionsOverviewActivity.class);
    context.startActivity(i);
  }

  /**
   * category must be non-null, since toString is called on it.
   */
  public void showManageContent(Context context, DotsCategory category) {
    final Intent i = new Intent(context, ContentManagementActivity.class);
    i.putExtra("Category", category.toString());
    context.startActivity(i);
  }

  public void showAppFamily(DotsActivity context, String appFamilyId) {
    showAppFamily(context, appFamilyId, false);
  }

  /**
   * Maps an app family to one of its editions and opens that edition's TOC. A loading dialog
   * covers the database read, which runs on the DATABASE_READ queue.
   */
  public void showAppFamily(final DotsActivity context, final String appFamilyId,
      final boolean defaultToHome) {
    context.showLoadingDialog();
    new ResultAsyncTask<String>(DotsAsyncTask.Queue.DATABASE_READ) {

      @Override
      protected String doInBackground() {
        String[] projection = {
            APP_ID_COLUMN.name
        };
        // The family id goes in as a bound argument to the ? placeholder, not by string
        // concatenation.
        String where = APP_FAMILY_ID_COLUMN + " = ?";
        String[] whereArgs = {
            appFamilyId
        };
        Cursor cursor = context.getContentResolver().query(DotsContentUris.EDITIONS, projection,
            where, whereArgs, null);
        String appId = null;
        // Only the first matching row is read, so a family with several editions opens whichever
        // row the provider returns first; with no rows, appId stays null.
        if (cursor.moveToNext()) {
          appId = cursor.getString(cursor.getColumnIndex(APP_ID_COLUMN.name));
        }
        cursor.close();
        return appId;
      }

      // Shared fallback for a task that was cancelled or found no edition: it goes home when
      // defaultToHome is set, and otherwise alerts edition_not_found.
      @Override
      protected void onCancelled() {
        if (defaultToHome) {
          showHome(context);
        } else {
          context.alert(context.getResources().getString(R.string.edition_not_found));
        }
      }

      @Override
      protected void onPostExecute(String appId) {
        context.hideLoadingDialog();
        // A null result is handled through the same fallback as cancellation, after the loading
        // dialog is hidden.
        if (appId == null) {
          onCancelled();
        } else {
          showToc(context, appId, false);
        }
      }
    }.execute();
  }

  /**
   * Opens CurrentsStartActivity with the extras and data of the given intent; a null intent gives
   * a bare start.
   */
  public void showStartActivity(Context context, Intent original) {
    context.startActivity(copyIntentExtraAndData(CurrentsStartActivity.class, context, original));
  }

  /**
   * The explicit component makes the settings app's SecuritySettings screen the target, whatever
   * activities the location-source action would otherwise resolve to. NEW_TASK lets the call work
   * from a non-activity context.
   */
  public void launchGpsOptions(Context context) {
    ComponentName toLaunch = new ComponentName("com.android.settings",
            "com.android.settings.SecuritySettings");
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setComponent(toLaunch);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Reads the first value without checking the value count, and opens its href in the in-app
   * browser only when that value has a URL.
   */
  public void showUrl(Context context, Item item) {
    Item.Value value = item.getValue(0);
    if (value.hasUrl()) {
      showUrl(context, value.getUrl().getHref());
    }
  }

  /**
   * Show URL in an app browser.
   */
  public void showUrl(Context context, String url) {
    showUrlByIntent(context, url, new Intent(context, BrowserActivity.class));
  }

  /**
   * Show URL in a separate external browser.
   */
  public void showUrlExternal(Context context, String url) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.addCategory(Intent.CATEGORY_BROWSABLE);
    showUrlByIntent(context, url, i);
  }

  /**
   * A null or empty URL is ignored and nothing starts; otherwise the parsed URI becomes the
   * intent's data.
   */
  private void showUrlByIntent(Context context, String url, Intent i) {
    if (!Strings.isNullOrEmpty(url)) {
      Uri uri = Uri.parse(url);
      i.setData(uri);
      context.startActivity(i);
    }
  }

  /**
   * CLEAR_TOP brings an existing AccountSelectionActivity in the task to the front and finishes
   * the activities above it, instead of stacking a second copy.
   */
  public void showAccounts(Context context, Intent originalIntent) {
    Intent newIntent = copyIntentExtraAndData(AccountSelectionActivity.class, context,
        originalIntent);
    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(newIntent);
  }

  /**
   * The new intent targets clazz but keeps the original's extras and data URI; a null original
   * gives an intent with neither.
   */
  private Intent copyIntentExtraAndData(Class<?> clazz, Context context, Intent originalIntent) {
    Intent intent = new Intent(context, clazz);
    if (originalIntent != null) {
      intent.putExtras(originalIntent);
      intent.setData(originalIntent.getData());
    }
    return intent;
  }

  /**
   * The help screen gets the current article name, or the current section name when there is no
   * article.
   */
  public void showHelp(DotsActivity context) {
    String articleName = context.getCurrentArticleName();
    String currentAppId = context.getCurrentAppId();
    String currentAppName = context.getCurrentAppName();
    if (articleName == null) {
      articleName = context.getCurrentSectionName();
    }
    showHelp(context, currentAppId, currentAppName, articleName);
  }

  /**
   * On the magazines build at Honeycomb or later, the help URI is the API base URL followed by the
   * magazines_help_uri string and goes to MagazinesHelpActivity. Otherwise CurrentsHelpActivity
   * opens with no data URI. Both get the same three extras.
   */
  public void showHelp(Activity context, String appId, String appName, String articleOrSectionName) {
    Intent helpIntent;
    if (util.isMagazines() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      helpIntent = new Intent(context, MagazinesHelpActivity.class);
      helpIntent.setData(Uri.parse(DotsDepend.getInstance(UrlResolver.class).getApiUrl() +
          context.getString(R.string.magazines_help_uri)));
    } else {
      helpIntent = new Intent(context, CurrentsHelpActivity.class);
    }
    helpIntent.putExtra("appId", appId);
    helpIntent.putExtra("editionName", appName);
    helpIntent.putExtra("articleOrSectionName", articleOrSectionName);
    context.startActivity(helpIntent);
  }

  public void showSettings(Activity context) {
    showSettings(context, false, null, null, null);
  }

  public void showDeveloperSettings(Activity context) {
    showSettings(context, true, null, null, null);
  }

  /**
   * Fills in the current app and the article or section name; developer mode stays off.
   */
  public void showSettings(DotsActivity context) {
    String articleName = context.getCurrentArticleName();
    showSettings(context,
        false, /* debug */
        context.getCurrentAppId(),
        context.getCurrentAppName(),
        articleName != null ? articleName : context.getCurrentSectionName());
  }

  /**
   * The activity class comes from the context, so a developer-mode request opens whichever
   * settings screen that build uses, with developerMode set.
   */
  public void showSettings(Activity context, boolean developerMode,
      String appId, String appName,
      String articleOrSectionName) {
    Class<?> activityClass = AndroidUtil.isMagazinesFromContext(context) ?
        MagazinesSettingsActivity.class :
        CurrentsSettingsActivity.class;
    Intent preferenceIntent = new Intent(context, activityClass);
    preferenceIntent.putExtra("developerMode", developerMode);
    preferenceIntent.putExtra("appId", appId);
    preferenceIntent.putExtra("editionName", appName);
    preferenceIntent.putExtra("articleOrSectionName",
        articleOrSectionName);
    context.startActivity(preferenceIntent);
  }

  /**
   * Every edition-bound intent in this class carries the app id under the appId key through this
   * helper.
   */
  public static Intent getIntent(Context context, Class<?> clazz, String appId) {
    Intent i = new Intent(context, clazz);
    i.putExtra("appId", appId);
    return i;
  }

  /**
   * Opens the post's original article in the in-app browser. The URL is the first item whose field
   * id is external_postUrl; when there is no such item, original_url_not_found is shown as an
   * alert.
   */
  public void showOriginalUrl(final DotsActivity context, PostSummary summary) {
    store.getPost(context, summary.getPostId(), null, new
        UiThreadErrorHandledCallback<PostResult>(context) {
          @Override
          public void onSuccessUi(PostResult response) {
            for (Item item : response.getPost().getItemList()) {
              if ("external_postUrl".equals(item.getFieldId())) {
                showUrl(context, item);
                return;
              }
            }
            context.alert(context.getString(R.string.original_url_not_found));
          }
        });
  }

  /**
   * True when at least one activity matches as a default handler.
   */
  public boolean isIntentAvailable(Context context, Intent intent) {
    final List<ResolveInfo> apps = queryIntents(context, intent);
    return !apps.isEmpty();
  }

  /**
   * True as soon as any matching handler is not a known browser, so an intent that only browsers
   * can handle, or that nothing matches, gives false.
   */
  public boolean isNonBrowserIntentAvailable(Context context, Intent intent) {
    final List<ResolveInfo> apps = queryIntents(context, intent);
    for (ResolveInfo resolveInfo : apps) {
      // Uses the activity info, falling back to the service info; with Guava's firstNonNull, both
      // being null throws NullPointerException.
      ComponentInfo ci = Objects
          .firstNonNull(resolveInfo.activityInfo, resolveInfo.serviceInfo);
      if (!isBrowserApp(ci)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches by component class name: any name ending in .BrowserActivity, or starting with one of
   * the listed browser package prefixes.
   */
  private boolean isBrowserApp(ComponentInfo info) {
    return info.name.endsWith(".BrowserActivity") ||
        info.name.startsWith("org.mozilla.firefox") ||
        info.name.startsWith("com.android.apps.chrome") ||
        info.name.startsWith("com.android.chrome") ||
        info.name.startsWith("com.google.android.apps.chrome") ||
        info.name.startsWith("com.opera.");
  }

  /**
   * MATCH_DEFAULT_ONLY limits the results to activities that accept CATEGORY_DEFAULT, which are
   * the ones an implicit startActivity could launch.
   */
  private List<ResolveInfo> queryIntents(Context context, Intent intent) {
    return context.getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
  }

  public boolean showSearchApps(Context context) {
    return showSearchFor(context, SearchActivity.class);
  }

  /**
   * Returns true once startSearch has been called on a non-null SearchManager; it does not confirm
   * that the search UI actually appeared. A missing service returns false.
   */
  private boolean showSearchFor(Context context, Class<?> searchClass) {
    boolean launched = false;
    final SearchManager searchManager = (SearchManager) context.getSystemService(
        Context.SEARCH_SERVICE);
    if (searchManager != null) {
      // The search is directed at searchClass in this package, with no initial query, no app data
      // and no global search.
      searchManager.startSearch(null, false,
          new ComponentName(context, searchClass),
          null, false);
      launched = true;
    }
    return launched;
  }

  /**
   * Opens the home carousel on the given app; scrollToFront is passed as the default-position
   * flag. The DisplayedView value here differs from the one used by the titles and issues
   * builders.
   */
  public static Intent makeMagazinesHomeCarouselIntent(Context context, String appId,
      boolean scrollToFront) {
    Intent intent = new Intent(context, MagazinesHomeActivity.class);
    intent.putExtra("magazinesHomeWidget_DisplayedApp", appId);
    intent.putExtra("magazinesHomeWidget_DefaultPosition", scrollToFront);
    intent.putExtra("magazinesHomeWidget_DisplayedView",
        3);
    return intent;
  }

  public void showMagazinesHomeCarousel(Context context, String appId, boolean scrollToFront) {
    context.startActivity(makeMagazinesHomeCarouselIntent(context, appId, scrollToFront));
  }

  /**
   * Opens the titles view by its DisplayedView value; no app or family is chosen.
   */
  public static Intent makeMagazinesHomeTitlesIntent(Context context) {
    Intent intent = new Intent(context, MagazinesHomeActivity.class);
    intent.putExtra("magazinesHomeWidget_DisplayedView",
        1);
    return intent;
  }

  public void showMagazinesHomeTitles(Context context) {
    context.startActivity(makeMagazinesHomeTitlesIntent(context));
  }

  /**
   * Opens the issues view for one app family, chosen by appFamilyId.
   */
  public static Intent makeMagazinesHomeIssuesIntent(Context context, String appFamilyId) {
    Intent intent = new Intent(context, MagazinesHomeActivity.class);
    intent.putExtra("magazinesHomeWidget_DisplayedAppFamily",
        appFamilyId);
    intent.putExtra("magazinesHomeWidget_DisplayedView",
        2);
    return intent;
  }

  public void showMagazinesHomeIssues(Context context, String appFamilyId) {
    context.startActivity(makeMagazinesHomeIssuesIntent(context, appFamilyId));
  }

  private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
  /**
   * The market URI comes from the magazines_market_uri resource.
   */
  public void showMagazinesMarket(Context context) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    String marketUri = context.getResources().getString(R.string.magazines_market_uri);
    intent.setData(Uri.parse(marketUri));
    // try Play Store first
    intent.setPackage(PLAY_STORE_PACKAGE_NAME);
    // If the Play Store cannot resolve the intent, the package restriction is cleared so that any
    // app handling the URI can take it.
    if (context.getPackageManager().resolveActivity(intent, 0 /* no flags */) == null) {
      // otherwise fall back to Intent chooser
      intent.setPackage(null);
    }
    // CLEAR_TASK only takes effect together with NEW_TASK, and clears any existing task for the
    // target before the store opens.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // If nothing at all can handle the URI, the ActivityNotFoundException is swallowed and the
    // call does nothing.
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
    }
  }

  /**
   * The library management URL opens in an external browser, not in BrowserActivity; a null or
   * empty URL does nothing.
   */
  public void showManageMagazineSubscriptions(Context context) {
    String url = DotsDepend.getInstance(DotsUris.class).getMagazinesLibraryManagementUrl();
    showUrlExternal(context, url);
  }

  public void sendFeedback(Activity activity) {
    // Skipped while the UI is driven by the monkey test tool, so automated runs never open the
    // feedback flow.
    if (!ActivityManager.isUserAMonkey()) {
      Map<String, String> extras = FeedbackInformation.capture(activity);
      Intent intent = new Intent(activity, StartFeedbackActivity.class);
      // FeedbackInformation may return null, in which case the feedback activity starts with no
      // extras; otherwise each captured key and value becomes a string extra.
      if (extras != null) {
        for (Map.Entry<String, String> entry : extras.entrySet()) {
          intent.putExtra(entry.getKey(), entry.getValue());
        }
      }
      activity.startActivity(intent);
    }
  }

  private static final String MARKET_RETURN_ON_INSTALL = "use_direct_purchase";

  /**
   * Also skipped under the monkey tool. The intent is pinned to the Play Store package with no
   * fallback, so the call relies on that store app being installed.
   */
  public void requestPurchase(Activity activity, String uri) {
    if (!ActivityManager.isUserAMonkey()) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      intent.setPackage(PLAY_STORE_PACKAGE_NAME);
      // The use_direct_purchase flag is set true for the store to read; NO_ANIMATION suppresses
      // the transition into the store.
      intent.putExtra(MARKET_RETURN_ON_INSTALL, true);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      activity.startActivityForResult(intent, REQUEST_CODE_MARKET);
    }
  }

  public void showBreakingStoryEdition(DotsActivity activity,
      DotsConnectivityManager connectivityManager, String appId, String postId) {
    // When offline, a long toast explains that breaking stories need a connection, and nothing is
    // started.
    if (!connectivityManager.isConnected()) {
      Toast.makeText(
          activity, activity.getString(R.string.need_online_for_breaking_stories),
          Toast.LENGTH_LONG)
          .show();
      return;
    }
    Intent intent = new Intent(activity, BreakingStoryEditionActivity.class);
    intent.putExtra(BreakingStoryEditionActivity.APP_ID, appId);
    intent.putExtra(BreakingStoryEditionActivity.POST_ID, postId);
    activity.startActivity(intent);
  }
}
