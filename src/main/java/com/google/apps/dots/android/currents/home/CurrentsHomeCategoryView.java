/*
 * Shows one category page of the home pager: a tinted noise background or the current featured
 * post's image, the category title, how long ago the newest edition among the page's apps synced,
 * and the post's source name. updatePage points the featured-post adapter at the page's category
 * and app ids, and each change the adapter reports goes through swapImage, which cross-fades
 * between two stacked layers. While the page is active, a delayed task re-queries the adapter and
 * reschedules itself, and the view listens to the sync manager for the page's apps. Going inactive
 * or pausing cancels both and drops pending work on the shared handler.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.home.CurrentsHomeStoryPagerAdapter.CategoryPage;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.AppSyncState;
import com.google.apps.dots.android.dotslib.util.SyncManager.ApplicationUpdateListener;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared.PostSummary;

import java.util.Collection;

/**
 * Home page view showing the featured posts of a category.
 */
public class CurrentsHomeCategoryView extends CurrentsHomePageViewBase<CategoryPage>
      implements ApplicationUpdateListener {

  private static final Logd LOGD = Logd.get(CurrentsHomeCategoryView.class);

  /**
   * Delay before each refresh run re-queries the featured posts.
   */
  private static final int REFRESH_INTERVAL_MS = 5000;
  /**
   * Used for both the layer cross-fade and the source-name fade.
   */
  private static final int FADE_INTERVAL_MS = 400;

  /**
   * Its handler runs refreshRunnable and the posted sync-status updates, so cancelAll in
   * stopRefresh discards any still pending.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();

  private final CategoryFeaturedPostAdapter postAdapter;
  /** Seamless image swapping involves alternation between two views. */
  private final View[] pageViews = new View[2];
  /**
   * Paired by index with pageViews: swapImage fills imageViews[activeIndex] and fades in
   * pageViews[activeIndex].
   */
  private final ImageView[] imageViews = new ImageView[2];
  private final DotsTextView categoryView;
  private final DotsTextView syncStatusView;
  private final DotsTextView sourceView;

  /** Whether the active image shows the noise placeholder. */
  private boolean showingNoise = true;

  /** The page currently shown; replaced on each {@link #updatePage(CategoryPage)} call. */
  private CategoryPage page;

  private boolean refreshing;
  private final DelayedRunnable refreshRunnable;
  private final Runnable hideInactivePageRunnable;

  private String oldSource;
  private PostSummary currentPostSummary;
  /**
   * True only while setCategoryAndAppIds runs, so change notifications fired during that call
   * update the source name but do not flip layers.
   */
  private boolean disableImageSwap;
  /**
   * Newest lastClientUpdateTime among the page's apps; 0 means none is known and clears the status
   * text.
   */
  private long lastEditionSyncTime;

  /**
   * Both changed and invalidated notifications go to swapImage, so every adapter update may bring
   * in a new image.
   */
  private final DataSetObserver postObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      swapImage();
    }

    @Override
    public void onInvalidated() {
      swapImage();
    }

  };

  /**
   * Both start at 0 with layer 0 showing; the first swap makes active 1 and inactive 0, the next
   * makes active 0 and inactive 1.
   */
  private int activeIndex = 0;
  private int inactiveIndex = 0;

  /**
   * The ids the update listener is registered for while refreshing, kept so exactly the same
   * collection can be unregistered later; it starts empty, so refreshing before any page is set
   * registers nothing.
   */
  private Collection<String> syncAppIds = ImmutableList.of();

  private final SyncManager syncManager = DotsDepend.syncManager();

  public CurrentsHomeCategoryView(final Context context) {
    super(context);

    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.currents_home_category_view, this, true);
    categoryView = (DotsTextView) findViewById(R.id.category);
    syncStatusView = (DotsTextView) findViewById(R.id.sync_status);
    sourceView = (DotsTextView) findViewById(R.id.source);

    pageViews[0] = findViewById(R.id.page0);
    pageViews[1] = findViewById(R.id.page1);
    imageViews[0] = (ImageView) findViewById(R.id.image0);
    imageViews[1] = (ImageView) findViewById(R.id.image1);

    // No page is set yet, so the noise tint comes from category resource 0.
    imageViews[activeIndex].setBackgroundDrawable(getNoiseDrawable());

    postAdapter = new CategoryFeaturedPostAdapter(context);
    postAdapter.registerDataSetObserver(postObserver);

    // Each run queries once and reschedules only while refreshing, so clearing the flag in
    // stopRefresh ends the loop even if a run is already executing.
    refreshRunnable = new DelayedRunnable(asyncHelper.handler, new Runnable() {
      @Override
      public void run() {
        postAdapter.queryOnce();
        if (refreshing) {
          scheduleImageRefresh();
        }
      }
    });

    hideInactivePageRunnable = new Runnable() {
      @Override
      public void run() {
        // Runs as the fade-in's end callback, hiding the layer that the new one now covers.
        pageViews[inactiveIndex].setVisibility(View.INVISIBLE);
      }
    };

    sourceView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentPostSummary != null) {
          DotsDepend.navigator().showPost((DotsActivity) context, currentPostSummary);
        }
      }
    });

    // A tap anywhere else on the view bounces the pager.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        CurrentsHomeActivity.bouncePager(getContext());
      }
    });

  }

  @Override
  public void updatePage(CategoryPage page) {
    this.page = page;
    DotsCategory category = page.category;
    // A page without a category passes resource id 0.
    categoryView.setText(category == null ? 0 : category.titleResource);
    disableImageSwap = true;
    postAdapter.setCategoryAndAppIds(category, page.appIds);
    disableImageSwap = false;

    // Moves the sync listener and status over to the new page's apps.
    updateSyncAppIds(page.appIds);

    // If showing a placeholder, reset to the default placeholder.
    if (showingNoise) {
      // Recreated because the tint depends on the new page's category.
      imageViews[activeIndex].setBackgroundDrawable(getNoiseDrawable());
    }

    // Queries at once so the page shows a post without waiting for the first refresh delay.
    grabNewPost();
  }

  /**
   * Takes the maximum sync time over the ids, e.g. apps synced at 100 and 250 give 250; null ids
   * leave 0. While refreshing, the listener is unregistered from the old ids before the field is
   * replaced, then registered for the new ones.
   */
  private void updateSyncAppIds(Collection<String> newAppIds) {
    // Determine the latest edition sync time for this page's appIds.
    lastEditionSyncTime = 0;
    if (newAppIds != null) {
      for (String appId : newAppIds) {
        AppSyncState appSyncState = syncManager.getAppSyncState(appId);
        lastEditionSyncTime = Math.max(lastEditionSyncTime, appSyncState.lastClientUpdateTime);
      }
    }
    updateSyncStatusView();

    if (refreshing) {
      syncManager.unregisterApplicationUpdateListener(syncAppIds, this);
    }
    syncAppIds = newAppIds;
    if (refreshing) {
      syncManager.registerApplicationUpdateListener(syncAppIds, this);
    }
  }

  @Override
  public CategoryPage getPage() {
    return page;
  }

  private void grabNewPost() {
    postAdapter.queryOnce();
  }

  private ColorFilter getColorFilter() {
    // The tint comes from the category's title resource id, or 0 when there is no page or no
    // category.
    int colorResId = ColorHelper.getBackgroundColorResId(
        page == null || page.category == null ? 0 : page.category.titleResource);
    Resources resources = getResources();
    int color = resources.getColor(colorResId);
    return ColorHelper.getColorFilter(color);
  }

  private Drawable getNoiseDrawable() {
    // Decodes the bitmap anew on every call.
    Bitmap noiseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noise);
    BitmapDrawable noiseDrawable = new BitmapDrawable(getResources(), noiseBitmap);
    noiseDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
    noiseDrawable.setColorFilter(getColorFilter());
    return noiseDrawable;
  }

  private void swapImage() {
    // With no posts nothing changes: the current image, source name and clickable post all stay.
    if (postAdapter.getCount() != 0) {

      if (!disableImageSwap) {
        // The layer that was active becomes inactive and the other takes over, e.g. active 1
        // becomes inactive 1 and active 0.
        inactiveIndex = activeIndex;
        activeIndex = (activeIndex + 1) % 2;

        ImageView newImageView = imageViews[activeIndex];

        // Show next image and keep track of whether it's a post image or the noise placeholder.
        Bitmap bitmap = postAdapter.getBitmap(0);
        if (bitmap == null) {
          // No image for this post. Fade in the noise drawable.
          newImageView.setImageDrawable(null);
          newImageView.setBackgroundDrawable(getNoiseDrawable());
          showingNoise = true;
        } else {
          // Show the post image.
          newImageView.setBackgroundResource(0);
          newImageView.setImageBitmap(bitmap);
          showingNoise = false;
        }

        // Cross-fade between the two page layers.
        View showingView = pageViews[activeIndex];
        View hidingView = pageViews[inactiveIndex];
        showingView.clearAnimation();
        hidingView.clearAnimation();
        // Raises the new layer above the old one so its fade-in covers it before the old one is
        // hidden.
        showingView.bringToFront();
        AnimationUtil.fadeIn(showingView, FADE_INTERVAL_MS, hideInactivePageRunnable);
      }

      String source = postAdapter.getAppDesign(0).getApplication().getName();
      // Objects.equal treats two nulls as equal, so the label only fades when the name actually
      // changes.
      boolean fadeSource = !Objects.equal(oldSource, source);
      sourceView.setText(source);
      oldSource = source;
      if (fadeSource) {
        AnimationUtil.fade(sourceView, FADE_INTERVAL_MS, source != null ? AnimationUtil.FADE_IN : AnimationUtil.FADE_OUT, null);
      }
      // Track the source post so that a click on the source name can show the post.
      currentPostSummary = postAdapter.getPostSummary(0);
    }
  }

  private void scheduleImageRefresh() {
    // Called from startRefresh and, while refreshing, from the refresh task itself.
    refreshRunnable.postDelayed(REFRESH_INTERVAL_MS, 1);
  }

  // ApplicationUpdateListener Methods

  @Override
  public void applicationUpdated(AppSyncState appSyncState, GlobalSyncState globalState) {
    // Only a newer sync time is applied, and it is posted through asyncHelper rather than set
    // directly, so stopRefresh's cancelAll also drops it.
    if (appSyncState.lastClientUpdateTime > lastEditionSyncTime) {
      final long newClientUpdateTime = appSyncState.lastClientUpdateTime;
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          lastEditionSyncTime = newClientUpdateTime;
          updateSyncStatusView();
        }
      });
    }
  }

  private void updateSyncStatusView() {
    // 0 means no known sync time, so the text is cleared rather than formatted.
    if (lastEditionSyncTime == 0) {
      syncStatusView.setText(null);
    } else {
      String relativeText = DotsDepend.relDate().relativePastTimeString(lastEditionSyncTime);
      syncStatusView.setText(relativeText);
    }
  }

  /**
   * The flag makes repeated calls harmless, and the listener is removed from the same syncAppIds
   * it was added for.
   */
  private void stopRefresh() {
    if (refreshing) {
      refreshing = false;
      syncManager.unregisterApplicationUpdateListener(syncAppIds, this);
      refreshRunnable.cancel();
      asyncHelper.cancelAll();
      LOGD.i("Stopping refresh");
    }
  }

  private void startRefresh() {
    if (!refreshing) {
      refreshing = true;
      syncManager.registerApplicationUpdateListener(syncAppIds, this);
      scheduleImageRefresh();
      LOGD.i("Starting refresh");
    }
  }

  // Overrides

  @Override
  protected void onPause() {
    // Refreshing restarts only through onActiveChanged(true), not on resume.
    stopRefresh();
  }

  @Override
  protected void onActiveChanged(boolean active) {
    if (active) {
      startRefresh();
    } else {
      stopRefresh();
    }
  }

}
