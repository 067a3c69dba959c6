/*
 * Turns Currents navigation requests into intents for its own activities, overriding the generic
 * navigator's targets. Table-of-contents, section and home requests all go to
 * CurrentsHomeActivity, and the screen to show travels in a CurrentsHomeState under the "state"
 * extra. The other show methods build an intent with their extras and start it at once from the
 * given context. Desired section and post are handed to CurrentsHomeActivity through static calls,
 * not through an intent.
 */
package com.google.apps.dots.android.currents.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.apps.dots.android.currents.activity.AddEditionsOverviewActivity;
import com.google.apps.dots.android.currents.activity.BreakingStoryEditionActivity;
import com.google.apps.dots.android.currents.activity.ContentManagementActivity;
import com.google.apps.dots.android.currents.activity.CurrentsHelpActivity;
import com.google.apps.dots.android.currents.activity.CurrentsSettingsActivity;
import com.google.apps.dots.android.currents.activity.LibraryManagementActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeState;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ApplicationDesignCache;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.SubscriptionCache;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Navigator;

public class CurrentsNavigator extends Navigator {

  /**
   * All collaborators go to the base Navigator unchanged; connectivityManager and appContext used
   * below come from it.
   */
  public CurrentsNavigator(Context appContext, LocalPreferences pref, DotsStore contentStore,
      SyncUtil syncUtil, ApplicationDesignCache applicationDesignCache,
      SubscriptionCache subscriptionCache, UrlResolver urlResolver, DotsUris dotsUris,
      DotsConnectivityManager connectivityManager, PostReadStateSyncableContent readStateContent) {
    super(appContext, pref, contentStore, syncUtil, applicationDesignCache, subscriptionCache,
        urlResolver, dotsUris, connectivityManager, readStateContent);
  }

  @Override
  public Intent homeActivityIntent() {
    // These three factories build on appContext and only return the intent; starting it is left to
    // the caller.
    return new Intent(appContext, CurrentsHomeActivity.class);
  }

  @Override
  public Intent helpActivityIntent() {
    return new Intent(appContext, CurrentsHelpActivity.class);
  }

  @Override
  public Intent settingsActivityIntent() {
    return new Intent(appContext, CurrentsSettingsActivity.class);
  }

  /**
   * forceSync is not used; the intent only carries the edition id, with the other state fields
   * null or 0.
   */
  @Override
  public Intent getTocIntent(Context callingContext, String appId, boolean forceSync) {
    Intent intent = new Intent(callingContext, CurrentsHomeActivity.class);
    CurrentsHomeState desiredState = new CurrentsHomeState(null, appId, 0, null, 0, null);
    intent.putExtra("state", desiredState);
    return intent;
  }

  @Override
  protected Intent makeShowSectionIntent(Context callingContext, String appId, String sectionId) {
    Intent intent = new Intent(callingContext, CurrentsHomeActivity.class);
    CurrentsHomeState desiredState = new CurrentsHomeState(null, appId, 0, sectionId, 0, null);
    intent.putExtra("state", desiredState);
    return intent;
  }

  @Override
  public void showHome(Context callingContext) {
    // Delegates with sidebarOpen false, so no extra is added.
    showHome(callingContext, false);
  }

  public void showHome(Context callingContext, boolean sidebarOpen) {
    Intent intent = new Intent(callingContext, CurrentsHomeActivity.class);
    // The extra is only put when true, so a missing "sidebarOpen" extra means the sidebar stays
    // closed.
    if (sidebarOpen) {
      intent.putExtra("sidebarOpen", true);
    }
    callingContext.startActivity(intent);
  }

  public void showHome(Context callingContext, CurrentsHomeState optionalState) {
    Intent intent = new Intent(callingContext, CurrentsHomeActivity.class);
    // A null state starts the home screen with no "state" extra, which matches showHome(Context,
    // false).
    if (optionalState != null) {
      intent.putExtra("state", optionalState);
    }
    callingContext.startActivity(intent);
  }

  public void showManageContent(Context callingContext, DotsCategory optionalCategory) {
    Intent intent = new Intent(callingContext, ContentManagementActivity.class);
    // The category is passed as its toString() form under "Category", so optionalCategory must not
    // be null here.
    intent.putExtra("Category", optionalCategory.toString());
    callingContext.startActivity(intent);
  }

  public void showBreakingStoryEdition(DotsActivity activity, String appId, String postId) {
    // When offline, only a long toast is shown and no activity starts.
    if (!connectivityManager.isConnected()) {
      Toast.makeText(activity, activity.getString(R.string.need_online_for_breaking_stories),
          Toast.LENGTH_LONG).show();
    } else {
      Intent intent = new Intent(activity, BreakingStoryEditionActivity.class);
      intent.putExtra("appId", appId);
      intent.putExtra("postId", postId);
      activity.startActivity(intent);
    }
  }

  public void showAddEditionsOverview(Context context) {
    Intent intent = new Intent(context, AddEditionsOverviewActivity.class);
    context.startActivity(intent);
  }

  /** Help page for a specific article. */
  @Override
  public void showHelp(Activity context, String appId, String appName, String sectionOrEdition) {
    // Built from helpActivityIntent(), so it always targets CurrentsHelpActivity and adds the
    // edition and article or section names as extras.
    Intent helpIntent = helpActivityIntent();
    helpIntent.putExtra("appId", appId);
    helpIntent.putExtra("editionName", appName);
    helpIntent.putExtra("articleOrSectionName", sectionOrEdition);
    context.startActivity(helpIntent);
  }

  public void showLibraryManagement(Context context, DotsCategory optionalCategory) {
    Intent intent = new Intent(context, LibraryManagementActivity.class);
    // Unlike showManageContent, a null category is sent as an empty string under "categoryExtra".
    intent.putExtra(
        "categoryExtra",
        (optionalCategory == null) ? "" : optionalCategory.toString());
    context.startActivity(intent);
  }

  /** Note that this is for the next entry into CurrentsHomeActivity. */
  @Override
  public void setDesiredHomeSectionAndPost(String sectionId, String postId) {
    // No activity is started here; the values wait until CurrentsHomeActivity next opens.
    CurrentsHomeActivity.setDesiredSectionAndPost(sectionId, postId);
  }

  /** Note that this is for the next entry into CurrentsHomeActivity. */
  @Override
  public void setDesiredHomePost(String postId) {
    CurrentsHomeActivity.setDesiredPost(postId);
  }
}
