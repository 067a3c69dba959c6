/*
 * Shows a swipeable pager of posts for one live-content category, identified by appId. Each page
 * is either an ArticlePreviewWidget for a regular post or a WebView page for a live-content link.
 * The inner pager adapter mirrors a BasePostSummaryAdapter through a DataSetObserver, rebuilding
 * its page list on every change, and on the first non-empty load it jumps to the starting post.
 * Page changes and page-number callbacks from preview widgets keep the chrome bar's page counter
 * and the options menu (add, open, browser, share) in step with the current post. appId and the
 * current post id are saved so that recreation returns to the same post.
 */
package com.google.apps.dots.android.currents.activity;

import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.support.v4.view.DotsPagerAdapter;
import android.support.v4.view.DotsViewPager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewWidget;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.ChromeBarBase;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOut;
import com.google.apps.dots.android.dotslib.widget.DotsBrowserWebView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * Custom activity to show recommended and fresh news articles for a particular category.
 */
public class BreakingStoryEditionActivity extends DotsActivity
    implements ArticlePreviewWidget.EventHandler {
  /**
   * These keys are read from either the launching intent's extras or the saved instance state,
   * whichever extractFromBundle is given.
   */
  public static final String APP_ID = "appId";
  public static final String POST_ID = "postId";

  /**
   * Guards onWindowFocusChanged so the action bar icon is set only on the first focus gain.
   */
  private boolean iconSetup = false;
  private ChromeBarLightsOut chromeBarLightsOut;
  private DotsViewPager pager;
  private TrendingEditionPagerAdapter adapter;
  private LiveContentUtil liveContentUtil;
  private String startingPostId;
  /**
   * Used to decide between the add and open menu items. It is refreshed in subscriptionCompleted
   * so the menu reflects a new subscription.
   */
  private List<String> subscribedAppFamilies;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state wins over the intent, so after recreation the pager returns to the post last
    // shown rather than the post that launched the screen.
    if (savedInstanceState != null) {
      extractFromBundle(savedInstanceState);
    } else {
      extractFromBundle(getIntent().getExtras());
    }
    View editionView = getLayoutInflater().inflate(R.layout.breaking_edition, null);
    setContentView(editionView);
    // Must be assigned before the pager adapter is built, because the adapter's field initializer
    // reads liveContentUtil and appId.
    liveContentUtil = CurrentsDepend.liveContentUtil();

    chromeBarLightsOut = (ChromeBarLightsOut) findViewById(R.id.chrome_bar_lights_out);
    chromeBarLightsOut.addRightIcon(ChromeBarBase.Icon.NEXT, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Moves one page forward. ViewPager clamps the index, so pressing it on the last page
        // leaves the pager where it is.
        skipToNextPost();
      }
    });

    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    pager = (DotsViewPager) editionView.findViewById(R.id.pager);
    adapter = new TrendingEditionPagerAdapter();
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Menu visibility and the page counter both depend on which post is current, so both are
        // refreshed on every page change.
        invalidateOptionsMenu();
        updateChomeBar(position);
      }
    });
  }

  @Override
  public void onDestroy() {
    adapter.close();
    super.onDestroy();
  }

  private void skipToNextPost() {
    pager.setCurrentItem(pager.getCurrentItem() + 1);
  }

  /**
   * Works out what the chrome bar shows for a page. With no summary loaded, the page count is
   * marked not final. A live-content link is a single page, shown as page 0 of 1. A regular post
   * copies its preview widget's counts. If that widget is not instantiated yet, the bar is left
   * unchanged.
   */
  private void updateChomeBar(int position) {
    DotsShared.PostSummary postSummary = adapter.getPostSummary(position);
    if (postSummary == null) {
      chromeBarLightsOut.setPageCountIsFinal(false);
    } else {
      boolean isFakePost = LiveContentUtil.isLiveContentLink(postSummary);
      if (isFakePost) {
        chromeBarLightsOut.setPageCountIsFinal(true);
        chromeBarLightsOut.setPageCount(1);
        chromeBarLightsOut.setPageNumber(0);
      } else {
        View view = adapter.getView(position);
        if (view != null && view instanceof ArticlePreviewWidget) {
          ArticlePreviewWidget previewWidget = (ArticlePreviewWidget) view;
          chromeBarLightsOut.setPageCountIsFinal(true);
          chromeBarLightsOut.setPageCount(previewWidget.getPageCount());
          chromeBarLightsOut.setPageNumber(previewWidget.getPageNumber());
        }
      }
    }
  }

  @Override
  public void updatePageNumber(String postId, int pageNum, int pageCount, boolean isPageCountFinal) {
    DotsShared.PostSummary currentPostSummary = getCurrentPostSummary();
    // The pager keeps neighbouring pages alive, so updates from widgets whose post is not current
    // are ignored.
    if (currentPostSummary != null && currentPostSummary.getPostId().equals(postId)) {
      chromeBarLightsOut.setPageCountIsFinal(isPageCountFinal);
      chromeBarLightsOut.setPageCount(pageCount);
      chromeBarLightsOut.setPageNumber(pageNum);
    }
  }

  @Override
  public void subscriptionCompleted() {
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    invalidateOptionsMenu();
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    DotsCategory category = liveContentUtil.getCategoryFromAppId(appId);
    String categoryTitle = getString(category.titleResource);
    ActionBar supportActionBar = getSupportActionBar();
    // Every category except RECOMMENDED has its title wrapped in the breaking-stories format
    // string.
    if (category != DotsCategory.RECOMMENDED) {
      categoryTitle = getString(R.string.breaking_stories_with_category, categoryTitle);
    }

    supportActionBar.setTitle(categoryTitle);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus && !iconSetup) {
      setActionBarIcon(IconId.BREAKING_STORY_ICON);
      iconSetup = true;
    }
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  @Override
  public void hideChromeBar() {

  }

  @Override
  public void videoShown() {
  }

  private void loadInitialPosition() {
    // Called once, after the first non-empty data load. If the starting post is missing or absent
    // from the pages, the pager stays on position 0.
    if (!Strings.isNullOrEmpty(startingPostId)) {
      int position = adapter.findPostPosition(startingPostId);
      if (position != -1) {
        // Jumps without a smooth scroll so the user never sees the pager slide past earlier posts.
        pager.setCurrentItem(position, false);
      }
    }
    invalidateOptionsMenu();
  }

  private void extractFromBundle(Bundle bundle) {
    appId = bundle.getString(APP_ID);
    startingPostId = bundle.getString(POST_ID);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(APP_ID, appId);
    // Before any pages have loaded there is no current summary, so the starting post id is kept to
    // avoid losing it.
    DotsShared.PostSummary summary = getCurrentPostSummary();
    if (summary != null) {
      outState.putString(POST_ID, summary.getPostId());
    } else {
      outState.putString(POST_ID, startingPostId);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.breaking_stories_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    DotsShared.PostSummary currentPostSummary = getCurrentPostSummary();
    // If no post is loaded, the items keep their inflated visibility. A live-content link shows
    // only the browser item. A regular post shows add when its app family is unsubscribed, and
    // open when it is subscribed.
    if (currentPostSummary != null) {
      boolean isFakePost = LiveContentUtil.isLiveContentLink(currentPostSummary);
      boolean isSubscribed = !isFakePost
          &&  subscribedAppFamilies.contains(getCurrentAppFamilyId());

      menu.findItem(R.id.menu_launch_browser).setVisible(isFakePost);
      menu.findItem(R.id.menu_add_edition).setVisible(!isFakePost && !isSubscribed);
      menu.findItem(R.id.menu_open_edition).setVisible(isSubscribed);

      ActionBarSherlockShareCompat.configureMenuItem(menu.findItem(R.id.menu_share),
          getShareIntentBuilder(currentPostSummary), this);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item.getItemId() == android.R.id.home) {
      // Receives the back press from the action bar, then simulate the physical "back" press.
      onBackPressed();
    } else if (item.getItemId() == R.id.menu_add_edition) {
      // The add item is visible only for non-live-link posts, and those pages are
      // ArticlePreviewWidget instances, so the cast matches that case.
      ArticlePreviewWidget previewWidget =
          (ArticlePreviewWidget) adapter.getView(pager.getCurrentItem());
      previewWidget.subscribeToEdition(this, syncUtil);
    } else if (item.getItemId() == R.id.menu_open_edition) {
      navigator.showPost(this, getCurrentPostSummary());
    } else if (item.getItemId() == R.id.menu_launch_browser) {
      String url = getCurrentPostSummary().getShareUrl();
      // Any failure to launch an external browser is reported to the user as an alert instead of
      // propagating.
      try {
        navigator.showUrlExternal(this, url);
      } catch (Exception e) {
        alert(R.string.launch_in_browser_error);
      }
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  private String getCurrentAppFamilyId() {
    String postId = getCurrentPostSummary().getPostId();
    // The app family id is extracted from the post's composite object id and then compared with
    // the subscribed families.
    return ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
  }

  private DotsShared.PostSummary getCurrentPostSummary() {
    return adapter.getPostSummary(pager.getCurrentItem());
  }

  private ShareCompat.IntentBuilder getShareIntentBuilder(DotsShared.PostSummary post) {
    ShareParams shareParams = ShareParams.forPost(this)
        .setShortUrl(post.getShareUrl())
        .setLongUrl(post.getShareUrl())
        .setPostTitle(post.getTitle())
        .setSnippet(post.getAbstract());
    ShareMessage message = ShareMessage.forParams(this, shareParams);
    ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(this)
        .setType("text/plain")
        .setText(message.getShort())
        .setHtmlText(message.getHtml())
        .setSubject(message.getSubject());
    return b;
  }

  /**
   * Key object handed to the pager for each page. It does not override equals, so list lookups and
   * map keys use identity, and each data change produces new, distinct keys.
   */
  private static class Page {
    final int position;
    final DotsShared.PostSummary postSummary;
    public Page(int position, DotsShared.PostSummary postSummary) {
      this.position = position;
      this.postSummary = postSummary;
    }
  }

  private class TrendingEditionPagerAdapter extends DotsPagerAdapter {
    /**
     * Ensures the jump to the starting post happens only on the first load that has posts, not on
     * later refreshes.
     */
    private boolean initialLoad = true;
    private List<Page> pages = Lists.newArrayList();
    /**
     * Tracks the view created for each live page key, so the activity can reach a page's view and
     * destroyItem and close can release WebViews.
     */
    private final Map<Page, View> viewMap = Maps.newHashMap();
    private final BasePostSummaryAdapter summaryAdapter =
        BreakingStoryEditionActivity.this.liveContentUtil.getPostSummaryAdapter(appId, false);
    private final LayoutInflater layoutInflater;

    public TrendingEditionPagerAdapter() {
      summaryAdapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          // The whole list is rebuilt with new Page objects, so every old key stops matching in
          // getItemPosition, and the pager recreates its pages after notifyDataSetChanged.
          pages.clear();
          for (int i = 0; i < summaryAdapter.getCount(); i++) {
            pages.add(new Page(i, summaryAdapter.getPostSummary(i)));
          }
          notifyDataSetChanged();
          // For example, if the first notification has zero posts and a later one has 10, the
          // initial jump happens on the later one.
          if (initialLoad && summaryAdapter.getCount() > 0) {
            initialLoad = false;
            loadInitialPosition();
          }
        }

        @Override
        public void onInvalidated() {
          // Invalidation is treated like a change, so the pages are rebuilt from whatever the
          // summary adapter now reports.
          onChanged();
        }

      });

      layoutInflater = getLayoutInflater();
    }

    @Override
    public IconId getPageIconId(int position) {
      return null;
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    private boolean invalidPosition(int position) {
      return position < 0 || position >= pages.size();
    }

    public DotsShared.PostSummary getPostSummary(int position) {
      return invalidPosition(position) ? null : pages.get(position).postSummary;
    }

    public View getView(int position) {
      return invalidPosition(position) ? null : viewMap.get(pages.get(position));
    }

    /**
     * Linear scan by post id. Returns -1 when the post is not present, which loadInitialPosition
     * treats as no jump.
     */
    public int findPostPosition(String postId) {
      for (int i = 0; i < getCount(); i++) {
        if (pages.get(i).postSummary.getPostId().equals(postId)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Returns POSITION_NONE for a key no longer in the list, POSITION_UNCHANGED when it is still
     * at the index it was created for, or its new index otherwise. Because keys are compared by
     * identity, a key from before a rebuild always yields POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
      Page page = (Page) object;
      int location = pages.indexOf(page);
      if (location == -1) {
        location = POSITION_NONE;
      } else if (page.position == location) {
        location = POSITION_UNCHANGED;
      }
      return location;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Views are matched to keys by post id: a preview widget reports its own id, and live-link
      // views carry it in the tag set by getLiveContentLinkView.
      Page page = (Page) object;
      String pagePostId = page.postSummary.getPostId();
      String viewPostId;
      if (view instanceof ArticlePreviewWidget) {
        viewPostId = ((ArticlePreviewWidget) view).getPostId();
      } else {
        viewPostId = (String) view.getTag();
      }
      return pagePostId.equals(viewPostId);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // An out-of-range position yields a null key and adds no view.
      if (invalidPosition(position)) {
        return null;
      } else {
        Page page = pages.get(position);
        DotsShared.PostSummary summary = page.postSummary;
        View view;
        if (LiveContentUtil.isLiveContentLink(summary)) {
          view = getLiveContentLinkView(summary);
        } else {
          view = getPostPreviewView(summary);
        }

        container.addView(view);
        // The page key, not the view, is returned to the pager, and this map links the two for
        // getView and destroyItem.
        viewMap.put(page, view);
        return page;
      }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      Page page = (Page) object;
      View view = viewMap.remove(page);
      container.removeView(view);
      // Only live-link views contain a DotsBrowserWebView, so preview pages skip the destroy step.
      DotsBrowserWebView webView = (DotsBrowserWebView) view.findViewById(R.id.dotsBrowserWebView);
      if (webView != null) {
        webView.destroy();
      }
    }

    /**
     * Called from onDestroy to release the WebViews of pages the pager has not destroyed itself.
     */
    public void close() {
      for (View view: viewMap.values()) {
        DotsBrowserWebView webView = (DotsBrowserWebView) view.findViewById(R.id.dotsBrowserWebView);
        if (webView != null) {
          webView.destroy();
        }
      }
    }

    private View getLiveContentLinkView(DotsShared.PostSummary postSummary) {
      View view = layoutInflater.inflate(R.layout.live_content_link_view, null);
      // The tag carries the post id for isViewFromObject, since this view has no id accessor of
      // its own.
      view.setTag(postSummary.getPostId());

      // Add a drop shadow.
      ImageView shadow = (ImageView) view.findViewById(R.id.shadow);
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new
          int[] {0xFFFFFFFF, 0xFF888888 });
      gd.setShape(GradientDrawable.RECTANGLE);
      gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      shadow.setBackgroundDrawable(gd);

      // Load content in WebView.
      DotsBrowserWebView webView = (DotsBrowserWebView) view.findViewById(R.id.dotsBrowserWebView);
      webView.setUrl(postSummary.getShareUrl());
      if (postSummary.hasFavicon()) {
        // The favicon is shown as the loading background while the page URL loads, when the
        // summary has one.
        webView.setLoadingBackground(postSummary.getFavicon());
      }

      // Reuse PostSummaryView for binding on the title bar of the page.
      PostSummaryView.newBuilder().build(view.findViewById(R.id.post_item)).bindPostSummaryToView
          (postSummary);
      return view;
    }

    private View getPostPreviewView(DotsShared.PostSummary postSummary) {
      // The activity is passed as both context and event handler, so the widget's page-number
      // callbacks reach updatePageNumber.
      return new ArticlePreviewWidget(BreakingStoryEditionActivity.this, BreakingStoryEditionActivity.this,
          postSummary.getPostId(), postSummary.getAppId());
    }

  }

}
