/*
 * Serves the long-press menu for one edition. showContextMenuForApp inflates the menu, sets a
 * header title, hides the section and read-state items for breaking-story apps and attaches one
 * listener, holding the app summary, to every item. onMenuItemClick dispatches on the item id to
 * the preferred-sections dialog, the mark-all-read or mark-all-unread calls, or the unsubscribe
 * dialog.
 */
package com.google.apps.dots.android.currents.home;

import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.util.CurrentsSubscriptionUtil;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.protos.dots.DotsShared;

/**
 * Edition menu click listener. To be associated with the menu shown on long press.
 */
public class EditionMenuClickListener implements MenuItem.OnMenuItemClickListener {

  private final DotsActivity activity;
  /**
   * Replaceable through setAppSummary; while it is null, every click goes unhandled.
   */
  private DotsShared.ApplicationSummary appSummary;

  public EditionMenuClickListener(DotsActivity activity, DotsShared.ApplicationSummary appSummary) {
    this.activity = activity;
    this.appSummary = appSummary;
  }

  public void setAppSummary(DotsShared.ApplicationSummary appSummary) {
    this.appSummary = appSummary;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // Stays false for a null summary or an unknown item id, so Android goes on with its normal
    // handling of that item.
    boolean handled = false;
    if (appSummary != null) {
      if (menuItem.getItemId() == R.id.menu_edit_preferred_sections) {
        PreferredSectionsDialog dialog = PreferredSectionsDialog.newInstance(appSummary.getAppId(),
            appSummary.getTitle());
        dialog.show(activity.getSupportFragmentManager(), "preferred_sections_dialog");
        handled = true;
      } else if (menuItem.getItemId() == R.id.menu_mark_all_read) {
        DotsDepend.postReadStateSyncableContent()
            .markAllPostsAsRead(activity, appSummary.getAppId(), true);
        handled = true;
      } else if (menuItem.getItemId() == R.id.menu_mark_all_unread) {
        DotsDepend.postReadStateSyncableContent()
            .markAllPostsAsUnread(activity, appSummary.getAppId(), true);
        handled = true;
      } else if (menuItem.getItemId() == R.id.menu_unsubscribe) {
        CurrentsSubscriptionUtil.showUnsubscribeDialog(activity, appSummary);
        handled = true;
      }
    }
    return handled;
  }

  public static void showContextMenuForApp(DotsActivity activity,
      DotsShared.ApplicationSummary appSummary, ContextMenu menu) {
    MenuInflater inflater = new MenuInflater(activity);
    inflater.inflate(R.menu.currents_home_edition_menu, menu);
    boolean isBreakingStory = LiveContentUtil.isBreakingStory(appSummary.getAppId());
    String title;
    // A breaking-story title wraps the title of the category found from the app id in a formatted
    // string; other apps show their own title.
    if (isBreakingStory) {
      int titleResource =
          DotsDepend.liveContentUtil().getCategoryFromAppId(appSummary.getAppId()).titleResource;
      title = activity.getResources().getString(R.string.breaking_stories_with_category,
          activity.getResources().getString(titleResource));
    } else {
      title = appSummary.getTitle();
    }
    menu.setHeaderTitle(title);
    // Breaking stories keep only the unsubscribe item visible among the four items this listener
    // handles.
    if (isBreakingStory) {
      menu.findItem(R.id.menu_edit_preferred_sections).setVisible(false);
      menu.findItem(R.id.menu_mark_all_read).setVisible(false);
      menu.findItem(R.id.menu_mark_all_unread).setVisible(false);
    }
    EditionMenuClickListener editionMenuClickListener =
        new EditionMenuClickListener(activity, appSummary);
    // A single listener instance serves every item, hidden ones included.
    for (int i = 0; i < menu.size(); ++i) {
      menu.getItem(i).setOnMenuItemClickListener(editionMenuClickListener);
    }
  }
}
