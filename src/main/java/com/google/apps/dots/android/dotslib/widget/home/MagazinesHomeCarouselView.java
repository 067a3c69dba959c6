/*
 * Draws app covers as a perspective carousel whose position is a fractional carousel index, where
 * whole numbers sit exactly on a cover and up to half a cover of overscroll is allowed past each
 * end. Entries come from an app list whose change notifications call update, which reloads the
 * entries and thumbnail holders and tries to keep the carousel on the same app. Touch events drag
 * the index directly; on release the gesture flings, snaps to the nearest cover or clicks through
 * a small tap state machine driven by one delayed runnable, and computeScroll feeds Scroller
 * motion back into the index. Each onDraw rebuilds a fixed pool of draw parameters holding 3D
 * projections, shade, fade and the chosen bitmap, and hit testing inverts those same matrices.
 * Thumbnail memory follows the index: small thumbs within ten covers stay acquired, while large
 * ones are acquired near the center one at a time by a throttled runnable and released beyond two
 * and a half covers.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
import com.google.apps.dots.android.dotslib.widget.Restorable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A custom widget to power the Magazines home carousel.
 */
public class MagazinesHomeCarouselView extends View implements Restorable {

  // Parameters related to drawing

  // Max number of views drawn in the carousel
  static final int PARAMS_MAX = 7;

  // Maximum overscroll past either end of the carousel, in covers
  static final float OVERSCROLL_MAX = 0.5f;

  // Fade-in time of a thumb replacing the rezzing frame, in milliseconds
  static final int THUMB_FADE_IN_TIME = 500;
  static final int CAROUSEL_INDEX_RESTORE_TIMEOUT = 500;

  // Ratio of card display height to width
  static final float REFERENCE_HEIGHT_WIDTH_RATIO = 1.3f;
  // In portrait, the width of a cover as a fraction of the view width
  static final float REFERENCE_IMG_SCALE = 0.8f;

  // Limits for the fling velocity, in covers per second
  static final float MIN_ABS_FLING_VELOCITY = 0.1f;
  static final float MAX_ABS_FLING_VELOCITY = 15;

  // Distance limits for displaying thumbnails
  static final float ACQUIRE_DISTANCE_THRESHOLD = 1.5f;
  /**
   * Small thumbs closer than this many covers to the carousel index stay acquired; acquireBitmaps
   * releases those farther away.
   */
  static final float SMALL_THUMB_DISTANCE_THRESHOLD = 10f;
  /**
   * Large thumbs farther than this are released, while NearbyAcquirer only acquires within 1.5, so
   * a cover about two covers away is neither acquired nor released as the index jitters.
   */
  static final float RELEASE_DISTANCE_THRESHOLD = 2.5f;
  // Minimum pause between consecutive bitmap acquisitions
  static final int ACQUISITION_DELAY = 250;

  // Constant used as offset in calculating thumb shade
  static final float SHADE_FACTOR_BASE = 0.0f;
  // Constant multiplier used in calculating thumb shade
  static final float SHADE_FACTOR_SCALE = 0.5f;

  // Lighting filters (for quickly darkening thumbnails)
  public static LightingColorFilter[] lightingFilters;
  static {
    // Indexed by the shade from calcShade; each filter scales RGB by i/255, so index 255 leaves a
    // thumb unchanged and 0 turns it black. Built once so drawing never allocates a filter.
    lightingFilters = new LightingColorFilter[256];
    for (int i = 0; i < 256; i++) {
      lightingFilters[i] = new LightingColorFilter(Color.argb(255, i, i, i), 0);
    }
  }
  
  // States of the tap handling
  static final int TAP_ABORT = 1;
  static final int TAP_PREPRESSED = 2;
  static final int TAP_PRESSED = 3;
  static final int TAP_LONG_PRESSED = 4;
  static final int TAP_CLICKED = 5;
  /**
   * Any state other than prepressed, pressed or clicked makes setTapState cancel the pending
   * timer.
   */
  static final int TAP_DEFAULT = 0;

  // Record class for values relevant to individual app drawing
  private static class AppDrawState {
    /**
     * Uptime of the latest frame that drew this app's rezzing frame; onDraw cross-fades from it to
     * the thumb over THUMB_FADE_IN_TIME.
     */
    long lastWireFrameDrawTime;
    /**
     * Stays false for apps whose thumb was ready on their first draw, so those appear without a
     * cross-fade.
     */
    boolean everDrewWireFrame = false;

    public void didDrawWireFrame() {
      lastWireFrameDrawTime = SystemClock.uptimeMillis();
      everDrewWireFrame = true;
    }

    public long timeSinceLastWireFrameMillis() {
      return SystemClock.uptimeMillis() - lastWireFrameDrawTime;
    }
  }

  /**
   * Keyed by app id rather than position, so fade state follows an app when the entry order
   * changes; entries are never removed.
   */
  private final Map<String, AppDrawState> appDrawStates = Maps.newHashMap();

  /**
   * Creates a state on first lookup, so every drawn app id gets one.
   */
  private AppDrawState getAppDrawState(String appId) {
    AppDrawState state;
    if (appDrawStates.containsKey(appId)) {
      state = appDrawStates.get(appId);
    } else {
      state = new AppDrawState();
      appDrawStates.put(appId, state);
    }
    return state;
  }

  // The amount of space occupied at the bottom of the screen (for scrollbar)
  private float scrollBarAreaHeight = 40.0f;

  private MagazinesHomeAppList appList;
  /**
   * Replaced as a whole by update; appThumbs and appSmallThumbs are read with the same indices.
   */
  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();

  /**
   * Keeps onVisibilityChanged from running acquireBitmaps before the constructor has finished
   * setting up the scroller and touch handlers.
   */
  private boolean isConstructed = false; // Whether the constructor has finished
  /**
   * Stays null until the background decode started in the constructor finishes; onDraw skips the
   * background while null.
   */
  private Bitmap googlePlayBackground;

  /**
   * Set the appList providing data for this view. If this method isn't called, this view doesn't
   * work.
   */
  public void setAppList(MagazinesHomeAppList appList) {
    // Only one list may be attached, since each call registers a listener that is never removed.
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });
    // Loads entries right away instead of waiting for the first change notification.
    update();
  }

  private float touchStartX;
  private float touchStartY;
  private float touchLastX;
  private float touchLastY;
  /**
   * Set on ACTION_DOWN and reset to zero on release.
   */
  long touchStartTime;
  DelayedRunnable tapDelayedRunnable;
  /**
   * Captured when the long press fires, just before performLongClick, and handed to the context
   * menu by getContextMenuInfo.
   */
  MagazinesHomeAppList.Entry longPressEntry;
  /**
   * Scroller x seen in the previous computeScroll frame, so each frame applies only the new delta.
   */
  private int lastScrollX;
  private VelocityTracker velocityTracker;
  /**
   * Cover index under the finger at ACTION_DOWN, or -1 when none; it drives the pressed highlight,
   * the click target and the long press entry.
   */
  int touchStartCover;

  // Thumbnails of app covers
  private List<CachedBitmapHolder> appThumbs = Lists.newArrayList();
  private List<CachedBitmapHolder> appSmallThumbs = Lists.newArrayList();

  // Margins
  private float leftMargin;
  private float topMargin;
  private float bottomMargin;

  // Reference values for rendering covers
  private float referenceWidth = 1f;
  private float referenceHeight = 1f;
  /**
   * Position in cover units, e.g. 2.0 centers the third entry; moveCarouselIndex keeps it between
   * minCarouselIndex and maxCarouselIndex.
   */
  private float carouselIndex = 0f;
  /**
   * -1 means nothing pending; restoreInstanceState sets it and update consumes it once the entries
   * contain that index.
   */
  private float restoredCarouselIndex = -1f;

  // During the initial load process, we save the id of the app to scroll to here, then scroll to it
  // after the entry list first becomes available.
  private String scrollToAppId = null;

  /**
   * Shared by every drawing step including ScrollBar, and reset with WidgetUtil.clearPaint before
   * each group of draws.
   */
  private final Paint paint = new Paint();
  private final Scroller scroller;
  /**
   * Reused for the inverse transform during hit testing so touch events don't allocate.
   */
  private final Matrix scratchMatrix = new Matrix();
  private final Rect scratchRect = new Rect();
  private final ViewConfiguration viewConfig;

  NearbyAcquirer nearbyAcquirer = new NearbyAcquirer();

  int tapState = TAP_DEFAULT;

  /**
   * Receives the touch point in cover-local coordinates from getCoverUnderViewCoordinates;
   * ACTION_DOWN uses it to test the sync icon.
   */
  private final float[] transformedTouchCoords = new float[2];
  /**
   * Fixed pool of PARAMS_MAX entries stored highest index first, so the cover at the carousel
   * index is drawn last, on top, and hit tested first.
   */
  private final ArrayList<DrawParam> drawParams = Lists.newArrayList();

  // GL Transformation matrices
  private final float[] glTransformationMatrix = new float[16];
  private final float[] glCameraMatrix = new float[16];
  /**
   * Receives calcParams output: x, y and z offsets of a cover and its rotation about the y axis in
   * degrees.
   */
  private final float[] xyzw = new float[4];

  /**
   * Refreshed from the canvas at the top of each onDraw, before computeDrawParams reads it for the
   * fade threshold.
   */
  private boolean isHardwareAccelerated = false;

  /**
   * Placeholder drawn while a cover has no usable bitmap, then cross-faded out once the bitmap
   * arrives.
   */
  private final Drawable frameRezzingNinePatch;

  private final Transform smallThumbTransform;
  private final Transform thumbTransform;

  private final SyncStatusDrawHelper syncStatusDrawHelper;
  /**
   * True when ACTION_DOWN landed on a cover's sync icon; it switches the click to the sync action
   * and moves the pressed highlight from the cover to the icon.
   */
  private boolean touchOnSyncStatus = false;

  /**
   * Whether the Scroller was running at the previous computeScroll; the change from true to false
   * triggers the final snap onto a cover.
   */
  private boolean lastFrameScrolled = false;

  private final ScrollBar scrollBar;

  // Margin around the carousel
  private final float margin;

  // Paint parameters for drawing the issue name
  private final float issueTextSize;
  private final int issueTextPaddingRight;
  private final int issueTextPaddingTop;
  private final int issueTextPaddingBottom;

  private final int newTextColor;
  private final String newText;
  private final int archivedTextColor;
  private final String archivedText;

  private final int pressedColor;

  /**
   * Resolves every resource up front and fills the DrawParam pool; the Play background is decoded
   * later on the disk queue, and isConstructed is set only at the very end.
   */
  public MagazinesHomeCarouselView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);

    // These PARAMS_MAX objects live as long as the view; computeDrawParams only rewrites their
    // fields.
    for (int i = 0; i < PARAMS_MAX; i++) {
      drawParams.add(new DrawParam());
    }
    viewConfig = ViewConfiguration.get(context);
    scroller = new Scroller(context);
    scrollBar = new ScrollBar(context);

    Resources res = getResources();
    newTextColor = res.getColor(R.color.magazines_home_new_color);
    newText = res.getString(R.string.magazines_home_new);
    archivedTextColor = res.getColor(R.color.magazines_home_archived_color);
    archivedText = res.getString(R.string.magazines_home_archived);

    pressedColor = res.getColor(R.color.magazines_home_pressed);

    syncStatusDrawHelper = new SyncStatusDrawHelper(context);

    margin = res.getDimensionPixelSize(R.dimen.magazines_home_carousel_margin);
    scrollBarAreaHeight = res.getDimension(R.dimen.magazines_home_carousel_progress_area_height);
    issueTextSize = res.getDimensionPixelSize(R.dimen.magazines_home_carousel_issue_text_size);
    issueTextPaddingRight =
        res.getDimensionPixelSize(R.dimen.magazines_home_carousel_issue_text_padding_right);
    issueTextPaddingTop =
        res.getDimensionPixelSize(R.dimen.magazines_home_carousel_issue_text_padding);
    issueTextPaddingBottom =
        res.getDimensionPixelSize(R.dimen.magazines_home_carousel_issue_text_padding);
    frameRezzingNinePatch = res.getDrawable(R.drawable.magazines_frame_rezzing);

    smallThumbTransform = MagazinesHomeWidget.getSmallThumbTransform();
    thumbTransform = MagazinesHomeWidget.getThumbTransform();

    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      protected void doInBackground() {
        googlePlayBackground = new RetryWithGC<Bitmap>() {
          @Override
          protected Bitmap work() {
            return BitmapFactory.decodeResource(res, R.drawable.google_play);
          }
        }.run();
        // postInvalidate may be called from any thread, so the next onDraw picks up the decoded
        // background once it is assigned.
        postInvalidate();
      }
    }.execute();

    // Creates tapDelayedRunnable, which setTapState needs before any touch arrives.
    initTouchHandlers();
    isConstructed = true;
  }

  public MagazinesHomeCarouselView(Context context) {
    this(context, null, 0);
  }

  public MagazinesHomeCarouselView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  public ContextMenu.ContextMenuInfo getContextMenuInfo() {
    // longPressEntry may be null if no long press has happened yet.
    return new MagazinesHomeActivity.MagazinesContextMenuInfo(longPressEntry);
  }

  /**
   * Update the entries for the current magazine, and the list of bitmaps.
   */
  public void update() {
    if (appList != null) {
      String anchorAppId = null;
      float indexOffset = 0;
      // Remember the app nearest the index and the fractional offset from it, e.g. index 3.4 with
      // nearest cover 3 gives offset 0.4, so the same position can be kept on that app after
      // reordering.
      if (appEntries.size() > 0) {
        int nearest = getNearestCover();
        indexOffset = carouselIndex - nearest;
        anchorAppId = appEntries.get(nearest).id;
      }
      appEntries = appList.getEntriesSortedByLastUserVisitedTime();
      updateCachedBitmaps();
      // Priority order: a pending app from scrollToAppIdOnLoad, then a restored saved index, then
      // the previous anchor app; only when all of these fail is the index pulled back into range.
      if (moveCarouselToApp(scrollToAppId, 0)) { // Try to handle cold load case
        scrollToAppId = null;
      } else if (restoredCarouselIndex >= 0 && restoredCarouselIndex < appEntries.size()) {
        moveCarouselIndex(restoredCarouselIndex - carouselIndex);
        restoredCarouselIndex = -1;
      } else if (!moveCarouselToApp(anchorAppId, indexOffset)) { // Try to maintain your position
        // When the anchor app is gone and the list shrank, e.g. index 8 with 5 entries and a max
        // of 4.5, jump to the nearest cover, 4.
        if (carouselIndex > maxCarouselIndex()) {
          moveCarouselIndex(getNearestCover() - carouselIndex);
        }
      }
    }
  }

  private void updateCachedBitmaps() {
    // The old holder lists are passed back to getAppThumbs; every resulting holder is then given
    // this view and acquisition reruns for the new positions.
    appThumbs = MagazinesHomeAppList.getAppThumbs(appThumbs, appEntries,
        thumbTransform, AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_THUMBS);
    appSmallThumbs = MagazinesHomeAppList.getAppThumbs(appSmallThumbs, appEntries,
        smallThumbTransform, AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_THUMBS);
    for (CachedBitmapHolder thumb : Iterables.concat(appThumbs, appSmallThumbs)) {
      thumb.addView(this);
    }
    acquireBitmaps();
  }

  /**
   * Moves the carousel to the given app, or remembers it to move there once the entry list
   * contains it.
   */
  public void scrollToAppIdOnLoad(String appId) {
    // Succeeds only if the app is already in appEntries; otherwise update retries it after each
    // entry reload.
    if (!moveCarouselToApp(appId, 0)) {
      scrollToAppId = appId;
    }
  }

  public void scrollToFront() {
    // Animates to index 0, the first entry of the sorted list.
    scrollCarousel(0);
  }

  /** Carousel scrolling information: */

  private float getTextAreaHeight() {
    // Height reserved below each cover for the issue name: top padding, text size and bottom
    // padding.
    return issueTextPaddingTop + issueTextSize + issueTextPaddingBottom;
  }

  /**
   * Computes the scaling factor to map coordinates from index-space to pixel-space.
   */
  private float getCarouselScale() {
    float referenceWidth = this.referenceWidth;
    // Pixels of scrolling per cover: in portrait with referenceWidth 400 one cover is 140 px of
    // drag, and landscape doubles the ratio to 0.7.
    return (isLandscape() ? 0.7f : 0.35f) * referenceWidth;
  }

  private float getCarouselDisplacement(float dx, float dy) {
    // Only horizontal motion scrolls and dy is ignored; a drag of 70 px at scale 140 moves half a
    // cover.
    return dx / getCarouselScale();
  }

  /*
   * Bounds of the carousel index in index-space, allowing some overscroll past both ends.
   */
  private float minCarouselIndex() {
    return -0.5f;
  }

  private float maxCarouselIndex() {
    // With 5 entries the index may reach 4.5; with 0 or 1 entries the upper bound is 0.5.
    return 0.5f + Math.max(appEntries.size() - 1, 0);
  }

  private float getClampedCarouselIndex() {
    // Index without overscroll, used for placement and shading so overscroll shows only as extra
    // rotation.
    return DotsMathUtil.clamp(carouselIndex, 0, appEntries.size() - 1);
  }

  /*
   * Move the cursor by the specific number of app covers in index-space, clamped to the above
   * constraints.
   */
  private void moveCarouselIndex(float indexDelta) {
    // Every index change passes through here, so bitmap acquisition and a redraw follow each drag,
    // scroll frame and jump.
    carouselIndex = DotsMathUtil.clamp(carouselIndex + indexDelta, minCarouselIndex(),
        maxCarouselIndex());
    acquireBitmaps();
    invalidate();
  }

  private boolean moveCarouselToApp(String appId, float offset) {
    if (appId != null) {
      for (int i = 0; i < appEntries.size(); i++) {
        if (Objects.equal(appEntries.get(i).id, appId)) {
          // Passed as a delta, so the result is i plus offset, then clamped to the allowed range.
          moveCarouselIndex(i + offset - carouselIndex);
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  private void scrollCarousel(float indexStop) {
    // Scroller works in integer pixels, so the index is converted with getCarouselScale here and
    // back again in computeScroll.
    float scale = getCarouselScale();
    int startPx = (int) (carouselIndex * scale);
    int targetPx = (int) (indexStop * scale);
    // Stopping the previous animation first means computeScroll only sees deltas from this one.
    scroller.forceFinished(true);
    scroller.startScroll(startPx, 0, targetPx - startPx, 0);
    // Extends the animation so it runs about 500 ms from this call.
    scroller.extendDuration(500);
    invalidate();
  }

  private void flingCarousel(float velocity) {
    // Velocity is in covers per second; its magnitude is clamped while keeping its sign, e.g. 0.05
    // becomes 0.1 and -20 becomes -15.
    float clampedVelocity = Math.signum(velocity)
        * DotsMathUtil.clamp(Math.abs(velocity), MIN_ABS_FLING_VELOCITY, MAX_ABS_FLING_VELOCITY);

    float scale = getCarouselScale();
    int startPx = (int) (carouselIndex * scale);
    int targetVelocityPx = (int) (clampedVelocity * scale);
    // Fling bounds span twice the maximum index in each direction; the index itself is clamped
    // later by moveCarouselIndex.
    int minX = (int) (-maxCarouselIndex() * 2 * scale);
    int maxX = -minX;

    int bestVelocityPx = 0;
    // The error below is at most 0.5, so the starting value 2 guarantees the first trial is taken.
    float bestErr = 2;
    // Tries 11 velocities from 85% to 115% of the target in 3% steps and keeps the one whose
    // natural end lands nearest a whole cover.
    for (int i = -15; i <= 15; i += 3) {
      int testVelocityPx = targetVelocityPx * (i + 100) / 100;
      scroller.forceFinished(true);
      scroller.fling(startPx, 0, testVelocityPx, 0, minX, maxX, 0, 1);
      // End position in covers; its distance from the nearest whole number is the error, e.g. 3.3
      // gives 0.3.
      float err = scroller.getFinalX() / getCarouselScale();
      err = Math.abs(Math.round(err) - err);
      if (err < bestErr) {
        bestErr = err;
        bestVelocityPx = testVelocityPx;
      }
    }

    scroller.forceFinished(true);
    scroller.fling(startPx, 0, bestVelocityPx, 0, minX, maxX, 0, 1);
    // Snaps the end exactly onto a cover, e.g. a final 430 px at scale 140 rounds 3.07 to 3 and
    // ends at 420 px.
    scroller.setFinalX((int) (getCarouselScale() * Math.round(scroller.getFinalX() / getCarouselScale())));
    invalidate();
  }

  @Override
  public void computeScroll() {
    // Runs once per frame and turns Scroller pixel motion into index deltas.
    boolean thisFrameScrolled = scroller.computeScrollOffset();

    if (lastFrameScrolled || thisFrameScrolled) {
      int scrollDelta;
      // On the first animated frame there is no previous x, so the delta is measured from the
      // scroll's start position.
      if (lastFrameScrolled) {
        scrollDelta = scroller.getCurrX() - lastScrollX;
      } else {
        scrollDelta = scroller.getCurrX() - scroller.getStartX();
      }
      float oldCarouselIndex = carouselIndex;
      // Moves of more than 2% of a cover bring up the scroll bar.
      if (Math.abs(scrollDelta) > 0.02f * getCarouselScale()) {
        scrollBar.ping();
      }
      moveCarouselIndex(scrollDelta / getCarouselScale());

      // Give up on the scroll if the carousel index hasn't moved sufficiently.
      if (scrollDelta != 0 && (carouselIndex - oldCarouselIndex) / scrollDelta < 0.1f / getCarouselScale()) {
        // When clamping at either end swallows the motion, the index change per pixel falls below
        // a tenth of the normal 1/scale and the animation stops instead of pushing against the
        // limit.
        scroller.forceFinished(true);
      }

      lastScrollX = scroller.getCurrX();
    }

    boolean oldLastFrameScrolled = lastFrameScrolled;
    lastFrameScrolled = thisFrameScrolled;

    // On the frame the Scroller stops, settle on the nearest cover: animate if it is more than
    // 0.01 covers away, otherwise set it directly.
    if (oldLastFrameScrolled && !thisFrameScrolled) {
      int nearest = getNearestCover();
      if (Math.abs(nearest - carouselIndex) > 0.01f) {
        scrollCarousel(nearest);
      } else {
        moveCarouselIndex(nearest - carouselIndex);
      }
    }
  }

  /**
   * Acquire and release thumbnails depending on their distance from the current carousel index.
   */
  private void acquireBitmaps() {
    // Large thumbs are only released here; acquiring them is left to nearbyAcquirer, which spaces
    // the acquisitions out.
    if (WidgetUtil.isVisible(this)) {
      nearbyAcquirer.schedule();
      for (int i = 0; i < appThumbs.size(); i++) {
        float dist = Math.abs(i - carouselIndex);
        if (dist < SMALL_THUMB_DISTANCE_THRESHOLD) {
          appSmallThumbs.get(i).acquire();
        } else {
          appSmallThumbs.get(i).release();
        }
        if (dist > RELEASE_DISTANCE_THRESHOLD) {
          appThumbs.get(i).release();
        }
      }
    } else {
      // While not visible, both thumb lists are released until visibility returns.
      MagazinesHomeAppList.releaseAll(appThumbs);
      MagazinesHomeAppList.releaseAll(appSmallThumbs);
    }
  }

  /**
   * Event listeners
   */

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == VISIBLE) {
      // Shows the scroll bar briefly each time the window becomes visible.
      scrollBar.ping();
    }
    acquireBitmaps();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (isConstructed) {
      acquireBitmaps();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Reruns acquisition, which releases all thumbs if WidgetUtil.isVisible no longer reports the
    // view as visible.
    acquireBitmaps();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes the size offered by the parent whatever the measure mode, so the carousel fills its
    // allotted space.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  public boolean isLandscape() {
    // Uses the view's own shape, not the device orientation; a square view counts as portrait.
    return getWidth() > getHeight();
  }

  private float getCarouselAreaHeight() {
    // Space above the scroll bar and bottom margin, used to place covers and the Play background
    // vertically.
    return getHeight() - getScrollBarAreaHeight() - bottomMargin;
  }

  private float getScrollBarAreaHeight() {
    return scrollBarAreaHeight;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Update the dimensions of the area where the carousel can be drawn
    if (isLandscape()) {
      // Landscape fits covers to the height, e.g. height 700, scroll bar area 40, margin 20 and
      // text area 40 give referenceHeight 600 and a width near 462.
      leftMargin = margin;
      topMargin = margin;
      bottomMargin = 0;

      referenceHeight = getHeight() - getScrollBarAreaHeight() - topMargin - bottomMargin
          - getTextAreaHeight();
      referenceWidth = referenceHeight / REFERENCE_HEIGHT_WIDTH_RATIO;

    } else {
      leftMargin = margin;
      topMargin = 0;
      bottomMargin = margin;

      // Portrait fits covers to the width, e.g. width 500 gives covers 400 wide and 520 tall.
      referenceWidth = getWidth() * REFERENCE_IMG_SCALE;
      referenceHeight = REFERENCE_HEIGHT_WIDTH_RATIO * referenceWidth;
    }
  }

  /**
   * Functions to calculate geometry
   */

  private static float inv(float x, float scale, float base) {
    // Returns 1 at or below base and falls toward 0 as x grows; with scale 0.5 and base 0, x = 2
    // gives 1/(1+1) = 0.5.
    if (x < base) x = base;
    return 1f / (1f + (x - base) * scale);
  }

  private static int calcShade(float indexDelta) {
    // Shade for lightingFilters: the centered cover gets 255 and no darkening, one cover away 170,
    // two away 127.
    return (int) (255f * inv(Math.abs(indexDelta), SHADE_FACTOR_SCALE, SHADE_FACTOR_BASE));
  }

  private float dot(float a, float b, float x, float y) {
    return a * x + b * y;
  }

  private void calcParams(float indexDelta, float[] xyzw) {
    // Places a cover along a curve: its angle is w degrees per cover, (u - u0, v - v0) is how its
    // unit vector differs from the center's, and the 2x2 map (a b; c d) turns that into x and z.
    // Delta 0 yields all zeros.
    final float R = referenceWidth;

    // Change in angle per app card
    final float w = isLandscape() ? 15f : 10f;

    // Cosine and sine of this app's angle in map-coordinates
    final float u = (float) Math.cos(w * indexDelta * (float) Math.PI / 180F);
    final float v = (float) Math.sin(w * indexDelta * (float) Math.PI / 180F);

    // Cosine and sine of the center app's angle in map-coordinates
    final float u0 = 1f;
    final float v0 = 0f;

    // Map the angular offset from the center app onto the card's position.
    if (isLandscape()) {
      final float angle = 3.95f;
      // angle is in radians and fixes the direction of the curve in landscape.
      final float a = R * (float) Math.cos(angle);
      final float c = R * (float) Math.sin(angle);
      final float b = -c * 5.2f;
      final float d = a * 5.2f;

      final float mx = dot(a, b, u - u0, v - v0);
      final float my = 0;
      final float mz = dot(c, d, u - u0, v - v0);
      final float mw = 0;

      xyzw[0] = mx;
      xyzw[1] = my;
      xyzw[2] = mz;
      xyzw[3] = mw;
    } else {
      final float angle = 0.6f;
      final float a = 1.2f * R * (float) Math.cos(angle);
      final float c = 1.2f * R * (float) Math.sin(angle);
      final float b = c * 2.5f;
      final float d = -a * 2.5f;

      final float mx = dot(a, b, u - u0, v - v0);
      final float my = 0;
      final float mz = dot(c, d, u - u0, v - v0);
      // In portrait, covers with negative delta also turn about the y axis by w degrees per cover;
      // covers with positive delta stay unrotated.
      final float mw = indexDelta > 0 ? 0 : w * indexDelta;

      xyzw[0] = mx;
      xyzw[1] = my;
      xyzw[2] = mz;
      xyzw[3] = mw;
    }
  }

  private void computeDrawParams() {
    // The pool covers indices from just below the carousel index upward, e.g. index 2.95 gives
    // start 3, so an almost centered cover counts as the front one.
    final int startIndex = (int) (carouselIndex + 0.1f);
    for (int i = 0; i < drawParams.size(); i++) {
      drawParams.get(drawParams.size() - 1 - i).index = startIndex + i;
    }

    float clampedCarouselIndex = getClampedCarouselIndex();
    // Nonzero only past either end, at most 0.5 covers, and shown as -30 degrees of rotation per
    // cover.
    float overscroll = carouselIndex - clampedCarouselIndex;

    final float yPersRef = isLandscape() ? 0.7f : -1.5f;
    final float drawAreaHeight = referenceHeight + getTextAreaHeight();

    final float distance;
    if (isLandscape()) {
      distance = 5f * referenceWidth;
    } else {
      distance = 7f * referenceWidth;
    }

    // Set up the projective matrix based on the camera
    for (int i = 0; i < 16; i++) {
      glCameraMatrix[i] = 0;
    }
    // Perspective with focal length distance: w becomes -z, and after moving the scene back by
    // distance a point at z = 0 projects at scale 1.
    glCameraMatrix[0] = distance;
    glCameraMatrix[5] = distance;
    glCameraMatrix[10] = 1f;
    glCameraMatrix[11] = -1f;
    android.opengl.Matrix.translateM(glCameraMatrix, 0, 0, 0, -distance);

    // Calculate the transforms that draw each thumbnail, based on the current carousel index
    for (int i = 0; i < drawParams.size(); i++) {
      DrawParam drawParam = drawParams.get(i);

      int index = drawParam.index;
      if (!isValidCoverIndex(index)) {
        continue;
      }
      float indexDelta = index - clampedCarouselIndex;

      // Calculate the transformation matrix
      android.opengl.Matrix.setIdentityM(glTransformationMatrix, 0);
      calcParams(indexDelta, xyzw);
      android.opengl.Matrix.translateM(glTransformationMatrix, 0, xyzw[0], xyzw[1] - drawAreaHeight
          * yPersRef, xyzw[2]);
      // The rotation pivots about a point one third of the cover width from its left edge instead
      // of the corner.
      android.opengl.Matrix.translateM(glTransformationMatrix, 0, referenceWidth / 3f, 0, 0);
      android.opengl.Matrix.rotateM(glTransformationMatrix, 0, xyzw[3] + -30f * overscroll, 0f, 1f,
          0f);
      android.opengl.Matrix.translateM(glTransformationMatrix, 0, -referenceWidth / 3f, 0, 0);
      // The camera is applied after the cover transform, then the 4x4 result is reduced to a 2D
      // Skia matrix.
      MatrixUtil.leftMul(glTransformationMatrix, glCameraMatrix);

      MatrixUtil.toSkiaMatrix(drawParam.transformation, glTransformationMatrix);

      // Translate by a constant amount (post-transformation)
      drawParam.transformation.postTranslate(leftMargin, getCarouselAreaHeight() - drawAreaHeight
          + drawAreaHeight * yPersRef);

      int c = calcShade(indexDelta);
      drawParam.colorFilter = lightingFilters[c];

      final float fadeThreshold;
      // Covers ahead stay opaque until delta exceeds fadeThreshold, e.g. with 2.25 a delta of 2.5
      // gives 255 - 500*0.25 = 130; on the near side delta -0.5 gives 255 + 500*(-0.25) = 130 and
      // covers vanish past about -0.76.
      if (!isLandscape()) {
        if (isHardwareAccelerated) {
          fadeThreshold = 3.25f;
        } else {
          fadeThreshold = 2.25f;
        }
      } else {
        fadeThreshold = 10;
      }

      // Determine opacity of both the bitmap and the text (where the text fades quicker)
      drawParam.thumbAlpha =
          (int) DotsMathUtil.clamp((int) Math.min(255f + THUMB_FADE_IN_TIME * (.25f + indexDelta),
              255f + -THUMB_FADE_IN_TIME * (indexDelta - fadeThreshold)), 0, 255);
      // Text is opaque at or behind the center and gone by delta 0.85, e.g. 255 - 300*0.5 = 105 at
      // delta 0.5, then scaled by thumbAlpha/255.
      drawParam.textAlpha =
          (int) DotsMathUtil.clamp(255f - THUMB_FADE_IN_TIME * .6f * indexDelta, 0, 255)
          // Modulate with thumbAlpha so the text fades out together with the thumb
              * drawParam.thumbAlpha / 255;

      // Determine the bitmap that we will draw, using the small thumbnail when rezzing
      drawParam.thumb =
          appThumbs.get(index).getBitmap() != null && !nearbyAcquirer.isScrollingFast() ? appThumbs
              .get(index).getBitmap() : appSmallThumbs.get(index).getBitmap();
      // While scrolling fast the small bitmap is used even if the large one is loaded; a
      // degenerate bitmap is dropped and the rezzing frame is drawn at full reference size.
      if (MagazinesHomeTitleWidget.isBitmapDegenerate(drawParam.thumb)) {
        drawParam.thumbScale = 1;
        drawParam.thumbScaledWidth = referenceWidth;
        drawParam.thumbScaledHeight = referenceHeight;
        drawParam.thumb = null; // frame drawn in onDraw
      } else {
        drawParam.thumbScale =
            MagazinesHomeTitleWidget.computeScale(drawParam.thumb, referenceWidth, referenceHeight);
        drawParam.thumbScaledWidth = drawParam.thumbScale * drawParam.thumb.getWidth();
        drawParam.thumbScaledHeight = drawParam.thumbScale * drawParam.thumb.getHeight();
      }

      // Save the exact coverthumb top-left position with respect to the *draw region*
      drawParam.thumbX = 0;
      // In landscape covers are bottom-aligned within the reference height, so differently shaped
      // covers share a baseline above the text.
      drawParam.thumbY = isLandscape() ? referenceHeight - drawParam.thumbScaledHeight : 0;

      // Information for sync status drawing
      drawParam.syncStatusWidth = (int) (drawParam.thumbScaledWidth + 2f);
      // The sync bar starts one pixel left of the cover, is two pixels wider, and its bottom is
      // flush with the cover's bottom edge.
      drawParam.syncStatusX = -1;
      drawParam.syncStatusY = drawParam.thumbScaledHeight - syncStatusDrawHelper.getHeight();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    isHardwareAccelerated = AnimationUtil.isHardwareAccelerated(canvas);

    // Draw params are rebuilt every frame, so any state change only needs an invalidate to show.
    computeDrawParams();

    float clampedCarouselIndex = getClampedCarouselIndex();
    // At what fraction the user is between the first and last cover
    final float curFrac =
        appEntries.size() >= 2 ? clampedCarouselIndex / (appEntries.size() - 1) : 0;

    // The Play background slides in from the right once the index passes the second-to-last cover,
    // e.g. 10 entries and index 8.5 give alpha 0.5, halfway between the right edge and the middle
    // plus margin.
    if (googlePlayBackground != null && isLandscape()
        && clampedCarouselIndex > appEntries.size() - 2) {
      WidgetUtil.clearPaint(paint);
      float xStart = 1f * getWidth();
      float xEnd = 0.5f * getWidth() + leftMargin;
      float scale = 0.333f * getWidth() / googlePlayBackground.getWidth();
      float alpha = (clampedCarouselIndex - (appEntries.size() - 2));

      canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate(alpha * xEnd + (1 - alpha) * xStart, (getCarouselAreaHeight() - googlePlayBackground
          .getHeight() * scale) / 2);
      canvas.scale(scale, scale);
      canvas.drawBitmap(googlePlayBackground, 0, 0, paint);
      canvas.restore();
    }

    // Draws in pool order, highest index first, so covers nearer the carousel index paint over the
    // rest.
    for (int i = 0; i < drawParams.size(); i++) {
      DrawParam drawParam = drawParams.get(i);

      final int index = drawParam.index;
      if (index < 0 || index >= appEntries.size()) {
        continue;
      }
      final float indexDelta = index - carouselIndex;

      final MagazinesHomeAppList.Entry entry = appEntries.get(index);
      final AppDrawState appDrawState = getAppDrawState(entry.id);

      // Everything below is drawn in cover-local units under the cover's projection until this
      // save is restored.
      int drawParamSave = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.concat(drawParam.transformation);

      // Draw the issue name, if needed. Saves and restores the translation.
      if (drawParam.textAlpha > 0) {

        int textAreaTranslationSave = canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // Move to the text area below the cover
        canvas.translate(0, referenceHeight + issueTextPaddingTop);
        WidgetUtil.clearPaint(paint);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setARGB(drawParam.textAlpha, 255, 255, 255);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(issueTextSize);
        float textLeft = 0f, textBottom = issueTextSize;
        canvas.drawText(entry.name, textLeft, textBottom, paint);

        // The archived label takes precedence over the new label; either follows the name after
        // issueTextPaddingRight.
        if (entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED) {
          paint.setColor(ColorHelper.applyAlpha(archivedTextColor, drawParam.textAlpha));
          float newLeft = textLeft + paint.measureText(entry.name) + issueTextPaddingRight;
          canvas.drawText(archivedText, newLeft, textBottom, paint);
        } else if (entry.isNew()) {
          paint.setColor(ColorHelper.applyAlpha(newTextColor, drawParam.textAlpha));
          float newLeft = textLeft + paint.measureText(entry.name) + issueTextPaddingRight;
          canvas.drawText(newText, newLeft, textBottom, paint);
        }

        canvas.restoreToCount(textAreaTranslationSave);
      }

      // Translate to the top-left corner of the appcard image.
      canvas.translate(drawParam.thumbX, drawParam.thumbY);

      WidgetUtil.clearPaint(paint);

      if (isHardwareAccelerated) {
        // The following two calls are needed to get nicer thumb scaling in hardware-accelerated
        // mode.
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
      }

      paint.setColorFilter(drawParam.colorFilter);

      // Draw the card, or fade between card and rezzing frame. Does not save and restore
      // translation.
      if (drawParam.thumb != null) {
        // The thumb is ready to be drawn. Has the user ever seen a frame? If so, redraw the frame
        // and fade between them.
        int rezzingFrameAlpha = 0;
        int thumbAlpha = drawParam.thumbAlpha;
        // Cross-fade: t grows from 0 to 500 ms after the last frame that drew the rezzing frame,
        // so at 250 ms the thumb gets half of thumbAlpha and the frame the rest.
        if (appDrawState.everDrewWireFrame) {
          int t = (int) DotsMathUtil.clamp(appDrawState.timeSinceLastWireFrameMillis(), 0,
              THUMB_FADE_IN_TIME);
          // Keep getting called until we're done animating
          if (t < THUMB_FADE_IN_TIME) {
            // Keeps frames coming until the fade completes, even when nothing else changes.
            postInvalidate();
          }
          thumbAlpha = drawParam.thumbAlpha * t / THUMB_FADE_IN_TIME;
          rezzingFrameAlpha = drawParam.thumbAlpha - thumbAlpha;
        }

        if (thumbAlpha > 0) {
          paint.setAlpha(thumbAlpha);
          canvas.save(Canvas.MATRIX_SAVE_FLAG);
          canvas.scale(drawParam.thumbScale, drawParam.thumbScale);
          canvas.drawBitmap(drawParam.thumb, 0, 0, paint);
          canvas.restore();
        }

        // The fading frame is drawn only with hardware acceleration; in software drawing only the
        // thumb fades in.
        if (rezzingFrameAlpha > 0 && isHardwareAccelerated) {
          paint.setAlpha(rezzingFrameAlpha);
          drawNinePatch(canvas, frameRezzingNinePatch, (int) drawParam.thumbScaledWidth,
              (int) drawParam.thumbScaledHeight, paint);
        }
      } else {
        // Stamped on every frame without a thumb, so the fade starts from the first frame in which
        // the thumb is available.
        appDrawState.didDrawWireFrame();
        // No thumb, so just draw the rezzing frame.
        paint.setAlpha(drawParam.thumbAlpha);
        drawNinePatch(canvas, frameRezzingNinePatch, (int) drawParam.thumbScaledWidth,
            (int) drawParam.thumbScaledHeight, paint);
      }

      // Draw the sync status. Saves and restores the translation.
      if (drawParam.thumbAlpha > 0) {
        syncStatusDrawHelper.setWidth(drawParam.syncStatusWidth);
        syncStatusDrawHelper.setArchiveMode(entry.archiveMode);
        syncStatusDrawHelper.setSyncProgressPermille(entry.getLatestProgressPermille());
        // The icon shows as pressed only for the cover touched at ACTION_DOWN.
        syncStatusDrawHelper.setPressed(touchStartCover == index && touchOnSyncStatus);

        int syncStatusSave = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(drawParam.syncStatusX, drawParam.syncStatusY);
        paint.setAlpha(drawParam.thumbAlpha);
        syncStatusDrawHelper.draw(canvas, paint);
        canvas.restoreToCount(syncStatusSave);
      }

      // Draw a rectangle indicating pressed state. Does not save and restore anything.
      if ((tapState == TAP_PRESSED || tapState == TAP_CLICKED) && touchStartCover == index && !touchOnSyncStatus) {
        // Tints the whole cover with pressedColor while pressed, and for the short clicked period
        // after release.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(pressedColor);
        canvas.drawRect(0, 0, drawParam.thumbScaledWidth, drawParam.thumbScaledHeight, paint);
      }

      canvas.restoreToCount(drawParamSave);
    }

    // Drawn last, in view coordinates, over all covers.
    scrollBar.draw(canvas);
  }

  private void drawNinePatch(Canvas canvas, Drawable drawable, int width, int height, Paint paint) {
    // Correct for NinePatchDrawable's insets
    drawable.getPadding(scratchRect);

    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    // Drawable.draw takes no Paint, so alpha and color filter are copied over from the paint.
    drawable.setAlpha(paint.getAlpha());
    drawable.setColorFilter(paint.getColorFilter());
    // Bounds are widened by the drawable's padding so its visible frame lines up with the width by
    // height area at the origin.
    drawable.setBounds(
        -scratchRect.left,
        -scratchRect.top,
        scratchRect.right + width,
        scratchRect.bottom + height);
    drawable.draw(canvas);
    canvas.restore();
  }

  /**
   * Utility functions for calculating geometry, scaling and positioning.
   */

  private boolean isValidCoverIndex(int index) {
    return index >= 0 && index < appEntries.size();
  }

  /*
   * Get the index of the cover nearest to the current carousel position.
   */
  private int getNearestCover() {
    // Rounds then clamps, so an overscrolled -0.4 gives 0 and 4.5 with 5 entries gives 4.
    return DotsMathUtil.clamp(Math.round(carouselIndex), 0, appEntries.size() - 1);
  }

  /*
   * Find the cover under a given point in view coordinates.
   */
  private DrawParam getCoverUnderViewCoordinates(float x, float y, float[] transformedCoords) {
    // Walks the pool from its end so the cover drawn on top wins where covers overlap; the
    // matrices come from the last computeDrawParams.
    Matrix inverseTransform = scratchMatrix;
    for (int i = drawParams.size() - 1; i >= 0; i--) {
      DrawParam param = drawParams.get(i);
      int index = param.index;
      if (!isValidCoverIndex(index)) {
        continue;
      }
      // Map the coordinates by the inverse transform to get thumb coordinates
      transformedCoords[0] = x;
      transformedCoords[1] = y;
      drawParams.get(i).transformation.invert(inverseTransform);
      // Subtract the thumb top-left coord before doing this transform
      transformedCoords[0] -= param.thumbX;
      transformedCoords[1] -= param.thumbY;
      inverseTransform.mapPoints(transformedCoords);
      // If the point is in the bounding-rectangle of the cover, we have found the cover
      if (DotsMathUtil.inRange(transformedCoords[0], 0, param.thumbScaledWidth)
          && DotsMathUtil.inRange(transformedCoords[1], 0, param.thumbScaledHeight)) {
        // The hit area is the scaled cover only, not the text below it.
        return param;
      }
    }
    return null;
  }

  /** Touch handling: */

  private void initTouchHandlers() {
    // One runnable advances the tap state machine each time its timer fires: prepressed becomes
    // pressed after the tap timeout, pressed becomes long pressed after the long press timeout,
    // clicked returns to default.
    tapDelayedRunnable = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        if (tapState == TAP_PREPRESSED) {
          setTapState(TAP_PRESSED);
        } else if (tapState == TAP_PRESSED) {
          setTapState(TAP_LONG_PRESSED);
          // The long press only raises the context menu when the touch began on a real cover.
          if (isValidCoverIndex(touchStartCover)) {
            longPressEntry = appEntries.get(touchStartCover);
            performLongClick();
          }
        } else if (tapState == TAP_CLICKED) {
          setTapState(TAP_DEFAULT);
        }
      }
    });

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isValidCoverIndex(touchStartCover)) {
          MagazinesHomeAppList.Entry entry = appEntries.get(touchStartCover);

          // Only the centered cover opens its entry or runs the sync action; a side cover opens
          // directly when fully synced (1000 permille), otherwise the carousel animates to it.
          if (touchStartCover == Math.round(carouselIndex)) {
            if (!touchOnSyncStatus) {
              MagazinesHomeActivity.onEntryClick(getContext(), entry);
            } else {
              MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), entry);
            }
          } else {
            if (entry.getLatestProgressPermille() == 1000) {
              // Remembered so the next update lands the carousel on this app.
              scrollToAppId = entry.id;
              MagazinesHomeActivity.onEntryClick(getContext(), entry);
            } else {
              // Go to the tapped cover
              scrollCarousel(touchStartCover);
            }
          }
        }
      }
    });
  }

  /**
   * Entering a timed state posts the shared runnable with the matching platform timeout; any other
   * state cancels it and clears the sync icon press.
   */
  private void setTapState(int newTapState) {
    if (tapState != newTapState) {
      tapState = newTapState;
      invalidate();
      if (tapState == TAP_PREPRESSED) {
        tapDelayedRunnable.postDelayed(ViewConfiguration.getTapTimeout(), 3);
      } else if (tapState == TAP_PRESSED) {
        tapDelayedRunnable.postDelayed(ViewConfiguration.getLongPressTimeout(), 3);
      } else if (tapState == TAP_CLICKED) {
        tapDelayedRunnable.postDelayed(ViewConfiguration.getPressedStateDuration(), 3);
      } else {
        tapDelayedRunnable.cancel();
        setTouchOnSyncStatus(false);
      }
    }
  }

  private void setTouchOnSyncStatus(boolean touchOnSyncStatus) {
    // Redraws only on an actual change, since the pressed highlight depends on it.
    if (this.touchOnSyncStatus != touchOnSyncStatus) {
      this.touchOnSyncStatus = touchOnSyncStatus;
      invalidate();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    DrawParam drawParams = getCoverUnderViewCoordinates(ev.getX(), ev.getY(), transformedTouchCoords);

    int touchedCover = drawParams == null ? -1 : drawParams.index;
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchStartTime = SystemClock.uptimeMillis();
        touchStartCover = touchedCover;
        touchStartX = ev.getX();
        touchStartY = ev.getY();

        if (drawParams != null) {
          syncStatusDrawHelper.setWidth(drawParams.syncStatusWidth);
          // The touch point in cover space, shifted to the sync bar origin, decides whether the
          // icon was hit.
          setTouchOnSyncStatus(syncStatusDrawHelper.overIcon(
              transformedTouchCoords[0] - drawParams.syncStatusX,
              transformedTouchCoords[1] - drawParams.syncStatusY));
        } else {
          setTouchOnSyncStatus(false);
        }

        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        // Touches off every cover, or that stop a running scroll, can never become clicks.
        if (!isValidCoverIndex(touchStartCover)) {
          setTapState(TAP_ABORT);
        } else if (!scroller.isFinished()) { // stop scroller on touch down
          scroller.forceFinished(true);
          setTapState(TAP_ABORT);
        } else {
          setTapState(TAP_PREPRESSED);
        }
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // Release unlocks the scroll bar so it fades after its delay.
        scrollBar.setLock(false);

        velocityTracker.addMovement(ev);
        velocityTracker.computeCurrentVelocity(1000);

        // Velocity in covers per second: pixels per second from the tracker divided by the
        // carousel scale.
        float vel = getCarouselDisplacement(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());

        boolean clicked = false;
        // Decision order: a long press only snaps, a fast enough swipe flings against the finger's
        // direction, a still tap clicks, and anything else snaps to the nearest cover.
        if (tapState == TAP_LONG_PRESSED) {
          scrollCarousel(getNearestCover());
        } else if (Math.abs(getCarouselScale() * vel) > viewConfig.getScaledMinimumFlingVelocity()) {
          flingCarousel(-vel);

        } else if (tapState == TAP_PRESSED || tapState == TAP_PREPRESSED) {
          performClick(); // tap one card
          clicked = true;

        } else {
          scrollCarousel(getNearestCover());
        }
        // Clicked keeps the pressed highlight for the pressed state duration before returning to
        // default.
        setTapState(clicked ? TAP_CLICKED : TAP_DEFAULT);

        velocityTracker.recycle();
        velocityTracker = null;
        touchStartTime = 0;
        break;

      case MotionEvent.ACTION_MOVE:
        velocityTracker.addMovement(ev);
        scroller.forceFinished(true);
        // Measured from the previous event, so dragging left by 70 px at scale 140 advances half a
        // cover.
        moveCarouselIndex(getCarouselDisplacement(touchLastX - ev.getX(), touchLastY - ev.getY()));
        final float startDistance = (float) Math.hypot(touchStartX - ev.getX(), touchStartY - ev.getY());
        // Past the touch slop the gesture is a drag: the tap aborts and the scroll bar stays
        // shown.
        if (startDistance > viewConfig.getScaledTouchSlop()) {
          scrollBar.setLock(true);
          setTapState(TAP_ABORT);
        }
        // Sliding onto another cover cancels the tap even inside the slop.
        if (touchedCover != touchStartCover) {
          setTapState(TAP_ABORT);
        }
        break;
    }

    // Updated for every action, including down, so the first move measures from the down point.
    touchLastX = ev.getX();
    touchLastY = ev.getY();
    // Always consumes the event so the whole gesture reaches this view.
    return true;
  }

  /**
   * Thin position bar: fully shown while locked during a drag, otherwise full for delayBeforeFade
   * after the last ping and then fading out.
   */
  private class ScrollBar {
    private boolean lock = false;
    private long pingTime = 0;
    private final int fadeDuration = ViewConfiguration.getScrollBarFadeDuration();
    private final int delayBeforeFade = 1500;

    private final int bgColor = 0xff333333;
    private final int fgColor;

    public ScrollBar(Context context) {
      Resources res = context.getResources();
      fgColor = res.getColor(R.color.magazines_home_new_color);
    }

    public void ping() {
      pingTime = SystemClock.uptimeMillis();
      invalidate();
    }

    public void setLock(boolean lock) {
      if (this.lock != lock) {
        this.lock = lock;
        ping();
      }
    }

    private int getAlpha() {
      if (lock) {
        return 0xff;
      } else {
        long now = SystemClock.uptimeMillis();
        // Alpha drops linearly from 255 to 0 over fadeDuration, starting delayBeforeFade after the
        // ping; halfway through the fade it is about 127.
        return (int) DotsMathUtil.clamp(0xff - (255L * (now - pingTime - delayBeforeFade)) / fadeDuration,
            0, 0xff);
      }
    }

    public void draw(Canvas canvas) {
      final int alpha = getAlpha();
      // Shown only with more than three entries.
      if (appEntries.size() > 3 && alpha > 0) {
        WidgetUtil.clearPaint(paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(ColorHelper.applyAlpha(bgColor, alpha));

        final float yLoc = getHeight() - (getScrollBarAreaHeight() / 2f) - bottomMargin;
        final float length = getWidth() - leftMargin * 2;

        canvas.drawLine(leftMargin, yLoc, leftMargin + length, yLoc, paint);

        paint.setColor(ColorHelper.applyAlpha(fgColor, alpha));

        final float clampedCarouselIndex = getClampedCarouselIndex();
        // The thumb spans three covers of a track of size - 1 + 3, e.g. 8 entries at index 2 cover
        // 2/10 to 5/10 of the length.
        final float a = clampedCarouselIndex / (appEntries.size() - 1 + 3);
        final float b = (3f + clampedCarouselIndex) / (appEntries.size() - 1 + 3);

        canvas.drawLine(leftMargin + a * length, yLoc, leftMargin + b
            * length, yLoc, paint);

        // Keeps frames coming while the bar is visible so its fade animates.
        postInvalidate();
      }
    }
  }

  /**
   * Acquires large thumbs within 1.5 covers one at a time, nearest first, at most once per
   * ACQUISITION_DELAY and not while scrolling fast, rescheduling itself through the view's handler
   * until none remain.
   */
  class NearbyAcquirer implements Runnable {
    public boolean isScheduled = false;
    public long lastRunTime = Long.MIN_VALUE;

    public void schedule() {
      // A pending run already covers the request, so nothing else is done then.
      if (!isScheduled) {
        run();
      }
    }

    @SuppressLint("NewApi")
    public boolean isScrollingFast() {
      // Below API 14 any running scroll counts as fast, since getCurrVelocity needs 14; otherwise
      // fast means more than one cover per second.
      return !scroller.isFinished()
          && (Build.VERSION.SDK_INT < 14
              || (Math.abs(scroller.getCurrVelocity()) / getCarouselScale()) > 1F);
    }

    private void reschedule(long delayMillis) {
      isScheduled = true;
      Handler handler = getHandler();
      if (handler != null) {
        handler.postDelayed(this, delayMillis);
      }
    }

    @Override
    public void run() {
      // Choose the bitmap closest to the cursor to acquire
      long now = SystemClock.uptimeMillis();
      // Too soon since the last acquisition, e.g. a last run at 1000 and now 1100 waits 151 ms,
      // landing just past the 250 ms gap.
      if (now < lastRunTime + ACQUISITION_DELAY) {
        // Spacing appropriately to minimize discarded bitmap acquisitions
        reschedule(lastRunTime + ACQUISITION_DELAY - now + 1);
      } else if (isScrollingFast()) {
        // Spacing for speedy drawing
        reschedule(25);
      } else {
        lastRunTime = now;
        isScheduled = false;
        int closestIndex = -1;
        float closestDistance = Float.MAX_VALUE;
        int needAcquisitionCount = 0;
        for (int i = 0; i < appThumbs.size(); i++) {
          final float distance = Math.abs(i - carouselIndex);
          if (!appThumbs.get(i).isAcquired() && distance < ACQUIRE_DISTANCE_THRESHOLD) {
            needAcquisitionCount++;
            if (distance < closestDistance) {
              closestDistance = distance;
              closestIndex = i;
            }
          }
        }
        // Acquire the closest one and come back later for the rest
        if (closestIndex != -1) {
          appThumbs.get(closestIndex).acquire();
        }
        // Runs again only when more than the one just acquired still needs loading.
        if (needAcquisitionCount > 1) {
          reschedule(ACQUISITION_DELAY + 1);
        }
      }
    }
  }

  // An object that describes how to draw an app cover at a particular carousel index.
  private static class DrawParam {
    /**
     * Maps cover-local coordinates to view coordinates; filled by computeDrawParams and inverted
     * for hit testing.
     */
    Matrix transformation = new Matrix();
    float thumbX;
    float thumbY;
    float thumbScale;
    float thumbScaledWidth;
    float thumbScaledHeight;
    Bitmap thumb;
    /**
     * Entry index, which may be out of range; drawing and hit testing skip such params.
     */
    int index;
    int thumbAlpha;
    int textAlpha;
    ColorFilter colorFilter;
    int syncStatusWidth;
    float syncStatusX;
    float syncStatusY;
  }

  @Override
  public void saveInstanceState(Bundle outState) {
    // Saves the nearest whole cover rather than the fractional index.
    outState.putFloat(CAROUSEL_INDEX_KEY, getNearestCover());
  }

  @Override
  public void restoreInstanceState(Bundle inState) {
    if (inState != null && inState.containsKey(CAROUSEL_INDEX_KEY)) {
      // Applied by a later update, once entries are loaded.
      restoredCarouselIndex = inState.getFloat(CAROUSEL_INDEX_KEY);
    }
  }

  static final String CAROUSEL_INDEX_KEY = "carouselIndex";
}
