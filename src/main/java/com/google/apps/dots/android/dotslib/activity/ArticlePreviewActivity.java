/*
 * Shows a preview of one post: onCreate reads the post and app ids from the intent, places an
 * ArticlePreviewWidget in the root view, and then receives the widget's callbacks for page
 * changes, finished subscriptions and video hand-off. The options menu offers either adding or
 * opening the post's edition, depending on whether the post's app family is in a cached
 * subscription list. That list is read again when a subscription completes.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOut;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Displays a preview of a single post using an HTML-only article widget.
 */
public class ArticlePreviewActivity extends DotsActivity
    implements ArticlePreviewWidget.EventHandler {
  private String postId;
  private ArticlePreviewWidget previewWidget;
  private ChromeBarLightsOut chromeBarLightsOut;
  /**
   * Snapshot read in onCreate and again in subscriptionCompleted; onPrepareOptionsMenu only reads
   * this copy, so the menu reflects subscriptions as of the last read.
   */
  private List<String> subscribedAppFamilies;
  /**
   * Set from an optional intent extra; when true, the back key also sends the whole task to the
   * background.
   */
  private boolean moveTaskToBack;

  @Override
  protected int getActionBarDisplayOptions() {
    // Logo + home + "up" + title
    return 15;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.article_preview_activity);
    postId = DotsDepend.getRequiredStringExtra(this, "postId");
    // appId is not declared in this class, so this assigns a superclass field.
    appId = DotsDepend.getRequiredStringExtra(this, "appId");
    moveTaskToBack = DotsDepend.getOptionalBooleanExtra(this, "moveTaskToBack");
    FrameLayout rootView = (FrameLayout) findViewById(R.id.rootView);
    chromeBarLightsOut = (ChromeBarLightsOut) findViewById(R.id.chrome_bar_lights_out);
    // The page count is treated as provisional until the widget reports a final count through
    // updatePageNumber.
    chromeBarLightsOut.setPageCountIsFinal(false);
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    previewWidget = new ArticlePreviewWidget(this, this, postId, appId);
    // Index 0 places the preview beneath any children already in rootView.
    rootView.addView(previewWidget, 0);
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  /**
   * No-op, so requests to hide the chrome bar do nothing in this activity.
   */
  @Override
  public void hideChromeBar() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.breaking_stories_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    String appFamilyId = ObjectId.tryFindIdOfType(postId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
    // Add and open edition are never shown together: exactly one of them is made visible below,
    // chosen by whether this app family is in the snapshot.
    boolean hasSubscription = subscribedAppFamilies.contains(appFamilyId);

    menu.findItem(R.id.menu_launch_browser).setVisible(false);
    menu.findItem(R.id.menu_share).setVisible(false);
    menu.findItem(R.id.menu_add_edition).setVisible(!hasSubscription);
    menu.findItem(R.id.menu_open_edition).setVisible(hasSubscription);

    // In magazines builds both edition items are hidden whatever the subscription state.
    if (DotsDepend.isMagazines()) {
      menu.findItem(R.id.menu_add_edition).setVisible(false);
      menu.findItem(R.id.menu_open_edition).setVisible(false);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean ret = true;
    if (item.getItemId() == android.R.id.home) {
      // Calls the superclass directly, so unlike the back key the up button never moves the task
      // to the back.
      super.onBackPressed();
    } else if (item.getItemId() == R.id.menu_add_edition) {
      previewWidget.subscribeToEdition(this, syncUtil);
    } else if (item.getItemId() == R.id.menu_open_edition) {
      navigator.showPost(this, postId);
    } else {
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after the superclass has handled back.
    if (moveTaskToBack) {
      moveTaskToBack(true);
    }
  }

  // EventHandler impl
  @Override
  public void updatePageNumber(final String postId, final int pageNum, final int pageCount,
      boolean isPageCountFinal) {
    chromeBarLightsOut.setPageCountIsFinal(isPageCountFinal);
    chromeBarLightsOut.setPageCount(pageCount);
    chromeBarLightsOut.setPageNumber(pageNum);
  }

  @Override
  public void subscriptionCompleted() {
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    // Re-reading first means the rebuilt menu swaps add edition for open edition once the new
    // family is listed.
    invalidateOptionsMenu();
  }

  @Override
  public void videoShown() {
    // The widget has already handed the post to the navigator as a video, so the preview screen
    // closes.
    finish();
  }
}
