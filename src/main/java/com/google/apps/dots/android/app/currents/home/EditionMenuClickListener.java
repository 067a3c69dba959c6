/*
 * Handles clicks on an edition's context menu. showContextMenuForApp inflates the menu, hides
 * either the open item or the customize item, and attaches one shared listener to every item. That
 * listener acts on the stored summary and category. It opens the app family, loads the app design
 * to reach content management, shows the preferred-sections dialog, marks all posts read or
 * unread, or runs the unsubscribe dialog. No item does anything while the summary is null.
 */
package com.google.apps.dots.android.app.currents.home;

import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.protos.dots.DotsShared;

/**
 * Handles clicks on the items of an edition's context menu.
 */
public class EditionMenuClickListener implements MenuItem.OnMenuItemClickListener {
  private final DotsActivity activity;
  /**
   * Mutable so setAppSummary can point an existing listener at another edition; it is read on
   * every click.
   */
  private DotsShared.ApplicationSummary appSummary;
  /**
   * Category used to return to the home screen after unsubscribing.
   */
  private DotsCategory category;
  private final Navigator navigator;

  public EditionMenuClickListener(DotsActivity activity,
      DotsShared.ApplicationSummary appSummary, DotsCategory category) {
    this.activity = activity;
    this.appSummary = appSummary;
    this.category = category;
    navigator = DotsDepend.getInstance(Navigator.class);
  }

  public void setAppSummary(DotsShared.ApplicationSummary appSummary) {
    this.appSummary = appSummary;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // Stays false unless one of the branches below sets it.
    boolean ret = false;
    if (appSummary != null) {
      if (menuItem.getItemId() == R.id.menu_open_edition) {
        navigator.showAppFamily(activity, appSummary.getAppFamilyId());
        ret = true;
      } else if (menuItem.getItemId() == R.id.menu_customize) {
        // The design arrives through a callback: true is returned at once, before it loads, and a
        // null design leads nowhere.
        getAppDesign(new DotsSimpleCallback<DotsShared.ApplicationDesign>() {
          @Override
          public void onResult(DotsShared.ApplicationDesign appDesign) {
            if (appDesign != null) {
              // Content management opens for the category of the design's application, converted
              // to a DotsCategory, not for the stored category field.
              navigator.showManageContent(activity,
                  DotsCategory.getCategory(appDesign.getApplication().getCategory()));
            }
          }
        });
        ret = true;
      } else if (menuItem.getItemId() == R.id.menu_edit_preferred_sections) {
        PreferredSectionsDialog dialog = PreferredSectionsDialog.newInstance(
            appSummary.getAppId(), appSummary.getTitle());
        dialog.show(activity.getSupportFragmentManager(), "preferred_sections_dialog");
        ret = true;
      } else if (menuItem.getItemId() == R.id.menu_mark_all_read) {
        PostUtil.markAllPostsAsRead(activity, appSummary.getAppId(), true);
        ret = true;
      } else if (menuItem.getItemId() == R.id.menu_mark_all_unread) {
        PostUtil.markAllPostsAsUnread(activity, appSummary.getAppId(), true);
        ret = true;
      } else if (menuItem.getItemId() == R.id.menu_unsubscribe) {
        // After unsubscribing, go back to the category home without the
        // unsubscribed edition. Passing in null appId for that case.
        SubscriptionUtil.showUnsubscribeDialog(activity, appSummary, category,
            new Runnable() {
              @Override
              public void run() {
                CurrentsHomeState state =
                    new CurrentsHomeState(category, null, 0);
                navigator.showCurrentsHome(activity, state);
              }
            });
      }
    }
    return ret;
  }

  private void getAppDesign(DotsSimpleCallback<DotsShared.ApplicationDesign> appDesignCallback) {
    // Looks up the design by the summary's app id in the shared design cache, which reports back
    // through the callback.
    ApplicationDesignCache.getSingleton().get(appSummary.getAppId(), null,
        appDesignCallback);
  }

  /**
   * isOpenItemVisible picks which item stays: true hides customize, false hides open edition. The
   * summary must be non-null, because its title becomes the menu header.
   */
  public static void showContextMenuForApp(
      DotsActivity activity, DotsShared.ApplicationSummary appSummary,
      ContextMenu menu, boolean isOpenItemVisible, DotsCategory category) {
    MenuInflater inflater = new MenuInflater(activity);
    inflater.inflate(R.menu.currents_home_edition_menu, menu);
    menu.setHeaderTitle(appSummary.getTitle());
    if (isOpenItemVisible) {
      menu.findItem(R.id.menu_customize).setVisible(false);
    } else {
      menu.findItem(R.id.menu_open_edition).setVisible(false);
    }
    EditionMenuClickListener clickListener =
        new EditionMenuClickListener(activity, appSummary, category);

    // One listener instance serves every item in the inflated menu.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      item.setOnMenuItemClickListener(clickListener);
    }
  }
}
