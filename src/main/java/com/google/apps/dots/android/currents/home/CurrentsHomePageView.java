/*
 * Shows one pager page as a ListView of post tiles fed by a PostTileAdapter, which wraps a summary
 * adapter chosen from the page's app id. updatePage closes any previous summary adapter, creates a
 * new one and starts its auto-query. configure then picks a list setup by app id and category, and
 * each setup binds the list and resets scroll listeners through configureListView. When tile data
 * arrives, and on setDesiredState, the view tries to scroll to a requested section or post, may
 * offer to make that section preferred, or may open a post for a hidden section. A scroll listener
 * tracks the current section, page and post, reports section changes, and fades the background
 * toward the color of the middle visible tile, while lifecycle hooks stop and restart querying and
 * cancel callbacks pending on asyncHelper.
 */
package com.google.apps.dots.android.currents.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.animation.ColorTransitionDrawable;
import com.google.apps.dots.android.currents.animation.ListViewRowAnimator;
import com.google.apps.dots.android.currents.widget.TabloidView;
import com.google.apps.dots.android.currents.widget.TileViewBase;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.LatestPostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.SavedPostEditionSummaryAdapter;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.dotslib.widget.MulticastOnScrollListener;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Locale;

/**
 * Subview of StoryPager which displays one page with a PostTileAdapter.
 */
public class CurrentsHomePageView extends
    CurrentsHomePageViewBase<CurrentsHomeStoryPagerAdapter.EditionPostPage> {

  /**
   * Length in milliseconds of the background crossfade that onScroll starts when the middle tile's
   * color differs from the current one.
   */
  private static final int BACKGROUND_COLOR_FADE_MS = 500;
  private final PostTileAdapter postTileAdapter;
  private final ListView listView;
  /**
   * Non-null only while the add-preferred-section dialog is open, so repeated calls to
   * gotoDesiredPositionIfNeeded during new data changes do not open a second dialog.
   */
  private AlertDialog showNewPreferredSection;
  /**
   * Holds runnables posted by the data observer and the scroll listener; configureListView,
   * onPause and onDetachedFromWindow call cancelAll to drop those still pending.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();
  private final LiveContentUtil liveContentUtil = CurrentsDepend.liveContentUtil();
  private final int defaultBackgroundColor = getResources().getColor(R.color.currents_home_background);
  /**
   * Filled lazily by getAppDesign and cleared in updateAdapter when the summary adapter is
   * replaced; while it is null, each data change also reports a section view.
   */
  private DotsShared.ApplicationDesign cachedAppDesign;

  private BasePostSummaryAdapter postAdapter;
  private CurrentsHomeStoryPagerAdapter.EditionPostPage page;
  /**
   * Target set by setDesiredState; it stays set until gotoDesiredPositionIfNeeded reaches it or
   * drops it, so a later data change can retry the scroll.
   */
  private String desiredSectionId;
  private String desiredPostId;
  /**
   * Position last reached by a desired-state jump or seen at the top of the list;
   * notifyOnSectionPageViewed reports these values.
   */
  private String currentSectionId;
  private String currentPostId;
  private int currentSectionPage;
  private View pickOfWeekBottomActionBar;
  /**
   * Color the background shows or is fading to; onScroll compares it with the next tile color to
   * decide whether a new fade is needed.
   */
  private int listviewBackgroundColor = defaultBackgroundColor;

  public CurrentsHomePageView(Context context) {
    this(context, null);
  }

  public CurrentsHomePageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CurrentsHomePageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setBackgroundColor(listviewBackgroundColor);
    postTileAdapter = new PostTileAdapter(context);
    // Nothing happens until the tile adapter has queried once; after that, each change defers the
    // desired-position retry through asyncHelper so cancelAll can drop it.
    postTileAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        if (postTileAdapter.hasQueriedOnce()) {
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              gotoDesiredPositionIfNeeded();
              if (cachedAppDesign == null) {
                notifyOnSectionPageViewed();
              }
            }
          });
        }
      }

      @Override
      public void onInvalidated() {
        // Invalidation is handled exactly like a content change.
        onChanged();
      }
    });
    AnimationUtil.setClipChildrenForSlideAnimation(this);
    // Inflated without a parent and then added as a child of this frame.
    listView = (ListView) LayoutInflater.from(getContext())
        .inflate(R.layout.currents_home_post_listview, null);
    addView(listView);
  }

  @Override
  public CurrentsHomeStoryPagerAdapter.EditionPostPage getPage() {
    return page;
  }

  @Override
  public void updatePage(CurrentsHomeStoryPagerAdapter.EditionPostPage page) {
    this.page = page;
    updateAdapter();
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign() {
    // A null result, when no summary adapter exists yet, is not remembered, so the next call tries
    // again.
    if (cachedAppDesign == null) {
      cachedAppDesign = postAdapter == null ? null :
          postAdapter.getAppDesign(0);
    }
    return cachedAppDesign;
  }

  @Override
  public String getCurrentSectionId() {
    return currentSectionId;
  }

  @Override
  public String getCurrentPostId() {
    return currentPostId;
  }

  @Override
  public void setDesiredState(CurrentsHomeState state) {
    this.desiredSectionId = state.sectionId;
    this.desiredPostId = state.postId;

    gotoDesiredPositionIfNeeded();
  }

  /**
   * Does nothing until a desired section is set and the tile adapter has queried once. A post id
   * takes precedence over the section id in the lookup. If a position is found, the list scrolls
   * (for a post, only when it is clipped), the target becomes current, and the request is cleared.
   * If not found, a real, non-pick-of-week edition whose section is not preferred gets the
   * add-section dialog. Otherwise, a hidden section that maps to a post opens that post. In every
   * other case the request stays set for the next data change.
   */
  private void gotoDesiredPositionIfNeeded() {
    if (desiredSectionId != null && postTileAdapter.hasQueriedOnce()) {
      int position;
      if (desiredPostId != null) {
        position = postTileAdapter.getPostIdPosition(desiredPostId);
      } else {
        position = postTileAdapter.getSectionIdPosition(desiredSectionId);
      }
      if (position >= 0) {
        // Section targets always jump to the section's first row; post targets jump only when the
        // post is partly off screen.
        boolean resetSelection = true;
        if (desiredPostId != null) {
          // scroll to post if post is clipped
          resetSelection = postTileAdapter.isPostClipped(listView, position, desiredPostId);
        }
        if (resetSelection) {
          listView.setSelectionFromTop(position, 0);
        }
        currentSectionId = desiredSectionId;
        currentPostId = desiredPostId;
        desiredSectionId = null;
        desiredPostId = null;
      } else if (!postTileAdapter.isPreferredSection(desiredSectionId) &&
          !ObjectId.isNullOrFakeAppId(page.appId) &&
          page.category != DotsCategory.PICK_OF_WEEK) {

        // A null section, for example when no design has loaded yet, shows nothing and leaves the
        // request set for a later retry.
        DotsShared.Section section = ApplicationDesignUtil.getSection(getAppDesign(), desiredSectionId);
        if (section != null) {
          String sectionName = section.getName();
          if (showNewPreferredSection == null) {
            showNewPreferredSection = new AlertDialog.Builder(getContext()).
                setTitle(sectionName).
                setMessage(R.string.add_preferred_section_message).
                setCancelable(false).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Adds the desired section to the preferred list and saves it; the desired ids
                    // are left set, so the next data change can retry the scroll.
                    List<String> preferredSections = postTileAdapter.getPreferredSections();
                    preferredSections.add(desiredSectionId);
                    SubscriptionUtil.savePreferredSectionIds(getContext(), page.appId,
                        preferredSections, true);
                    dialog.dismiss();
                    showNewPreferredSection = null;
                  }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel drops the request entirely, so no further retries happen.
                desiredSectionId = null;
                desiredPostId = null;
                dialog.dismiss();
                showNewPreferredSection = null;
              }
            }).create();
            showNewPreferredSection.show();
          }
        }
      } else {
        // Reached when the section is already preferred, the app id is null or fake, or the page
        // is pick-of-week.
        String postId = postTileAdapter.getPostIdForHiddenSectionId(desiredSectionId);
        if (postId != null) {
          desiredSectionId = null;
          desiredPostId = null;
          // Requires the view's context to be a DotsActivity.
          DotsDepend.navigator().showPost((DotsActivity) getContext(), postId);
        }
      }
    }
  }

  @Override
  public int getCurrentSectionPage() {
    return currentSectionPage;
  }

  /**
   * Requires page to be set. The old adapter is closed and the cached design cleared, so
   * getAppDesign cannot return the previous edition's design.
   */
  private void updateAdapter() {
    if (postAdapter != null) {
      postAdapter.close();
      postAdapter = null;
      cachedAppDesign = null;
    }
    String appId = page.appId;
    // Saved-post editions are checked first, then breaking stories; every other app id gets the
    // latest-posts adapter.
    if (SavedPostCache.isSavedPostEdition(appId)) {
      postAdapter = new SavedPostEditionSummaryAdapter(getContext());
    } else if (LiveContentUtil.isBreakingStory(appId)) {
      postAdapter = liveContentUtil.getPostSummaryAdapter(appId, true);
    } else {
      postAdapter = new LatestPostSummaryAdapter(getContext(), appId);
    }
    postAdapter.startAutoQuery();
    configure();
  }

  /**
   * Keeps only the views listed; an empty list removes the pick-of-week action bar if one is
   * present.
   */
  private void removeAllBut(List<View> views) {
    // TODO: swap stuff in and out depending. for now, it's all or nothing.
    pickOfWeekBottomActionBar = maybeRemoveView(views, pickOfWeekBottomActionBar);
  }

  /**
   * Returns null when the view was removed, so the caller's field is cleared; views that are null
   * or listed are returned unchanged.
   */
  private <T extends View> T maybeRemoveView(List<View> views, T view) {
    if (view != null && !views.contains(view)) {
      removeView(view);
      view = null;
    }
    return view;
  }

  /**
   * The fake-id check comes first, so a fake page is never set up as pick-of-week, whatever its
   * category.
   */
  private void configure() {
    if (ObjectId.isNullOrFakeAppId(page.appId)) {
      setupFakeEditionList();
    } else if (page.category == DotsCategory.PICK_OF_WEEK) {
      setupPickOfWeekList();
    } else {
      setupNormalEditionList();
    }
  }

  /**
   * Replaces any earlier listener; the multicast listener forwards each scroll event to both the
   * page listener and the row animator.
   */
  private void configureListView() {
    MulticastOnScrollListener onScrollListener = new MulticastOnScrollListener();
    onScrollListener.add(new HomePageViewOnScrollListener());
    onScrollListener.add(new ListViewRowAnimator());
    listView.setOnScrollListener(onScrollListener);
    // Drop any callbacks still pending for the previous adapter.
    asyncHelper.cancelAll();
    // Text the tile adapter shows when it has no tiles, chosen by the same edition kinds as
    // updateAdapter.
    String emptyMessage;
    if (SavedPostCache.isSavedPostEdition(page.appId)) {
      emptyMessage = getContext().getString(R.string.loading_my_stuff);
    } else if (LiveContentUtil.isBreakingStory(page.appId)) {
      emptyMessage = getContext().getString(R.string.breaking_stories_offline);
    } else {
      emptyMessage = getContext().getString(R.string.all_posts_are_read);
    }
    postTileAdapter.updatePostAdapter(page.appId, postAdapter, emptyMessage);
  }

  private void setupFakeEditionList() {
    listView.setAdapter(postTileAdapter);
    configureListView();
  }

  /**
   * The left button subscribes to the edition's app family and the right button blacklists it;
   * both show a wait-until-online toast when there is no connection.
   */
  private void setupPickOfWeekActionBar(View floatingActionBar) {
    TextView subscribe = (TextView) floatingActionBar.findViewById(R.id.left_button);
    subscribe.setText(getContext().getString(R.string.subscribe).toUpperCase(Locale.getDefault
        ()));
    subscribe.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!DotsDepend.connectivityManager().isConnected()) {
          Toast.makeText(getContext(), R.string.wait_until_online, Toast.LENGTH_LONG).show();
        } else {
          // Created on the click thread, so the background task can post its toast and state
          // change back to that thread.
          final Handler handler = new Handler();
          // Runs on the database-write queue: it resolves the app family id and its category, then
          // adds the subscription.
          new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
            @Override
            protected void doInBackground() {
              final String appFamilyId = ObjectId.findIdOfType(page.appId,
                  DotsShared.ObjectIdProto.Type.APP_FAMILY);
              DotsShared.AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get
                  (appFamilyId);
              final DotsCategory dotsCategory = DotsCategory.getCategory(appFamilySummary
                  .getCategory());
              // The toast is posted before the subscription is written, so it appears while the
              // write is still running.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getContext(), getContext().getString(R.string.adding_pick_of_week,
                      page.appSummary.getTitle(), getContext().getString(dotsCategory
                          .titleResource)), Toast.LENGTH_LONG).show();
                }
              });
              SubscriptionUtil.addSubscription(getContext(), appFamilyId, false);
              // After subscribing, home switches to the family's category with this page's app id.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  ((CurrentsHomeActivity) getContext()).changeState(dotsCategory, page.appId, 0,
                      null, 0, null);
                }
              });
            }
          }.execute();
        }
      }
    });

    TextView blacklistEdition = (TextView) floatingActionBar.findViewById(R.id
        .right_button);
    blacklistEdition.setText(getContext().getString(R.string.never_suggest_again).toUpperCase
        (Locale.getDefault()));
    blacklistEdition.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!DotsDepend.connectivityManager().isConnected()) {
          Toast.makeText(getContext(), R.string.wait_until_online, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(getContext(), getContext().getString(R.string.removing_pick_of_week,
              page.appSummary.getTitle()), Toast.LENGTH_LONG).show();
          // Blacklists the app family, then returns home to the NEWS category.
          SubscriptionUtil.addToBlacklist(getContext(), ObjectId.findIdOfType(page.appId,
              DotsShared.ObjectIdProto.Type.APP_FAMILY), true);
          ((CurrentsHomeActivity) getContext()).changeState(DotsCategory.NEWS, null, 0, null, 0,
              null);
        }
      }
    });
  }

  /**
   * Removes any earlier bar first, so reconfiguring the same view does not stack a second bar.
   */
  private void setupPickOfWeekList() {
    // TODO: cache / swap out and in.
    removeAllBut(Lists.<View>newArrayList());

    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    pickOfWeekBottomActionBar = layoutInflater.inflate(R.layout.floating_action_bar, null);
    setupPickOfWeekActionBar(pickOfWeekBottomActionBar);
    // The bar spans the full width and sits at the bottom of the frame, drawn over the list.
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.BOTTOM;
    addView(pickOfWeekBottomActionBar, params);

    listView.setAdapter(postTileAdapter);
    configureListView();
  }

  private void setupNormalEditionList() {
    removeAllBut(Lists.<View>newArrayList());
    listView.setAdapter(postTileAdapter);
    configureListView();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Pending callbacks are cancelled and querying stopped before the tile adapter is closed;
    // onAttachedToWindow restarts both.
    asyncHelper.cancelAll();
    if (postAdapter != null) {
      postAdapter.stopAutoQuery();
    }
    postTileAdapter.close();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (postAdapter != null) {
      postAdapter.startAutoQuery();
    }
    postTileAdapter.open();
  }

  /**
   * Each visible row of a delayed-view type shows its delayed views, and tiles are precached only
   * while this page is active.
   */
  private void showDelayedViewsAndPrecache() {
    // On scroll settled, show delayed views, and precache nearby
    if (listView != null) {
      for (int i = 0; i < listView.getChildCount(); i++) {
        View view = listView.getChildAt(i);
        // Show delayed views
        if (view instanceof TabloidView) {
          ((TabloidView) view).showDelayedViews();
        }
        if (view instanceof TileViewBase) {
          ((TileViewBase) view).showDelayedViews();
        }
      }
      if (isActive()) {
        // Precaches from the first visible position up to that position plus the child count; for
        // example, first visible 10 with 5 children gives 10 to 15.
        postTileAdapter.precacheViews(listView.getFirstVisiblePosition(),
            listView.getFirstVisiblePosition() + listView.getChildCount(),
            listView);
      }
    }
  }

  public void stopDelayedViewsAndPrecache() {
    if (listView != null) {
      postTileAdapter.stopPrecacheView();
    }
  }

  @Override
  protected void onPause() {
    // Unlike detaching, pausing leaves the tile adapter open and only stops querying and pending
    // callbacks.
    if (postAdapter != null) {
      postAdapter.stopAutoQuery();
    }
    asyncHelper.cancelAll();
  }

  @Override
  protected void onResume() {
    if (postAdapter != null) {
      postAdapter.startAutoQuery();
    }
  }

  @Override
  protected void onActiveChanged(boolean isActive) {
    // An inactive page stops precaching and clears the tile adapter's cache.
    if (isActive) {
      showDelayedViewsAndPrecache();
    } else {
      stopDelayedViewsAndPrecache();
      postTileAdapter.clearCache();
    }
  }

  /**
   * Relies on isScrolling from the superclass to tell a settled list from a moving one.
   */
  private class HomePageViewOnScrollListener extends JankBustinOnScrollListener {
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
        totalItemCount) {
      super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
      if (postTileAdapter.hasQueriedOnce()) {
        if (!isScrolling()) {
          showDelayedViewsAndPrecache();
        }

        // The notification is posted only when the section or section page changes; scrolling
        // within page 2 of one section reports nothing, and moving to page 3 reports once.
        String sectionId = postTileAdapter.getSectionId(firstVisibleItem);
        int sectionPage = postTileAdapter.getSectionPage(firstVisibleItem);
        currentPostId = postTileAdapter.getPostId(firstVisibleItem);
        if (!Objects.equal(sectionId, currentSectionId) ||
            sectionPage != currentSectionPage) {
          currentSectionId = sectionId;
          currentSectionPage = sectionPage;
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              notifyOnSectionPageViewed();
            }
          });
        }
        // The background color fade is only done on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // Uses the middle visible row; for example, first visible 10 with 6 visible items reads
          // row 13.
          Integer backgroundColorInt = postTileAdapter.getBackgroundColor
              (firstVisibleItem + (visibleItemCount / 2));
          // A row with no color falls back to the default home background.
          int i = backgroundColorInt == null
              ? defaultBackgroundColor : backgroundColorInt;
          if (listviewBackgroundColor != i) {
            // The list's cache color hint is kept in step with the new background color.
            listView.setCacheColorHint(i);
            ColorTransitionDrawable transitionDrawable = new ColorTransitionDrawable
                (listviewBackgroundColor, i);
            setBackgroundDrawable(transitionDrawable);
            // On completion, the drawable is replaced with a solid color read from the field,
            // which by then holds the latest target color.
            transitionDrawable.startTransition(BACKGROUND_COLOR_FADE_MS, new Runnable() {
              @Override
              public void run() {
                setBackgroundColor(listviewBackgroundColor);
              }
            });
            listviewBackgroundColor = i;
          }
        }
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
      super.onScrollStateChanged(listView, scrollState);
      // Once the list settles, delayed views are shown and precaching resumes; while it moves,
      // precaching stops.
      if (!isScrolling()) {
        showDelayedViewsAndPrecache();
      } else {
        CurrentsHomePageView.this.stopDelayedViewsAndPrecache();
      }
    }

  }
}
