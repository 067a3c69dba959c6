/*
 * Keeps a seekbar, a horizontal list of thumbnails and a text metadata panel pointing at the same
 * post in outline mode. init() wires the listeners: list scrolling updates the middle item,
 * seekbar drags scroll to an index, and an adapter observer polls every 10 ms until the list rests
 * at the initial post. Touches are intercepted here; a GestureDetector feeds drags and flings into
 * a private Scroller, and adjustScroll maps the scroller's x onto the list with
 * setSelectionFromTop, clamping to 0..fullWidth. Every pixel position is derived from adapter
 * widths plus stripMargin, with the first item given half a margin, so fullWidth and the edge
 * thumbnail widths must be computed by the observer first.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.SeekBar;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.EmptyDrawable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsSpace;
import com.google.apps.dots.android.dotslib.widget.HorizontalListView;

/**
 * Sets scroll positions for the magazine outline-mode seekbar and horizontal scrollview.
 * <p>
 * Touch scrolling and flings are driven by a Scroller whose position is mapped onto the wrapped
 * list by finding the first item that ends to the right of the scroll position. Flings are tuned
 * so that they come to rest with an item centered on the screen.
 */
public class MagazinesOutlineModeScrollController implements
    HorizontalListView.ScrollAdjuster, HorizontalListView.TouchEventInterceptor {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeScrollController.class);
  /**
   * Gesture fling velocities are halved and negated before reaching the scroller.
   */
  private static final float FLING_VELOCITY_DIVISOR = 2f;
  private static final int METADATA_FADE_MS = 200;

  private final HorizontalListView thumbnailsView;
  private final MagazinesOutlineModePostArrayAdapter adapter;
  private final Handler handler = new Handler();
  private final DotsSpace header;
  private final DotsSpace footer;
  private final Scroller scroller;
  private final Context context;
  private final MagazinesOutlineModeTextMetadataView textMetadataView;
  private final SeekBar seekbar;

  private final GestureDetector gestureDetector;
  private DataSetObserver adapterObserver;
  private Runnable loopUntilInitialScroll;

  /**
   * Post index passed in; initialPosition is its adapter position, -1 until the first data change
   * resolves it.
   */
  private int initialPostIndex = -1;
  private int initialPosition = -1;
  private int screenWidth = 0;
  private int stripMargin = 0;
  /**
   * The first thumbnail's width sets the base of every pixel computation below; both edge widths
   * size the header and footer.
   */
  private int firstThumbnailWidth = 0;
  private int lastThumbnailWidth = 0;
  /**
   * Scroll range for the scroller: the sum of all widths and margins, e.g. three 100 px items with
   * a 20 px margin give 110 + 120 + 110 = 340.
   */
  private int fullWidth = 0;
  /**
   * isDown holds between ACTION_DOWN and UP or CANCEL; tooFast is true when the horizontal speed
   * exceeds fastScrollVelocityPixels.
   */
  private boolean isDown = false;
  private boolean tooFast = false;
  private int fastScrollVelocityPixels;

  /**
   * Exists only while a finger is down.
   */
  private VelocityTracker tracker = null;

  /**
   * Only stores collaborators; nothing is measured until init() runs.
   */
  public MagazinesOutlineModeScrollController(Context context,
      MagazinesOutlineModeTextMetadataView textMetadataView,
      HorizontalListView thumbnailsView, SeekBar seekbar,
      DotsSpace header, DotsSpace footer,
      MagazinesOutlineModePostArrayAdapter adapter, int initialPostIndex) {
    this.context = context;
    this.textMetadataView = textMetadataView;
    this.thumbnailsView = thumbnailsView;
    this.seekbar = seekbar;
    this.header = header;
    this.footer = footer;
    this.adapter = adapter;
    this.initialPostIndex = initialPostIndex;
    gestureDetector = makeGestureDetector();
    scroller = new Scroller(context);
  }

  @SuppressLint("NewApi")
  public void init() {
    Resources res = context.getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    screenWidth = metrics.widthPixels;
    int screenHeight = metrics.heightPixels;
    int topHeight = res.getDimensionPixelSize(R.dimen.magazines_outline_mode_text_area_height);
    stripMargin = res.getDimensionPixelSize(R.dimen.magazines_outline_mode_strip_margin);
    fastScrollVelocityPixels =
        res.getDimensionPixelSize(R.dimen.magazines_outline_mode_fast_velocity);

    // The adapter is given the screen and strip sizes so items can size themselves.
    adapter.setViewDimensions(screenWidth, screenHeight, topHeight, stripMargin);
    // An empty selector keeps selected items from drawing a highlight.
    thumbnailsView.getWrappedListView().setSelector(new EmptyDrawable());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // slow down the default scroller
      float defaultFriction = ViewConfiguration.getScrollFriction();
      thumbnailsView.getWrappedListView().setFriction(1.6f * defaultFriction);
    }

    // While scrolling, only the seekbar and text follow the middle item; once the list goes idle
    // it snaps that item to the centre once.
    thumbnailsView.getWrappedListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      boolean canRecenter = false;
      Runnable updateMiddleItemRunnable = new Runnable() {
        @Override
        public void run() {
          updateMiddleItem(false);
        }
      };

      @Override
      public void onScroll(AbsListView view,
          int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        if (visibleItemCount > 0) {
          // recentering on idle is only allowed once a scroll has reported visible items
          canRecenter = true;
          // Posted so the middle item is read after this callback returns rather than during it.
          handler.post(updateMiddleItemRunnable);
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (canRecenter) {
              // Cleared so each idle state after reported scrolling triggers one recenter.
              canRecenter = false;
              handler.post(new Runnable() {
                @Override
                public void run() {
                  updateMiddleItem(true);
                }
              });
            }
            break;
        }
      }
    });

    thumbnailsView.setTouchEventInterceptor(this);
    thumbnailsView.setScrollAdjuster(this);

    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags scroll; setSeekbarPosition sets progress with fromUser false, so it
        // cannot loop back here.
        if (fromUser) {
          scrollToIndex(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    adapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // Each data change builds a new polling runnable that re-measures and scrolls until the
        // initial post is centred.
        loopUntilInitialScroll = new Runnable() {

          // Allows at most 100 re-posts, 10 ms apart.
          int tries = 100;

          @Override
          public void run() {
            int adapterCount = adapter.getCount();
            if (adapterCount > 0) {
              int newFirstThumbnailWidth = adapter.getDimensions(0).width;
              int newLastThumbnailWidth = adapter.getDimensions(adapter.getCount() - 1).width;
              fullWidth = 0;

              // the first and last items only get half a margin
              for (int i = 0; i < adapter.getCount(); i++) {
                int margin = (i == 0 || i == adapter.getCount() - 1)
                    ? stripMargin / 2 : stripMargin;
                fullWidth += adapter.getDimensions(i).width + margin;
              }

              // Header and footer are resized only when an edge width changes, not on every tick.
              if (newFirstThumbnailWidth != firstThumbnailWidth
                  || newLastThumbnailWidth != lastThumbnailWidth) {
                firstThumbnailWidth = newFirstThumbnailWidth;
                lastThumbnailWidth = newLastThumbnailWidth;
                setHeaderAndFooterDimensions();
              }
            }

            // The wrapped list also holds a header and footer, so this waits until its count
            // exceeds the adapter's.
            int listViewCount = thumbnailsView.getWrappedListView().getCount();
            if (adapterCount > 0 && listViewCount > adapterCount) {
              int middleItem = getMiddleIndex();
              // When the initial post is centred, its text is shown, the observer is removed and
              // tries goes to -1, so later data changes no longer recompute fullWidth or the edge
              // widths.
              if (middleItem == initialPosition) {
                handleMetadataChange(initialPosition, true);
                removeObserver();
                tries = -1;
              } else {
                maybeScrollToInitialPosition();
              }
            }

            if (tries-- > 0) {
              handler.postDelayed(loopUntilInitialScroll, 10);
            }
          }
        };

        // Resolved here because the post's position is only known once data arrives.
        initialPosition = adapter.getIndexOfPost(initialPostIndex);
        handler.post(loopUntilInitialScroll);
      }
    };

    adapter.registerDataSetObserver(adapterObserver);
  }

  /**
   * Half the screen minus half the edge thumbnail, e.g. 1080 and 300 give 390, so the first and
   * last thumbnails can sit in the centre.
   */
  public void setHeaderAndFooterDimensions() {
    header.setDimensions(0, screenWidth / 2 - firstThumbnailWidth / 2);
    footer.setDimensions(0, screenWidth / 2 - lastThumbnailWidth / 2);
  }

  public void destroy() {
    removeObserver();
  }

  /**
   * The null check lets both destroy() and the polling loop call this.
   */
  protected void removeObserver() {
    if (adapterObserver != null) {
      adapter.unregisterDataSetObserver(adapterObserver);
      adapterObserver = null;
    }
  }

  /**
   * Called repeatedly while the data set fills in, until the list rests at the initial position.
   */
  private void maybeScrollToInitialPosition() {
    // Does nothing while initialPosition is -1 or beyond the adapter count.
    if (isValidIndex(initialPosition)) {
      handleMetadataChange(initialPosition, true);
      scrollToIndex(initialPosition);
    }
  }

  /**
   * When recenter is set, snaps the list to the middle item; otherwise only the seekbar is moved.
   */
  public int updateMiddleItem(boolean recenter) {
    int middle = getMiddleIndex();
    if (middle != -1) {
      handleMetadataChange(middle, recenter);
      if (recenter) {
        scrollToIndex(middle);
      } else {
        setSeekbarPosition(middle);
      }
    }
    return middle;
  }

  /**
   * When recentering, or dragging slowly, the text shows this position. Otherwise the text fades
   * out only if it belongs to another position.
   */
  protected void handleMetadataChange(int position, boolean recenter) {
    // A -1 position, meaning no middle item, leaves the text untouched.
    if (position != -1) {
      if (recenter) {
        textMetadataView.setMetadata(adapter.getMetadata(position), position);
        textMetadataView.fade(AnimationUtil.FADE_IN, METADATA_FADE_MS);
      } else {
        if (isDown && !tooFast) {
          textMetadataView.setMetadata(adapter.getMetadata(position), position);
          textMetadataView.fade(AnimationUtil.FADE_IN, METADATA_FADE_MS);
        } else if (textMetadataView.getCurrentPosition() != position) {
          textMetadataView.fade(AnimationUtil.FADE_OUT, METADATA_FADE_MS);
        }
      }
    }
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < adapter.getCount();
  }

  /**
   * Indices outside 0..count-1 are ignored.
   */
  public void scrollToIndex(int index) {
    if (isValidIndex(index)) {
      setSeekbarPosition(index);
      int thumbnailWidth = adapter.getDimensions(index).width;
      ListView wrapped = thumbnailsView.getWrappedListView();
      int initialPosition = wrapped.getFirstVisiblePosition();
      // The +1 is to account for the header
      View target = wrapped.getChildAt(index + 1 - initialPosition);

      // Offset from the list start at which the item's leading edge must sit to be centred, e.g.
      // screen 1080, width 300, index 2, margin 20: 540 - 150 - 10 = 380.
      int leftEdgeOffset = screenWidth / 2 - thumbnailWidth / 2;
      if (index > 0) {
        leftEdgeOffset -= stripMargin / 2;
      }

      // The child's top is its horizontal position on screen, so an on-screen item is smoothly
      // scrolled by the difference.
      if (target != null) {
        int scrollChange = target.getTop() - wrapped.getScrollY() - leftEdgeOffset;
        if (scrollChange != 0) {
          wrapped.smoothScrollBy(scrollChange, 250);
        }
      } else {
        // An item that is not laid out is jumped to directly.
        thumbnailsView.getWrappedListView().setSelectionFromTop(index + 1, leftEdgeOffset);
      }

      // Synchronises the scroller with the list; for index 0 the left edge equals leftEdgeOffset,
      // so the scroller rests at 0.
      int edge = getLeftEdge(index);
      finishScrollerAt(edge - leftEdgeOffset);
    }
  }

  protected void finishScrollerAt(int x) {
    // abort before and after setting the final position so the scroller ends at x
    scroller.abortAnimation();
    scroller.setFinalX(x);
    scroller.abortAnimation();
  }

  public void setSeekbarPosition(int index) {
    // The max is refreshed on each call; Math.max keeps it at 0 for an empty adapter.
    seekbar.setMax(Math.max(0, (adapter.getCount() - 1)));
    seekbar.setProgress(index);
  }

  public int getMiddleIndex() {
    int position = thumbnailsView.getWrappedListView().pointToPosition(0, screenWidth / 2);
    // The wrapped list runs along the screen's horizontal axis, so the screen centre is the list's
    // y coordinate. Position 0 is the header, and it, the footer and INVALID_POSITION give -1.
    return position > 0 && isValidIndex(position - 1) ? position - 1 : -1;
  }

  /**
   * Set as a side effect of getDeltaFromMiddle and read right after it by findVelocity.
   */
  private int lastDeltaFromMiddleIndex = 0;
  /**
   * True when the previous touch ended on a different middle item than it started on.
   */
  private boolean indexChangedWhileDown = false;
  private int lastIndexOnDown = 0;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        tracker = VelocityTracker.obtain();
        isDown = true;
        indexChangedWhileDown = false;
        lastIndexOnDown = getMiddleIndex();
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (tracker != null) {
          tracker.recycle();
          tracker = null;
        }
        isDown = false;
        // Set before the detector sees this ACTION_UP, because any fling it reports reads this
        // flag in findVelocity.
        indexChangedWhileDown = getMiddleIndex() != lastIndexOnDown;
        break;
    }

    // On UP the tracker is already gone, so tooFast keeps its value from the last move.
    if (tracker != null) {
      tracker.addMovement(event);
      // Units of 1000 give pixels per second, matching the fast-velocity dimension.
      tracker.computeCurrentVelocity(1000);
      float velocity = tracker.getXVelocity();
      tooFast = Math.abs(velocity) > fastScrollVelocityPixels;
    }

    gestureDetector.onTouchEvent(event);
    return true;
  }

  protected GestureDetector makeGestureDetector() {
    return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public void onLongPress(MotionEvent e) {
      }

      @Override
      public boolean onDown(MotionEvent e) {
        // A new touch stops any running scroller animation.
        scroller.abortAnimation();
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityXFloat, float velocityY) {
        // velocityX is backwards from the scroller's velocity
        int velocityX = -(int) (velocityXFloat / FLING_VELOCITY_DIVISOR);

        // Brings the current x up to date so the fling starts where the scroller is now.
        scroller.computeScrollOffset();
        int startx = scroller.getCurrX();
        velocityX = findVelocity(startx, velocityX, 0, fullWidth);
        flingX(scroller, startx, velocityX, 0, fullWidth);

        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        getListViewLeftEdge();
        // distanceX is positive when the finger moves left, which advances the scroller's x.
        scrollX(scroller, (int) distanceX);
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // Raw screen coordinates are used.
        MagazinesOutlineStrip magView = getMagazineStripForCoordinates(
            (int) e.getRawX(), (int) e.getRawY()
            );
        if (magView != null) {
          magView.onSingleTapConfirmed();
        }
        return true;
      }
    });
  }

  private void flingX(Scroller scroller, int startX, int velocityX, int minX, int maxX) {
    scroller.abortAnimation();
    // The range -maxX..2*maxX lets a fling run past either end; adjustScroll then clamps to
    // 0..fullWidth and passes the velocity to the list's edge effect.
    scroller.fling(startX, 0, velocityX, 0, -maxX, maxX * 2, 0, 0);
    startScrollAnimation();
  }

  private void scrollX(Scroller scroller, int dx) {
    scroller.abortAnimation();
    int startX = scroller.getCurrX();
    if (startX < 0 || startX > fullWidth) {
      LOGD.w("BAD SCROLLER POSITION %d", scroller.getCurrX());
    }
    scroller.startScroll(startX, 0, dx, 0);
    startScrollAnimation();
  }

  private void startScrollAnimation() {
    // The scroller does not move views itself; this only requests a redraw of the list.
    thumbnailsView.invalidate();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public boolean adjustScroll() {
    // Returns false while the scroller is still running, or when it has finished with a finger
    // down; true after an edge clamp or a finished scroll with no finger down.
    boolean result = true;
    scroller.computeScrollOffset();
    int currentX = scroller.getCurrX();
    int velocity = (int) scroller.getCurrVelocity();
    if (currentX < 0) {
      finishScrollerAt(0);
      scrollWrappedTo(0);
      thumbnailsView.absorbLeftEdge(velocity);
    } else if (currentX > fullWidth) {
      finishScrollerAt(fullWidth);
      scrollWrappedTo(fullWidth);
      thumbnailsView.absorbRightEdge(velocity);
    } else {
      if (scroller.isFinished()) {
        // A finished scroll recenters only once the finger is up; while it is down only the
        // seekbar and text follow.
        updateMiddleItem(!isDown);
        result = !isDown;
      } else {
        scrollWrappedTo(currentX);
        result = false;
      }
    }
    return result;
  }

  /**
   * Gives the difference between the pixel passed in and the center pixel of the first item
   * that ends to the right of the pixel passed in. Returns 0 if no item ends to its right.
   */
  private int getDeltaFromMiddle(int pixels) {
    // Example: screen 1080, widths 300, margin 20 give a base of 390; item 0 ends at 700, so pixel
    // 600 picks index 0 and 600 - 390 - 155 = 55.
    int deltaFromMiddle = 0;
    int leftPixels = (screenWidth / 2 - firstThumbnailWidth / 2);
    for (int i = 0; i < adapter.getCount(); i++) {
      int rightMargin = i == 0 ? stripMargin / 2 : stripMargin;
      int width = adapter.getDimensions(i).width + rightMargin;
      int next = leftPixels + width;
      if (next > pixels) {
        // Left unchanged when no item ends past the pixel.
        lastDeltaFromMiddleIndex = i;
        deltaFromMiddle = pixels - leftPixels - (width / 2);
        break;
      }
      leftPixels = next;
    }
    return deltaFromMiddle;
  }

  private int getListViewLeftEdge() {
    ListView wrapped = thumbnailsView.getWrappedListView();
    int initialPosition = wrapped.getFirstVisiblePosition();
    View target = wrapped.getChildAt(0);
    // Adds the first visible child's top to the computed edge of the item before it, one less to
    // skip the header.
    return getLeftEdge(initialPosition - 1) + target.getTop();
  }

  /**
   * Gives the left edge pixel of the item at that index
   */
  private int getLeftEdge(int index) {
    // Index 0 or below gives the base; an index past the end gives the total, e.g. base 390,
    // widths 300, margin 20: index 2 gives 390 + 310 + 320 = 1020.
    int width = (screenWidth / 2 - firstThumbnailWidth / 2);
    for (int i = 0; i < adapter.getCount() && i < index; i++) {
      int rightMargin = i == 0 ? stripMargin / 2 : stripMargin;
      width += adapter.getDimensions(i).width + rightMargin;
    }
    return width;
  }

  /**
   * find the first item that ends to the right of the specified pixel and jump the list to that one
   */
  private void scrollWrappedTo(int pixels) {
    if (pixels < 0) {
      LOGD.w("WARNING: pixels < 0");
    } else if (pixels > fullWidth) {
      LOGD.w("WARNING: pixels > fullWidth");
    }
    // pixels is the list's scroll offset: at 0, item 0 is placed 390 px from the list start in the
    // example above, which centres it.
    int width = (screenWidth / 2 - firstThumbnailWidth / 2);
    for (int i = 0; i < adapter.getCount(); i++) {
      int rightMargin = i == 0 ? stripMargin / 2 : stripMargin;
      int next = width + adapter.getDimensions(i).width + rightMargin;
      if (next > pixels) {
        // i + 1 skips the header; the offset is negative once the item's leading edge has scrolled
        // past the list start.
        thumbnailsView.getWrappedListView().setSelectionFromTop(i + 1, width - pixels);
        break;
      }
      width = next;
    }
  }

  private MagazinesOutlineStrip getMagazineStripForCoordinates(int screenX, int screenY) {
    for (int i = 0; i < thumbnailsView.getWrappedListView().getChildCount(); i++) {
      View rotatedView = thumbnailsView.getWrappedListView().getChildAt(i);
      // The list is rotated, so screen Y is tested as the list's x and screen X as its y.
      if (isEventWithinView(rotatedView, screenY, screenX)) {
        if (rotatedView instanceof RotateLayout) {
          View stripOrSpacer = ((RotateLayout) rotatedView).getChildAt(0);
          if (stripOrSpacer instanceof MagazinesOutlineStrip) {
            MagazinesOutlineStrip strip = (MagazinesOutlineStrip) stripOrSpacer;
            for (int j = 0; j < strip.getChildCount(); j++) {
              View child = strip.getChildAt(j);
              if (child instanceof CacheableAttachmentView || child instanceof DotsSpace) {
                int childStartY = child.getTop() - strip.getScrollY();
                int childEndY = child.getBottom() - strip.getScrollY();
                if (screenY >= childStartY && screenY <= childEndY) {
                  return strip;
                }
              }
            }
          }
        }
        // Only the first child containing the point is checked; null unless it is a RotateLayout
        // holding a strip with an attachment or space child covering screenY.
        return null;
      }
    }
    return null;
  }

  private boolean isEventWithinView(View view, int x, int y) {
    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    // Rect.contains excludes the right and bottom edges.
    return rect.contains(x, y);
  }

  /**
   * Searches for a fling velocity that brings an item to rest as close to the middle of the screen
   * as possible, by sampling flings with a throwaway Scroller.
   */
  private int findVelocity(int startx, int velocityX, int minimumX, int maximumX) {
    int bestVelocityX = velocityX;
    int bestAbsVelocityDelta = Integer.MAX_VALUE;
    int current = getMiddleIndex();
    // Each round samples one fling, scores how far the screen centre lands from the nearest item
    // centre, and moves velocity toward zero by half that distance, or by 1 under 10 px.
    for (int i = 0; i < 200; i++) {
      Scroller sampleScroller = new Scroller(context);
      flingX(sampleScroller, startx, velocityX, minimumX, maximumX);
      sampleScroller.computeScrollOffset();
      // Samples that land outside minimumX..maximumX end the search, keeping the best so far.
      if (sampleScroller.getFinalX() < minimumX || sampleScroller.getFinalX() >= maximumX) {
        break;
      }
      int middlePixels = sampleScroller.getFinalX() + screenWidth / 2;
      int delta = getDeltaFromMiddle(middlePixels);
      int absDelta = Math.abs(delta);
      int multiplier = 1;
      // Landing on the item that was already centred, after a touch that did not change it, is
      // penalised by half its width and reverses the step so velocity grows, pushing the fling
      // onto a neighbour.
      if (lastDeltaFromMiddleIndex == current && !indexChangedWhileDown) {
        multiplier = -1;
        absDelta += adapter.getDimensions(current).width / 2;
      }
      if (absDelta < bestAbsVelocityDelta) {
        bestVelocityX = velocityX;
        bestAbsVelocityDelta = absDelta;
      }
      if (bestAbsVelocityDelta <= 1) {
        break;
      }
      // For example, a distance of 40 gives a step of 20, and a distance of 7 gives 1.
      int step = absDelta < 10 ? 1 : absDelta / 2;
      if (velocityX > 0) {
        velocityX -= (step * multiplier);
        if (velocityX < 0) {
          // Velocity is never allowed to change sign; the best sample found so far is returned
          // instead.
          return bestVelocityX;
        }
      } else {
        velocityX += (step * multiplier);
        if (velocityX > 0) {
          return bestVelocityX;
        }
      }
      if (velocityX == 0) {
        break;
      }
    }
    return bestVelocityX;
  }
}
