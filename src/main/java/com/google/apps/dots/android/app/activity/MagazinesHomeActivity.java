/*
 * Drives the magazines home screen: it shows one of three widget views (1 title list, 2 issue list
 * of one family, 3 carousel), chosen from launch intent extras or else from a stored preference,
 * and keeps the action bar title, up arrow and menu items in step through updateActionBar after
 * each switch. Menu and context-menu choices are routed to navigation, archive-mode changes,
 * removal or sync. The static helpers for opening an issue and changing its archive mode first
 * pass through checkNetworkConnectivityForApp, which either approves at once by returning true or
 * answers later through a callback, so each helper has two paths that do the same work. Database
 * writes and sync requests run on the DATABASE_WRITE queue, and several paths cast the given
 * Context to DotsActivity.
 */
package com.google.apps.dots.android.app.activity;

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
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.DotsInstrumentation;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.http.DotsClient;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.service.MagazinesUserContentService;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.sync.Notifications;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.widget.home.MagazinesHomeAppList;
import com.google.apps.dots.android.app.widget.home.MagazinesHomeTitleWidget;
import com.google.apps.dots.android.app.widget.home.MagazinesHomeWidget;
import com.google.common.base.Strings;

/**
 * Magazines home screen: shows the title list, the issue list of a title family or the carousel
 * of recent issues, and handles opening, archiving and removing issues.
 */
public class MagazinesHomeActivity extends DotsActivity {

  /**
   * MagazinesHomeWidget container for the issue list and carousel.
   */
  private MagazinesHomeWidget magazinesHomeWidget;

  /**
   * Whether or not the app should show the status bar. Changes to this preference are applied to
   * the window flags in {@link #onResume()}.
   */
  private boolean shouldShowStatusBar;

  /** @see #onSearchRequested() */
  private boolean allowSearch = true;

  /**
   * Looks up the widget by id, so it must run after setContentView; every show, update and menu
   * method dereferences magazinesHomeWidget.
   */
  private void dotsDepend() {
    magazinesHomeWidget = (MagazinesHomeWidget) DotsDepend.getView(this, R.id.magazinesHomeWidget);
  }

  /**
   * Convenience method to show a magazine of a certain appId.
   *
   * @param finishAfterDone whether to finish the calling activity if it's an {@link Activity},
   *     after this method completes.
   */
  public static void navigateToApp(final Context context, final String appId,
      final boolean finishAfterDone) {
    final SyncManager syncManager = DotsDepend.getInstance(SyncManager.class);
    SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    // A fully synced issue (progressPermille 1000) skips the network check entirely. Otherwise a
    // true return means downloading may start now and the callback is never called; a false return
    // means the answer arrives through the callback, either already (false, when offline) or after
    // the metered-network dialog.
    if (appSyncState.progressPermille >= 1000 || checkNetworkConnectivityForApp(context, appId,
        new ErrorHandledCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean isOk) {
            if (isOk) {
              // Only the dialog path stamps a sync request time and requests a full sync before
              // navigating; the direct path below navigates without requesting a sync.
              syncManager.updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
                  .setSyncRequestClientTime(System.currentTimeMillis()));
              // This cast means the Context must be a DotsActivity whenever the callback path is
              // taken.
              ResultReceiver back = ((DotsActivity) context).makeDefaultResultReceiver();
              SyncUtil syncUtil = DotsDepend.getInstance(SyncUtil.class);
              syncUtil.requestFullSync(true, back);
              navigateToAppInternal(context, appId);
            }
            // Runs whether or not isOk is true, so a declined dialog or offline state still closes
            // the calling activity when finishAfterDone is set.
            if (finishAfterDone && context instanceof Activity) {
              ((Activity) context).finish();
            }
          }
        })) {
      navigateToAppInternal(context, appId);
      if (finishAfterDone && context instanceof Activity) {
        ((Activity) context).finish();
      }
    }
  }

  /**
   * Picks one of three outcomes. The table of contents opens only for an issue synced at least
   * once that is either online or complete. Never synced but online gives the cannot-begin toast.
   * All else gives the offline toast; for example synced once, offline and at 600 permille lands
   * in the last branch.
   */
  public static void navigateToAppInternal(final Context context, final String appId) {
    final DotsConnectivityManager connectivityManager =
        DotsDepend.getInstance(DotsConnectivityManager.class);
    final SyncManager syncManager = DotsDepend.getInstance(SyncManager.class);
    SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    boolean connected = connectivityManager.isConnected();
    if (appSyncState.isAppSyncedOnce && (connected || appSyncState.progressPermille == 1000)) {
      Navigator navigator = DotsDepend.getInstance(Navigator.class);
      navigator.showToc(context, appId, false);
    } else if (!appSyncState.isAppSyncedOnce && connected) {
      // Network trouble.
      Toast.makeText(context, R.string.cant_begin_reading_magazine, Toast.LENGTH_SHORT)
          .show();
    } else {
      // Offline, stuff not on device.
      Toast.makeText(context, R.string.edition_not_available_offline, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      // Closes the BACK_HOME instrumentation scenario each time the window regains focus.
      DotsInstrumentation.after(DotsInstrumentation.ScenarioTag.BACK_HOME);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.magazines_home_activity);
    dotsDepend();
    // Snapshot of the status-bar preference; onResume compares it with the current value to notice
    // changes made while this screen was away.
    shouldShowStatusBar = prefs.getShouldShowStatusBar();
    Notifications.clearNotification(this);

    // Set initial state according to the Intent
    if (!showAccordingToIntent(getIntent())) {
      // Intent extras win; the preference is consulted only when the intent names no known view.
      showAccordingToPrefs();
    }

    magazinesHomeWidget.restoreInstanceState(savedInstanceState);
  }

  /**
   * The new intent replaces getIntent() only when it selected a view, so getIntent() keeps
   * returning the last intent that had an effect.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // Show according to the new intent and set it as the new intent if it had some effect.
    if (showAccordingToIntent(intent)) {
      setIntent(intent);
    }
  }

  /**
   * Show the activity according to preferences: the carousel if recent issues are preferred,
   * otherwise the title list.
   */
  private void showAccordingToPrefs() {
    if (prefs.getMagazinesHomeShowRecent()) {
      // Null app and false scrollToFront: the carousel is shown with no scroll request.
      showCarousel(null, false);
    } else {
      showTitleList();
    }
  }

  /**
   * Check the given Intent and show the view it asks for.
   * The following intent extras are supported:
   * <ul>
   * <li>magazinesHomeWidget_DisplayedView: 1 title list, 2 issue list, 3 carousel
   * <li>magazinesHomeWidget_DisplayedApp (used for the carousel)
   * <li>magazinesHomeWidget_DefaultPosition (used for the carousel)
   * <li>magazinesHomeWidget_DisplayedAppFamily (used for the issue list)
   * </ul>
   *
   * @return true if the intent asked for a known view.
   */
  private boolean showAccordingToIntent(Intent intent) {
    intent.getExtras();

    String appId = intent.getStringExtra("magazinesHomeWidget_DisplayedApp");
    String appFamilyId = intent.getStringExtra("magazinesHomeWidget_DisplayedAppFamily");
    boolean scrollToFront =
        intent.getBooleanExtra("magazinesHomeWidget_DefaultPosition", false);
    // A missing extra reads as 0 and hits the default branch. With view 2 but no family extra
    // nothing is shown here, yet true is still returned, so onCreate does not fall back to
    // preferences.
    int displayedView = intent.getIntExtra("magazinesHomeWidget_DisplayedView", 0);
    switch (displayedView) {
      case 1:
        showTitleList();
        return true;
      case 2:
        if (appFamilyId != null) {
          showIssueListForFamily(appFamilyId);
        }
        return true;
      case 3:
        showCarousel(appId, scrollToFront);
        return true;
      default:
        return false;
    }
  }

  @Override
  protected Drawable getActionBarBackground() {
    return new ColorDrawable(Color.BLACK);
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  /**
   * A selected app takes precedence over scrollToFront; with neither, the carousel position is not
   * touched.
   */
  private void showCarousel(String selectedAppId, boolean scrollToFront) {
    magazinesHomeWidget.showCarousel();

    // If appId exists, scroll to it. If scrollToFront, scroll to the front of the view.
    if (selectedAppId != null) {
      magazinesHomeWidget.getCarouselView().scrollToAppIdOnLoad(selectedAppId);
    } else if (scrollToFront) {
      magazinesHomeWidget.getCarouselView().scrollToFront();
    }
    // Each show method ends here so the title, up arrow and menu follow the new view state.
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

    // If the status bar preference changed, correct status bar flag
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

    // Clear notification
    Notifications.clearNotification(this);
  }

  @Override
  public void onBackPressed() {
    // State 2 is the issue list; back from there goes to the title list through the navigator
    // instead of finishing. The title list and carousel use the default back behavior.
    if (magazinesHomeWidget.getViewState() == 2) {
      // Showing issue list; return to app list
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

  /**
   * Shows or hides the up arrow next to the action bar home icon.
   */
  private void setActionBarUpArrow(final boolean show) {
    // The mask limits the change to the DISPLAY_HOME_AS_UP bit, so other display options keep
    // their values.
    getSupportActionBar().setDisplayOptions(show ? ActionBar.DISPLAY_HOME_AS_UP : 0, ActionBar
        .DISPLAY_HOME_AS_UP);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.magazines_home_menu, menu);

    // Rerun now that the items exist; earlier calls skip the menu section because getOptionsMenu()
    // is still null.
    updateActionBar();

    return true;
  }

  /**
   * Updates the action bar elements
   */
  public void updateActionBar() {
    // Set title accordingly
    int viewState = magazinesHomeWidget.getViewState();
    String title = null;
    if (viewState == 2) {
      title = magazinesHomeWidget.getAppFamilyName();
    }
    // The family name is used only in the issue list; null or empty (for example a name not loaded
    // yet) falls back to the google_play string.
    if (Strings.isNullOrEmpty(title)) {
      title = getString(R.string.google_play);
    }
    getSupportActionBar().setTitle(title);

    setActionBarUpArrow(viewState == 2);

    // Manage menu items (if onCreateOptionsMenu has already been called)
    Menu menu = getOptionsMenu();
    if (menu != null) {
      // If no magazines are available yet, don't display the menu items
      if (magazinesHomeWidget.getAppList() != null
          && magazinesHomeWidget.getAppList().getEntries().size() == 0
          && !magazinesHomeWidget.getAppList().hasHiddenEntries()) {
        menu.findItem(R.id.menu_switch_view).setVisible(false);
        menu.findItem(R.id.menu_show_archived).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        allowSearch = false;
      } else {
        MenuItem item = menu.findItem(R.id.menu_switch_view);
        item.setVisible(true);
        // The label names the view the item switches to: from the title or issue list it offers
        // recent issues, from the carousel it offers by-title.
        item.setTitle(
            (viewState == 1 || viewState == 2)
            ? R.string.magazines_home_view_recent : R.string.magazines_home_view_by_title);

        item = menu.findItem(R.id.menu_show_archived);
        item.setVisible(true);
        // The label offers the opposite of the current show-archived preference.
        item.setTitle(prefs.getShowArchivedMagazines()
            ? R.string.magazines_menu_hide_archived : R.string.magazines_menu_show_archived);

        menu.findItem(R.id.menu_search).setVisible(true);
        menu.findItem(R.id.menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        allowSearch = true;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Menu item in ActionBar selected
    if (item.getItemId() == android.R.id.home) {
      // Home (go up to app list)
      if (magazinesHomeWidget.getViewState() == 2) {
        navigator.showMagazinesHomeTitles(this);
      }
    } else if (item.getItemId() == R.id.menu_switch_view) {
      // Switch view
      int viewState = magazinesHomeWidget.getViewState();
      if (viewState == 1 || viewState == 2) {
        navigator.showMagazinesHomeCarousel(this, null, false); // switch to the carousel
        // Storing the choice makes showAccordingToPrefs reopen the same view on the next launch
        // without intent extras.
        prefs.setMagazinesHomeShowRecent(true);
      } else {
        // In carousel
        navigator.showMagazinesHomeTitles(this);
        prefs.setMagazinesHomeShowRecent(false);
      }
      updateActionBar();

    } else if (item.getItemId() == R.id.menu_shop) {
      // Store
      navigator.showMagazinesMarket(this);

    } else if (item.getItemId() == R.id.menu_manage_subscriptions) {
      // Subscriptions
      navigator.showManageMagazineSubscriptions(this);

    } else if (item.getItemId() == R.id.menu_show_archived) {
      // Show archives
      prefs.setShowArchivedMagazines(!prefs.getShowArchivedMagazines());
      updateActionBar();
      magazinesHomeWidget.update();

    } else if (item.getItemId() == R.id.menu_sync) {
      // Offline, only a toast is shown and no sync is requested.
      if (!connectivityManager.isConnected()) {
        Toast.makeText(this, R.string.cant_refresh_offline, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.refreshing, Toast.LENGTH_LONG).show();
        syncUtil.requestFullSync(true, makeDefaultResultReceiver());
      }
    } else {
      // Unknown items go to the base class; every handled item falls through to return true.
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onSearchRequested() {
    // When search items are hidden this returns false; otherwise the base class handles the
    // request and its result is replaced by true.
    if (allowSearch) {
      super.onSearchRequested();
      return true;
    } else {
      return false;
    }
  }

  /**
   * For list rows the adapter's info is swapped for the info held by a MagazinesHomeTitleWidget
   * row; info of any other type yields null, which sends callers to the base class.
   */
  private MagazinesContextMenuInfo getMagazinesContextMenuInfo(
      ContextMenu.ContextMenuInfo menuInfo) {
    if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
      View targetView = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
      if (targetView instanceof MagazinesHomeTitleWidget) {
        menuInfo = ((MagazinesHomeTitleWidget) targetView).getContextMenuInfo();
      }
    }
    return (menuInfo instanceof MagazinesContextMenuInfo) ? ((MagazinesContextMenuInfo) menuInfo)
        : null;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    android.view.MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.magazines_home_context_menu, menu);

    MagazinesContextMenuInfo contextMenuInfo = getMagazinesContextMenuInfo(menuInfo);
    if (contextMenuInfo != null) {
      // Without magazine info the inflated menu keeps its defaults: archive unchecked and no
      // header.
      boolean archived =
          contextMenuInfo.entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED;
      menu.findItem(R.id.menu_archive).setChecked(archived);
      menu.setHeaderTitle(contextMenuInfo.entry.familyName);
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    MagazinesContextMenuInfo contextMenuInfo = getMagazinesContextMenuInfo(item.getMenuInfo());
    if (contextMenuInfo == null) {
      return super.onContextItemSelected(item);
    }

    if (item.getItemId() == R.id.menu_archive) {
      boolean wasArchived =
          contextMenuInfo.entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED;
      // Toggles: ARCHIVED becomes DONT_DOWNLOAD and any other mode becomes ARCHIVED;
      // setArchiveModeAndTriggerSync then picks its path from shouldDownload() of the new mode.
      setArchiveModeAndTriggerSync(this, contextMenuInfo.entry.id, wasArchived
          ? DatabaseConstants.ArchiveMode.DONT_DOWNLOAD : DatabaseConstants.ArchiveMode.ARCHIVED);
    } else if (item.getItemId() == R.id.menu_delete) {
      // Removal waits for the confirmation dialog; cancel leaves the issue untouched.
      removeIssueAfterDialog(contextMenuInfo.entry.id, contextMenuInfo.entry.familyName,
          contextMenuInfo.entry.name);

    } else {
      return super.onContextItemSelected(item);
    }

    return true;
  }

  public static void onEntryClick(Context context, MagazinesHomeAppList.Entry entry) {
    // A tap on an entry whose mode does not download switches it to DOWNLOAD, gated by the network
    // check, instead of opening it; only downloading entries open.
    if (!entry.archiveMode.shouldDownload()) {
      setArchiveModeAndTriggerSync(context, entry.id, DatabaseConstants.ArchiveMode.DOWNLOAD);
    } else {
      navigateToApp(context, entry.id, false);
    }
  }

  public static void onEntrySyncStatusClick(Context context, MagazinesHomeAppList.Entry entry) {
    // PINNED becomes DONT_DOWNLOAD; every other mode becomes PINNED.
    setArchiveModeAndTriggerSync(context, entry.id,
        (entry.archiveMode == DatabaseConstants.ArchiveMode.PINNED)
            ? DatabaseConstants.ArchiveMode.DONT_DOWNLOAD : DatabaseConstants.ArchiveMode.PINNED);
  }

  public static void setArchiveModeAndTriggerSync(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode newArchiveMode) {
    // Modes that do not download need no network: the mode is written in the background, then a
    // cleanup sync is requested and content change is announced. Downloading modes go through the
    // same dual path as navigateToApp, and a false callback does nothing.
    if (!newArchiveMode.shouldDownload()) {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          SubscriptionUtil.setArchiveMode(context, appId, newArchiveMode, false);
          SyncUtil syncUtil = DotsDepend.getInstance(SyncUtil.class);
          syncUtil.requestCleanupSync();
          MagazinesUserContentService.notifyContentChanged(context);
        }
      }.execute();
    } else {
      if (checkNetworkConnectivityForApp(context, appId, new ErrorHandledCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean isOk) {
          if (isOk) {
            unarchiveAndTriggerSyncInternal(context, appId, newArchiveMode);
          }
        }
      })) {
        unarchiveAndTriggerSyncInternal(context, appId, newArchiveMode);
      }
    }
  }

  private static void unarchiveAndTriggerSyncInternal(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode newArchiveMode) {
    // The receiver is made on the calling thread before queuing, and the cast requires a
    // DotsActivity. In the task the mode is written before the sync request time is stamped and
    // the full sync is requested.
    final ResultReceiver back = ((DotsActivity) context).makeDefaultResultReceiver();
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        SubscriptionUtil.setArchiveMode(context, appId, newArchiveMode, false);
        SyncManager.getInstance(context).updateAppSyncState(
            new SyncManager.AppSyncStateUpdate(appId)
                .setSyncRequestClientTime(System.currentTimeMillis()));
        SyncUtil syncUtil = DotsDepend.getInstance(SyncUtil.class);
        syncUtil.requestFullSync(true, back);
      }
    }.execute();
  }

  private void removeIssueAfterDialog(final String appId, String sectionName, String issueName) {
    // Message layout: family name, issue name, a blank line, then the prompt text.
    String message =
        sectionName + "\n" + issueName + "\n\n" + getResources().getString(
            R.string.magazines_home_delete_prompt);

    // Ask the user if they want to delete the magazine.
    new AlertDialog.Builder(this)
        .setCancelable(true)
        .setTitle(R.string.magazines_home_delete_prompt_title)
        .setIcon(R.drawable.ic_dialog_alert)
        .setMessage(message)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // Only the positive button removes; the negative button has no listener and just
            // closes the dialog.
            removeIssueFromLibraryAndTriggerSync(appId);
          }
        }).create().show();
  }

  private void removeIssueFromLibraryAndTriggerSync(final String appId) {
    DotsClient dotsClient = DotsDepend.getInstance(DotsClient.class);
    // The server removal runs first; a library sync is requested from the success callback, so
    // local state follows the server only after the call returns.
    dotsClient.asyncRemoveIssueFromLibrary(appId, null,
        new DotsCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean ok) {
            SyncUtil syncUtil = DotsDepend.getInstance(SyncUtil.class);
            syncUtil.requestLibrarySync(null);
          }

          @Override
          public void onException(Throwable e) {
            // The failure toast is posted as a Runnable through asyncHelper rather than shown
            // directly from the callback.
            asyncHelper.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(MagazinesHomeActivity.this,
                    R.string.magazines_home_delete_offline, Toast.LENGTH_LONG).show();
              }
            });
          }
        });
  }

  /**
   * Context menu info for a magazines entry.
   */
  public static class MagazinesContextMenuInfo implements ContextMenu.ContextMenuInfo {
    /**
     * The row's entry, read by the context menu handlers for id, name, familyName and archiveMode.
     */
    public final MagazinesHomeAppList.Entry entry;

    public MagazinesContextMenuInfo(MagazinesHomeAppList.Entry entry) {
      this.entry = entry;
    }
  }

  /**
   * Returns true only when download is possible and either permitted on this network or allowed
   * metered for this app; the callback is then not called. Offline it shows a toast, calls back
   * false at once and returns false. Under the metered restriction it returns false and the dialog
   * later decides.
   */
  private static boolean checkNetworkConnectivityForApp(final Context context, final String appId,
      final ErrorHandledCallback<Boolean> callback) {
    final DotsConnectivityManager connectivityManager =
        DotsDepend.getInstance(DotsConnectivityManager.class);
    final SyncManager syncManager = SyncManager.getInstance(context);
    SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    if (!connectivityManager.isContentDownloadPossible()) {
      // Offline, stuff not on device.
      Toast.makeText(context, R.string.edition_not_available_offline,
          Toast.LENGTH_SHORT).show();
      callback.onSuccess(false);
      return false;
    } else if (!(connectivityManager.isContentDownloadPermitted())
        && !appSyncState.allowMeteredDownload) {
      // Picks the message by progress: 0 permille gives the start message, 350 gives the resume
      // message.
      final boolean hasStartedDownload = (appSyncState.progressPermille > 0);
      new AlertDialog.Builder(context)
          .setMessage(hasStartedDownload
              ? R.string.unmetered_network_restriction_resume_message
              : R.string.unmetered_network_restriction_start_message)
          .setNegativeButton(R.string.never_wait, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          LocalPreferences localPreferences =
              DotsDepend.getInstance(LocalPreferences.class);
          // Changes the global download mode, so later checks for any app pass this branch; the
          // per-app button below changes only this app's sync state.
          localPreferences.setContentDownloadMode(
              LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS);
          callback.onSuccess(true);
        }
      })
          .setNeutralButton(R.string.dont_wait, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          syncManager.updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
            .setAllowMeteredDownload(true));
          callback.onSuccess(true);
        }
      })
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // Cancelling, rather than dismissing, fires the cancel listener, so OK reports false
          // just like backing out of the dialog.
          dialog.cancel();
        }
      })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          callback.onSuccess(false);
        }
      }).create().show();
      return false;
    }
    return true;
  }

}
