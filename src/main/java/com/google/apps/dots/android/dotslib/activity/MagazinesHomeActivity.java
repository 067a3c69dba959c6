/*
 * Shows the user's magazine library as a carousel, a title list or one family's issue list,
 * choosing the view from intent extras and otherwise from a saved preference. After each view
 * change, updateActionBar brings the title, up arrow, menu items and search flag into line with
 * the widget's view state. Static helpers open an issue or change its archive mode. When a helper
 * needs the network it calls checkNetworkConnectivityForApp, which returns true at once or answers
 * later through a callback, so the caller's action runs from either place. Archive writes and sync
 * requests run on the DATABASE_WRITE queue, and deleting an issue asks for confirmation first.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.DotsInstrumentation;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.Notifications;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeAppList;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeTitleWidget;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeWidget;
import com.google.common.base.Strings;

public class MagazinesHomeActivity extends DotsActivity {

  /**
   * Assigned in dotsDepend during onCreate. Every view, menu and lifecycle method below
   * dereferences it, so none of them may run before that.
   */
  private MagazinesHomeWidget magazinesHomeWidget;

  /**
   * Written by updateActionBar and read by onSearchRequested. It stays true until a menu exists
   * and a loaded, empty library turns it off.
   */
  private boolean allowSearch = true;

  /**
   * Snapshot of the status bar preference. onResume compares it with the current preference so
   * window flags change only when the setting changed while the activity was away.
   */
  private boolean shouldShowStatusBar;

  private void dotsDepend() {
    magazinesHomeWidget = (MagazinesHomeWidget) DotsDepend.getView(this, R.id.magazinesHomeWidget);
  }

  /**
   * Fully downloaded apps (progressPermille at 1000, that is 100%) open at once with no network
   * check. Otherwise the check either returns true, which navigates directly with no sync request,
   * or answers through the callback. A true answer there stamps the sync request time, requests a
   * full sync and navigates. The callback path needs context to be a DotsActivity because of the
   * cast.
   */
  public static void navigateToApp(final Context context, final String appId,
      final boolean finishAfterDone) {
    final SyncManager syncManager = DotsDepend.syncManager();
    SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    if (appSyncState.progressPermille >= 1000 || checkNetworkConnectivityForApp(context, appId,
        new ErrorHandledCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean result) {
            if (result) {
              syncManager.updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
                  .setSyncRequestClientTime(System.currentTimeMillis())
                  );
              final ResultReceiver resultReceiver = ((DotsActivity) context)
                  .makeDefaultResultReceiver();
              DotsDepend.syncUtil().requestFullSync(true, resultReceiver);
              // Start navigating to the issue
              navigateToAppInternal(context, appId);
            }
            // The activity finishes even when the callback reports false, so a declined or offline
            // check still closes it when finishAfterDone is set.
            if (finishAfterDone) {
              if (context instanceof Activity) {
                ((Activity) context).finish();
              }
            }
          }
        })) {
      navigateToAppInternal(context, appId);
      if (finishAfterDone) {
        if (context instanceof Activity) {
          ((Activity) context).finish();
        }
      }
    }
  }

  public static void navigateToAppInternal(Context context, String appId) {
    SyncManager.AppSyncState appSyncState = DotsDepend.syncManager().getAppSyncState(appId);
    boolean isConnected = DotsDepend.connectivityManager().isConnected();
    boolean onlyRevealOnHomeScreen = false;
    // The TOC opens only for an app synced at least once that is either online or fully
    // downloaded. For example, synced once, offline, 500 permille gives the offline toast. Never
    // synced and online gives the can't-begin toast. Never synced and offline also gives the
    // offline toast.
    if ((appSyncState.isAppSyncedOnce && (isConnected || appSyncState.progressPermille == 1000))) {
      DotsDepend.navigator().showToc(context, appId, onlyRevealOnHomeScreen);
    } else if (!appSyncState.isAppSyncedOnce && isConnected){
      Toast.makeText(context, R.string.cant_begin_reading_magazine, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(context, R.string.edition_not_available_offline, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      // Gaining focus marks the end of the BACK_HOME scenario. Losing focus records nothing.
      DotsInstrumentation.after(DotsInstrumentation.ScenarioTag.BACK_HOME);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.magazines_home_activity);
    // Must come before the show methods below, which all use magazinesHomeWidget.
    dotsDepend();
    shouldShowStatusBar = prefs.getShouldShowStatusBar();

    Notifications.clearNotification(this);

    // An intent that names no known view falls back to the stored preference. This happens only at
    // creation.
    if (!showAccordingToIntent(getIntent())) {
      showAccordingToPrefs();
    }

    // Runs after a view has been chosen from the intent or preferences.
    magazinesHomeWidget.restoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Only intents that chose a view replace the stored intent. An unknown view leaves both the
    // current view and getIntent unchanged, with no fallback to preferences.
    if (showAccordingToIntent(intent)) {
      setIntent(intent);
    }
  }

  private void showAccordingToPrefs() {
    if (prefs.getMagazinesHomeShowRecent()) {
      // Preference true gives the carousel with no target app and no scroll.
      showCarousel(null, false);
    } else {
      showTitleList();
    }
  }

  /**
   * Returns false only when the view extra is missing or unknown, so the caller falls back to the
   * saved preference. VIEW_ISSUES with no family id still counts as handled but changes nothing.
   */
  private boolean showAccordingToIntent(Intent intent) {
    intent.getExtras();
    String appId = intent.getStringExtra(MagazinesHomeWidget.DISPLAYED_APP);
    String appFamilyId = intent.getStringExtra(MagazinesHomeWidget.DISPLAYED_APP_FAMILY);
    // Only the carousel case reads this, and only when no app id is given.
    boolean scrollToFront = intent.getBooleanExtra(MagazinesHomeWidget.DEFAULT_POSITION, false);

    boolean intentSet = true;
    int viewArg = intent.getIntExtra(MagazinesHomeWidget.DISPLAYED_VIEW,
        MagazinesHomeWidget.VIEW_NONE);

    switch (viewArg) {
      case MagazinesHomeWidget.VIEW_TITLES: {
        showTitleList();
        break;
      }
      case MagazinesHomeWidget.VIEW_ISSUES: {
        if (appFamilyId != null) {
          showIssueListForFamily(appFamilyId);
        }
        break;
      }
      case MagazinesHomeWidget.VIEW_CAROUSEL: {
        showCarousel(appId, scrollToFront);
        break;
      }
      default: {
        intentSet = false;
        break;
      }
    }
    return intentSet;
  }

  /** The manifest's dark theme: the carousel writes the issue names in white. */
  @Override
  public int getActivityTheme() {
    // -1 is the value passed back to the superclass, unchanged.
    return -1;
  }

  @Override
  protected Drawable getActionBarBackground() {
    return new ColorDrawable(Color.BLACK);
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  /**
   * A non-null app id wins over scrollToFront. With a null id and false, the carousel keeps
   * whatever position the widget gives it.
   */
  private void showCarousel(String appId, boolean scrollToFront) {
    magazinesHomeWidget.showCarousel();
    if (appId != null) {
      magazinesHomeWidget.getCarouselView().scrollToAppIdOnLoad(appId);
    } else if (scrollToFront) {
      magazinesHomeWidget.getCarouselView().scrollToFront();
    }
    // Title, up arrow and menu depend on the new view state, so they are refreshed after every
    // switch.
    updateActionBar();
  }

  private void showIssueListForFamily(String appFamilyId) {
    magazinesHomeWidget.showIssueListForFamily(appFamilyId);
    updateActionBar();
  }

  private void showTitleList() {
    magazinesHomeWidget.showTitleList();
    updateActionBar();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    magazinesHomeWidget.saveInstanceState(outState);
  }

  @Override
  public void onResume() {
    super.onResume();
    magazinesHomeWidget.resume();
    // Each branch sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the other,
    // so the two flags are never both set.
    if (shouldShowStatusBar != prefs.getShouldShowStatusBar()) {
      if (!prefs.getShouldShowStatusBar()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      shouldShowStatusBar = prefs.getShouldShowStatusBar();
    }
    // Cleared here as well as in onCreate, so returning to the home screen dismisses the
    // notification again.
    Notifications.clearNotification(this);
  }

  @Override
  public void onBackPressed() {
    // Back from a family's issue list goes to the title list instead of leaving the activity.
    if (magazinesHomeWidget.getViewState() == MagazinesHomeWidget.VIEW_ISSUES) {
      // If we're on the Issue List for a title, navigate to the Title List.
      navigator.showMagazinesHomeTitles(this);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    magazinesHomeWidget.pause();
  }

  private void setActionBarUpArrow(boolean isVisible) {
    // The mask limits the change to DISPLAY_HOME_AS_UP and leaves the other display options as
    // they were.
    getSupportActionBar().setDisplayOptions(
        (isVisible ? ActionBar.DISPLAY_HOME_AS_UP : 0), ActionBar.DISPLAY_HOME_AS_UP);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.magazines_home_menu, menu);
    // Called right after inflating so the item visibility and titles match the current view state.
    updateActionBar();
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Safe to call before the menu exists. Only the title and up arrow change until
   * onCreateOptionsMenu inflates it. The title falls back to the store name outside VIEW_ISSUES
   * or when the family name is null or empty.
   */
  public void updateActionBar() {
    // The view state drives the title, the up arrow and the switch-view label below.
    int state = magazinesHomeWidget.getViewState();

    String familyName = null;
    if (state == MagazinesHomeWidget.VIEW_ISSUES) {
      familyName = magazinesHomeWidget.getAppFamilyName();
    }
    if (Strings.isNullOrEmpty(familyName)) {
      familyName = getString(R.string.google_play);
    }

    // White, to be read on the black bar of getActionBarBackground.
    SpannableString title = new SpannableString(familyName);
    // The span covers the whole title, from 0 to its length.
    title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), 0);
    getSupportActionBar().setTitle(title);
    // The up arrow shows only in the issue list, where home navigation in onOptionsItemSelected
    // has an effect.
    setActionBarUpArrow(state == MagazinesHomeWidget.VIEW_ISSUES);

    Menu menu = getOptionsMenu();
    if (menu != null) {
      // All three must hold. A null list (not loaded) keeps the items visible, and so does a list
      // with hidden entries, which keeps the archive toggle reachable when every entry is hidden.
      if (magazinesHomeWidget.getAppList() != null // List is loaded
          && magazinesHomeWidget.getAppList().getEntries().size() == 0
          && !magazinesHomeWidget.getAppList().hasHiddenEntries()) {
        // Disable search / view mode if there are no elements.
        menu.findItem(R.id.menu_switch_view).setVisible(false);
        menu.findItem(R.id.menu_show_archived).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        // Search is turned off together with the menu item, so onSearchRequested also refuses it.
        allowSearch = false;
      } else {
        MenuItem switchView = menu.findItem(R.id.menu_switch_view);
        switchView.setVisible(true);
        // Set text for inverse of current state
        switchView.setTitle(
            state != MagazinesHomeWidget.VIEW_TITLES && state != MagazinesHomeWidget.VIEW_ISSUES ?
                R.string.magazines_home_view_by_title :
                R.string.magazines_home_view_recent);

        MenuItem showArchived = menu.findItem(R.id.menu_show_archived);
        showArchived.setVisible(true);
        // The label names the opposite of the current archived-visibility preference.
        showArchived.setTitle(
            prefs.getShowArchivedMagazines() ?
                R.string.magazines_menu_hide_archived :
                R.string.magazines_menu_show_archived);

        menu.findItem(R.id.menu_search).setVisible(true);
        allowSearch = true;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {
      // Outside VIEW_ISSUES the home press is still reported as handled but does nothing.
      if (magazinesHomeWidget.getViewState() == MagazinesHomeWidget.VIEW_ISSUES) {
        navigator.showMagazinesHomeTitles(this);
      }
    } else if (itemId == R.id.menu_switch_view) {
      int state = magazinesHomeWidget.getViewState();
      // Carousel or any other non-list state switches to titles; titles or issues switch to the
      // carousel. The preference is saved so a later launch without a view extra opens the same
      // view through showAccordingToPrefs.
      if (state != MagazinesHomeWidget.VIEW_TITLES && state != MagazinesHomeWidget.VIEW_ISSUES) {
        navigator.showMagazinesHomeTitles(this);
        prefs.setMagazinesHomeShowRecent(false);
      } else {
        navigator.showMagazinesHomeCarousel(this, null, false);
        prefs.setMagazinesHomeShowRecent(true);
      }
      updateActionBar();
    } else if (itemId == R.id.menu_shop) {
      navigator.showMagazinesMarket(this);
    } else if (itemId == R.id.menu_manage_subscriptions) {
      navigator.showManageMagazineSubscriptions(this);
    } else if (itemId == R.id.menu_show_archived) {
      // Toggles the preference, relabels the menu item, then asks the widget to rebuild with the
      // new filter.
      prefs.setShowArchivedMagazines(!prefs.getShowArchivedMagazines());
      updateActionBar();
      magazinesHomeWidget.update();
    } else if (item.getItemId() == R.id.menu_sync) {
      // Offline taps only toast. Online taps toast and request a full sync with this activity's
      // default receiver.
      if (!connectivityManager.isConnected()) {
        Toast.makeText(this, R.string.cant_refresh_offline, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.refreshing, Toast.LENGTH_LONG).show();
        syncUtil.requestFullSync(true, makeDefaultResultReceiver());
      }
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onSearchRequested() {
    // Returns true whenever search is allowed, whatever the superclass returns.
    if (allowSearch) {
      super.onSearchRequested();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Carries the library entry a long press was made on into the context menu callbacks.
   */
  public static class MagazinesContextMenuInfo implements ContextMenu.ContextMenuInfo {
    public final MagazinesHomeAppList.Entry entry;

    public MagazinesContextMenuInfo(MagazinesHomeAppList.Entry entry) {
      this.entry = entry;
    }
  }

  /**
   * An adapter menu info whose target view is a title widget is swapped for that widget's own
   * info. Any info that is not then a MagazinesContextMenuInfo yields null.
   */
  private MagazinesContextMenuInfo getMagazinesContextMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
    MagazinesContextMenuInfo magazinesContextMenuInfo = null;
    // Extract the entry if menuInfo isn't already a MagazinesContextMenuInfo and the targetView
    // is a MagazinesHomeTitleWidget
    if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
      AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
      View targetView = adapterContextMenuInfo.targetView;
      if (targetView instanceof MagazinesHomeTitleWidget)  {
        menuInfo = ((MagazinesHomeTitleWidget) targetView).getContextMenuInfo();
      }
    }
    if (menuInfo instanceof MagazinesContextMenuInfo) {
      magazinesContextMenuInfo = (MagazinesContextMenuInfo) menuInfo;
    }
    return magazinesContextMenuInfo;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Uses the platform inflater because the context menu is an android.view menu, not an
    // ActionBarSherlock one.
    android.view.MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.magazines_home_context_menu, menu);

    MagazinesContextMenuInfo magazinesContextMenuInfo = getMagazinesContextMenuInfo(menuInfo);
    // Without an entry the menu is still inflated, but with no header or archive check state.
    if (magazinesContextMenuInfo != null) {
      boolean archived = magazinesContextMenuInfo.entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED;
      menu.findItem(R.id.menu_archive).setChecked(archived);
      menu.setHeaderTitle(magazinesContextMenuInfo.entry.familyName);
    }
  }

  @Override
  public boolean onContextItemSelected(final android.view.MenuItem item) {
    boolean handled = true;
    final MagazinesContextMenuInfo menuInfo = getMagazinesContextMenuInfo(item.getMenuInfo());
    if (menuInfo == null) {
      handled = super.onContextItemSelected(item);
    } else if (item.getItemId() == R.id.menu_archive) {
      // The toggle goes ARCHIVED to DONT_DOWNLOAD, and any other mode to ARCHIVED.
      boolean archived = menuInfo.entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED;
      setArchiveModeAndTriggerSync(this, menuInfo.entry.id,
          archived ? DatabaseConstants.ArchiveMode.DONT_DOWNLOAD : DatabaseConstants.ArchiveMode.ARCHIVED);
    } else if (item.getItemId() == R.id.menu_delete) {
      // Deletion only happens after the user confirms the dialog.
      removeIssueAfterDialog(menuInfo.entry.id, menuInfo.entry.familyName, menuInfo.entry.name);
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  public static void onEntryClick(Context context, MagazinesHomeAppList.Entry entry) {
    if (!entry.archiveMode.shouldDownload()) {
      // Entries that aren't downloaded get switched to downloading instead of being opened
      setArchiveModeAndTriggerSync(context, entry.id, DatabaseConstants.ArchiveMode.DOWNLOAD);
    } else {
      // Entries that already download open without finishing the current activity.
      navigateToApp(context, entry.id, false);
    }
  }

  public static void onEntrySyncStatusClick(Context context, MagazinesHomeAppList.Entry entry) {
    // PINNED becomes DONT_DOWNLOAD, and every other mode becomes PINNED.
    setArchiveModeAndTriggerSync(context, entry.id,
        entry.archiveMode == DatabaseConstants.ArchiveMode.PINNED
            ? DatabaseConstants.ArchiveMode.DONT_DOWNLOAD : DatabaseConstants.ArchiveMode.PINNED);
  }

  /* Sets the archive mode to the selected mode. If the new mode downloads content, the network
   * is checked first and a full sync is requested; otherwise a cleanup sync is requested. */
  public static void setArchiveModeAndTriggerSync(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode newArchiveMode) {
    if (newArchiveMode.shouldDownload()) {
      // The write runs either here, when the check returns true at once, or in the callback after
      // the user agrees. A declined or offline check leaves the archive mode unchanged.
      if (checkNetworkConnectivityForApp(context, appId, new ErrorHandledCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
          if (result) {
            unarchiveAndTriggerSyncInternal(context, appId, newArchiveMode);
          }
        }
      }))  {
        unarchiveAndTriggerSyncInternal(context, appId, newArchiveMode);
      }
    } else {
      // Modes that don't download skip the network check. The write, cleanup sync and
      // content-change notice run on the database write queue.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          SubscriptionUtil.setArchiveMode(context, appId,
              newArchiveMode, /* restartSync= */false);
          DotsDepend.syncUtil().requestCleanupSync();
          MagazinesUserContentService.notifyContentChanged(context);
        }
      }.execute();
    }
  }

  private static void unarchiveAndTriggerSyncInternal(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode newArchiveMode) {
    // The receiver is made on the caller's thread before queuing, and context must be a
    // DotsActivity for this cast.
    final ResultReceiver resultReceiver = ((DotsActivity) context)
        .makeDefaultResultReceiver();
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        SubscriptionUtil.setArchiveMode(context, appId,
            newArchiveMode, /* restartSync= */false);
        // Stamps the sync request time for this app before the full sync is requested.
        DotsDepend.syncManager().updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
        .setSyncRequestClientTime(System.currentTimeMillis()));
        DotsDepend.syncUtil().requestFullSync(true, resultReceiver);
      }
    }.execute();
  }

  private void removeIssueAfterDialog(final String appId, final String titleName,
      final String issueName) {
    // Warn before deleting an issue
    String msg = titleName + "\n" + issueName + "\n\n" + getResources().getString(R.string
        .magazines_home_delete_prompt);
    // The message stacks title, issue name, a blank line and the prompt. Cancel, or dismissing the
    // dialog, removes nothing.
    new AlertDialog.Builder(this)
    .setCancelable(true)
    .setTitle(R.string.magazines_home_delete_prompt_title).setIcon(R.drawable.ic_dialog_alert)
    .setMessage(msg)
    .setNegativeButton(R.string.cancel, null)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        removeIssueFromLibraryAndTriggerSync(appId);
      }
    }).create().show();
  }

  private void removeIssueFromLibraryAndTriggerSync(final String appId) {
    // A library sync follows any success, whatever the returned boolean. A failure shows the
    // delete-offline toast through asyncHelper.
    DotsDepend.dotsClient().asyncRemoveIssueFromLibrary(appId, null, new DotsCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean result) {
        DotsDepend.syncUtil().requestLibrarySync(null);
      }

      @Override
      public void onException(Throwable t) {
        asyncHelper.post(new Runnable(){
          @Override
          public void run() {
            Toast.makeText(MagazinesHomeActivity.this, R.string
                .magazines_home_delete_offline, Toast.LENGTH_LONG).show();
          }
        });
      }
    });
  }

  private static boolean checkNetworkConnectivityForApp(final Context context, final String appId,
      final ErrorHandledCallback<Boolean> callback) {
    // Three outcomes: offline returns false and calls the callback with false. Allowed downloads
    // return true and never call the callback. Otherwise a dialog opens, false is returned, and
    // the user's choice reaches the callback later.
    boolean result = false;
    DotsConnectivityManager connectivityManager = DotsDepend.connectivityManager();
    final SyncManager.AppSyncState appSyncState = DotsDepend.syncManager().getAppSyncState(appId);
    if (!connectivityManager.isContentDownloadPossible()) {
      // If we're offline, let the user know they can't do it now.
      Toast.makeText(context, R.string.edition_not_available_offline,
          Toast.LENGTH_SHORT).show();
      callback.onSuccess(false);
    } else if (connectivityManager.isContentDownloadPermitted()
        || appSyncState.allowMeteredDownload) {
      result = true;
    } else {
      // prompt user for their network preference
      boolean hasDownloadedContent = appSyncState.progressPermille > 0;
      new AlertDialog.Builder(context)
      .setMessage(hasDownloadedContent
          ? R.string.unmetered_network_restriction_resume_message
              : R.string.unmetered_network_restriction_start_message)
              .setNegativeButton(R.string.never_wait, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // This choice changes the global download mode, not just this app, before
                  // reporting true.
                  DotsDepend.prefs().setContentDownloadMode(
                      LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS);

                  callback.onSuccess(true);
                }
              })
              .setNeutralButton(R.string.dont_wait, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // This choice allows metered downloads for this app only and is stored in its
                  // sync state.
                  DotsDepend.syncManager().updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
                      .setAllowMeteredDownload(true)
                      );
                  callback.onSuccess(true);
                }
              })
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Cancelling routes through the cancel listener below, so OK and the back key
                  // both report false.
                  dialog.cancel();
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                  callback.onSuccess(false);
                }
              })
              .create().show();
    }
    return result;
  }
}
