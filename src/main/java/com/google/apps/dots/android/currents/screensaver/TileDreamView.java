/*
 * Runs a screensaver that pans a grid of tiles leftward at a steady rate and can zoom one tile
 * into a full-screen detail view that pans slowly before fading back to the grid. restart() runs
 * the adapter's restart and emptiness check on a single background thread, then on the main
 * handler shows either a zero-state label or a fresh grid. introduceRunnable repeatedly asks the
 * adapter for a new column off the main thread, then places and animates it on the main thread,
 * evicting the oldest columns once the grid is full. A Choreographer frame callback moves the grid
 * and detail view on every frame, and a State field, changed by taps, flings, timers and animation
 * callbacks, decides which of them moves and which gestures act. stop() cancels the frame loop and
 * pending timers; restart() or pendRestart() plus a later layout change starts the cycle again.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.google.android.apps.currentsdev.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Presents a scrolling grid of tiles.
 */
@TargetApi(16)
public class TileDreamView extends FrameLayout implements Constants {

  private static final ScreensaverLog LOG = ScreensaverLog.get(TileDreamView.class);
  /**
   * Adapter calls that may be slow (restart, isEmpty, newTileColumn, getDetailView) run here one
   * at a time in submission order; their results are posted back through handler before any view
   * is touched.
   */
  private final Executor background = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler();
  private final TileAdapter adapter;
  private final Random random;
  /**
   * Columns now in the grid, oldest at the head: makeRoomIfNecessary removes from the head and
   * introduceTileColumn appends at the tail; the sum of their gridWidth values is compared with
   * numCols.
   */
  private final Queue<TileColumn> tileColumns = new LinkedList<>();
  private final Context context;
  /**
   * Pixel width of one column: view width divided by the visible column count, set in initGrid.
   */
  private int colWidth;
  /**
   * Set by onDown or randomlyShowDetailRunnable, then consumed and cleared by transitionToDetail.
   */
  private Tile pressedTile;
  private final FrameLayout gridView;
  private final FrameLayout detailView;
  private final GestureDetector gestureDetector;

  private final ZeroStateView zeroStateView;
  private final Runnable onExit;

  private boolean isLandscape;

  /**
   * After initGrid this is the visible column count plus one extra column that lies off screen.
   */
  private int numCols;
  private int rowHeight;
  private String detailTileId;
  /**
   * nanoTime at which the latest eviction shift finishes, or 0 before the first column is placed;
   * used to offset the pan after a shift and to time the next introduction after leaving the
   * detail view.
   */
  private long lastShift;
  /**
   * Milliseconds the pan needs to move one column at 1 px per 100 ms: colWidth * 100, so a 640 px
   * column gives 64000 ms.
   */
  private int delayIntroduction;
  private float aspectRatio;
  /**
   * Extra pixel width given to detailView beyond the screen width.
   */
  private int detailOverflow;
  private int detailLabelViewGravity;
  /**
   * nanoTime origin of the grid pan; makeRoomIfNecessary advances it by the time it compensates
   * for.
   */
  private long gridViewPanEpoch;
  private long detailViewPanEpoch;
  private View detailLabelView;
  private boolean hasPendingRestart;
  private boolean stopped;

  /**
   * Time of the last touch or grid start; more than 30 s since then counts as idle and allows a
   * tile to open on its own.
   */
  private long interactionEpoch;

  private enum State {
    SHOWING_NOTHING, SHOWING_ZERO_STATE, SHOWING_GRID, UPDATING_GRID, TRANSITIONING_TO_DETAIL,
        SHOWING_DETAIL, TRANSITIONING_TO_GRID;

    /**
     * The detail view pans while it is shown and while it fades out.
     */
    public boolean isDetailVisible() {
      return this == SHOWING_DETAIL || this == TRANSITIONING_TO_GRID;
    }

    /**
     * The grid keeps its position while a tile zooms in and while the detail view is shown;
     * positionGrid brings it up to date when the detail view hands back.
     */
    public boolean isGridVisible() {
      return this == SHOWING_GRID || this == TRANSITIONING_TO_GRID || this == UPDATING_GRID;
    }
  }

  private State state = State.SHOWING_NOTHING;
  private int numRows;
  private Point viewBounds = new Point();
  private final Choreographer choreographer;

  /**
   * Collaborating class providing tiles for the grid.
   */
  public interface TileAdapter {

    /**
     * Return true if there are are no current tiles. TileDream will prepare to show the zero state
     * and invoke onClickZeroStateLabel in response to any user interaction.
     */
    boolean isEmpty();
    
    /**
     * Tells the adapter to retrieve current content
     */
    void restart();

    /**
     * Called on the background thread; maxWidthCols limits how wide the returned column may be,
     * and returning null makes the view restart.
     */
    TileColumn newTileColumn(Context context, int numRows, float aspectRatio, int maxWidthCols,
        Runnable onTap);

    /**
     * Called on the background thread; returning null sends the view straight back to the grid.
     */
    View getDetailView(Context context, String tileId, Runnable onExit);

    /**
     * Called on the main thread; after a tile has been placed, v is the ViewFlipper wrapping the
     * adapter's view, since introduceTileColumn replaces Tile.v.
     */
    void recycleTile(View v, String tileId);

    void recycleDetailView(View v, String detailTileId);

    int getZeroStateLabelText();
    
    int getZeroStateLabelIcon();

    void onClickZeroStateLabel();
  }

  /**
   * Set of unique Tiles that are introduced simultaneously and scroll off the screen as one.
   */
  public static class TileColumn {
    /**
     * Number of grid columns the set takes up; summed over the queue to decide when the grid is
     * full.
     */
    final int gridWidth;
    final Tile[] tiles;

    public TileColumn(int gridWidth, Tile... tiles) {
      this.gridWidth = gridWidth;
      this.tiles = tiles;
    }
  }

  /**
   * A TileColumn consists of one or more Tiles that occupy a contiguous rectangle in a grid.
   * A Tile contains a implementation-specific View, and a reference to a tile object within
   * the implementation.
   */
  public static class Tile {
    final String id;
    /**
     * Replaced by a ViewFlipper wrapping this view when the tile is added to the grid.
     */
    View v;
    /**
     * When false, taps and the idle timer do not open this tile.
     */
    boolean hasDetail = true;
    final int gridWidth;
    final int gridHeight;
    /**
     * Cell offset of the tile inside its column, in grid units.
     */
    final int gridX;
    final int gridY;

    public Tile(String id, View v, int gridWidth, int gridHeight, int gridX, int gridY) {
      this.id = id;
      this.v = v;
      this.gridWidth = gridWidth;
      this.gridHeight = gridHeight;
      this.gridX = gridX;
      this.gridY = gridY;
    }
  }

  /**
   * Re-posts itself after every frame, so panning continues until stop() or makeRoomIfNecessary
   * removes it.
   */
  private Choreographer.FrameCallback panFrameCallback = new Choreographer.FrameCallback() {
    @Override
    public void doFrame(long frameTimeNanos) {
      if (state.isGridVisible()) {
        positionGrid(frameTimeNanos);
      }
      if (state.isDetailVisible()) {
        // Milliseconds since the detail view appeared; dt / 100 is long division, giving 1 px per
        // 100 ms, so 5000 ms moves it 50 px.
        long dt = (frameTimeNanos - detailViewPanEpoch) / 1000000;
        float tx = dt / 100;
        detailView.setTranslationX((int) -tx);
        // The label moves right by the amount its parent moves left, so it holds still on screen;
        // with RIGHT gravity it is also pulled left by detailOverflow, since detailView is that
        // much wider than the screen.
        if (detailLabelView != null) {
          if (detailLabelViewGravity == Gravity.RIGHT) {
            tx -= detailOverflow;
          }
          detailLabelView.setTranslationX((int) tx);
        }
        if (state == State.SHOWING_DETAIL) {
          // TODO: Find a way to determine this time allow enough time after
          // transitions are done and should be safe no matter how slow the images load
          if (dt >= 10000 - 400) {
            positionGrid(frameTimeNanos);
            transitionToGrid();
          }
        }
      }
      choreographer.postFrameCallback(panFrameCallback);
    }
  };

  public TileDreamView(Context context, TileAdapter adapter, Runnable onExit) {
    super(context);

    this.context = context;
    gestureDetector =
        new GestureDetector(context, new TileGestureDetector());

    this.adapter = adapter;
    random = new Random();
    this.onExit = onExit;
    this.choreographer = Choreographer.getInstance();

    setBackgroundColor(Color.BLACK);

    zeroStateView = new ZeroStateView(context);
    zeroStateView.setVisibility(View.GONE);
    zeroStateView.setText(adapter.getZeroStateLabelText());
    zeroStateView.setTextColor(Color.WHITE);
    zeroStateView.setTextSize(20.0f);
    zeroStateView.setCompoundDrawablesWithIntrinsicBounds(
        adapter.getZeroStateLabelIcon(), 0, 0, 0);
    zeroStateView.setCompoundDrawablePadding(8);
    zeroStateView.setAlpha(0.5f);
    zeroStateView.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    addView(zeroStateView, lp);

    gridView = new FrameLayout(context);
    // The large fixed width leaves room inside gridView for tiles placed beyond the right edge of
    // the screen before they slide in.
    gridView.setLayoutParams(new FrameLayout.LayoutParams(20000, LayoutParams.MATCH_PARENT));
    gridView.setBackgroundColor(Color.BLACK);
    gridView.setVisibility(View.GONE);
    addView(gridView);

    detailView = new FrameLayout(context);
    detailView.setVisibility(View.GONE);
    detailView.setBackgroundColor(Color.BLACK);
    addView(detailView);

    // Consumes the flag set by pendRestart, so a restart waits for the next layout and initGrid
    // reads the new size from getWidth and getHeight.
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        if (hasPendingRestart) {
          LOG.d(false, "onLayoutChange after a pending restart. new(%s,%s,%s,%s) old(%s,%s,%s,%s)",
              left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
          hasPendingRestart = false;
          restart();
        }
      }
    });
  }

  /**
   * Background work already queued still runs, but its main-thread follow-ups check stopped and
   * return early.
   */
  public void stop() {
    LOG.d(false, "stop()");
    stopped = true;
    handler.removeCallbacks(restartRunnable);
    choreographer.removeFrameCallback(panFrameCallback);
    handler.removeCallbacks(introduceRunnable);
    handler.removeCallbacks(randomlyShowDetailRunnable);
    numRows = 0;
  }

  public void reset() {
    LOG.d(false, "reset()");
    // Force all Tiles to be rebuilt the next time the screensaver is started.
    numRows = 0;
  }

  /**
   * Pend a restart to occur when the view receives a new layout event.
   */
  public void pendRestart() {
    LOG.d(false, "pendRestart()");
    hasPendingRestart = true;
  }

  /**
   * showNothing hides everything at once; stopped is cleared so the posted result applies unless
   * stop() runs before it arrives.
   */
  public void restart() {
    LOG.d(false, "restart()");
    stopped = false;
    showNothing();
    background.execute(new Runnable() {
      @Override
      public void run() {
        adapter.restart();
        final boolean isEmpty = adapter.isEmpty();
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (stopped) {
              return;
            }
            if (isEmpty) {
              showZeroState();
            } else {
              initGrid();
            }
          }
        });
      }
    });
  }

  private void showZeroState() {
    setState(State.SHOWING_ZERO_STATE);
    zeroStateView.reset();
    zeroStateView.setVisibility(View.VISIBLE);
  }

  private void showNothing() {
    setState(State.SHOWING_NOTHING);
    zeroStateView.setVisibility(View.GONE);
    gridView.setVisibility(View.GONE);
    detailView.setVisibility(View.GONE);
  }

  /**
   * Set up the grid from a clean slate.
   */
  private void initGrid() {
    // showGrid runs before the old views are cleared so that any open detail view is handed back
    // to the adapter.
    gridView.setVisibility(View.VISIBLE);
    showGrid();
    gridView.removeAllViews();
    for (TileColumn tc : tileColumns) {
      for (Tile t : tc.tiles) {
        adapter.recycleTile(t.v, t.id);
      }
    }
    tileColumns.clear();

    viewBounds = new Point(getWidth(), getHeight());
    isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // For example, landscape 1920x1080 gives colWidth 640, rowHeight 360, aspectRatio about 1.78
    // and numCols 4; portrait 1080x1920 gives colWidth 540, rowHeight 640 and numCols 3.
    numRows = 3;
    numCols = isLandscape ? 3 : 2;
    colWidth = viewBounds.x / numCols;
    rowHeight = viewBounds.y / numRows;
    aspectRatio = (float) colWidth / rowHeight;
    // Incremented after colWidth is computed, so the extra column does not shrink the tiles.
    numCols++;
    delayIntroduction = colWidth * 100;
    LOG.d(false, "delayIntroduction=" + delayIntroduction);
    detailOverflow = 100;
    detailView.setLayoutParams(new FrameLayout.LayoutParams(viewBounds.x + detailOverflow,
        LayoutParams.MATCH_PARENT));

    // Clearing pending callbacks keeps a second introduce loop from running beside the one posted
    // below.
    handler.removeCallbacks(showingGridRunnable);
    handler.removeCallbacks(introduceRunnable);

    // Asynchronously generate and handle introduction of tiles.
    handler.post(introduceRunnable);

    // Position gridView according to a monotonic pan rate.
    gridViewPanEpoch = System.nanoTime();
    lastShift = 0;

    interactionEpoch = System.nanoTime();
    // Removing first leaves exactly one frame callback pending.
    choreographer.removeFrameCallback(panFrameCallback);
    choreographer.postFrameCallback(panFrameCallback);
  }

  private void positionGrid(long nanos) {
    // Long division gives whole pixels at 1 px per 100 ms; the extra -colWidth keeps one column
    // off screen to the left. Example: 5 s after the epoch, translationX is -50 - colWidth.
    float tx = (nanos - gridViewPanEpoch) / 1000000 / 100;
    gridView.setTranslationX((int) -tx - colWidth);
  }

  /**
   * Locate the Tile that is under the finger when the user touches the screen.
   */
  private Tile locateTile(MotionEvent event) {
    // Tiles sit at 0,0 in gridView and are placed by translation, so the touch is moved into
    // gridView's space and tested against each tile's translated box; edges are excluded and the
    // first match in queue order wins.
    float ex = event.getX();
    float ey = event.getY();

    // Account for grid scrolling before figuring out which tile was hit.
    ex -= gridView.getTranslationX();
    ey -= gridView.getTranslationY();

    for (TileColumn c : tileColumns) {
      for (Tile t : c.tiles) {
        float x = t.v.getTranslationX();
        float y = t.v.getTranslationY();
        float x2 = x + t.v.getWidth();
        float y2 = y + t.v.getHeight();
        boolean inx = ex > x && ex < x2;
        boolean iny = ey > y && ey < y2;

        LOG.d(false, String.format("down ex=%s ey=%s x=%s y=%s x2=%s y2=%s",
            ex, ey, x, y, x2, y2));
        if (inx && iny) {
          return t;
        }
      }
    }

    return null;
  }

  /**
   * Swipe from the single view of a Tile to a grid scrolling across the screen.
   */
  private void transitionToGrid() {
    setState(State.TRANSITIONING_TO_GRID);
    LOG.d(false, "transitionToGrid()");
    gridView.setVisibility(View.VISIBLE);
    // After the 400 ms fade, showGrid hands back the detail view and introductions resume after
    // whatever is left of delayIntroduction since the last shift, never less than zero: with 64000
    // ms and a shift 20000 ms ago, the wait is 44000 ms.
    detailView.animate().setDuration(400).alpha(0).setListener(new AnimatorAdapter() {
      public void onAnimationEnd(Animator animation) {
        // introduceRunnable re-posts itself while the grid is hidden, so it is removed before
        // being posted again to keep one copy pending.
        handler.removeCallbacks(introduceRunnable);
        showGrid();
        long dt = (System.nanoTime() - lastShift) / 1000000;
        LOG.d(false, "dt = " + dt);
        handler.postDelayed(introduceRunnable, Math.max(delayIntroduction - dt, 0));
      };
    }).start();
  }

  private void showGrid() {
    setState(State.SHOWING_GRID);
    zeroStateView.setVisibility(View.GONE);
    detailView.setVisibility(View.GONE);
    // detailView holds at most the one child added in transitionToDetail, handed back with the id
    // it was made for.
    if (detailView.getChildCount() > 0) {
      final View c = detailView.getChildAt(0);
      adapter.recycleDetailView(c, detailTileId);
      detailTileId = null;
    }
    detailView.removeAllViews();
  }

  private void transitionToDetail() {
    LOG.d(false, "transitionToDetail()");
    // Both checks return without changing state, so a tap on empty space or on a tile without
    // detail does nothing.
    if (pressedTile == null) {
      LOG.d(false, "Pressed is null");
      return;
    }
    if (!pressedTile.hasDetail) {
      LOG.d(false, "Pressed has no detail");
      return;
    }
    setState(State.TRANSITIONING_TO_DETAIL);
    // The cast holds because introduceTileColumn wraps every placed tile's view in a ViewFlipper.
    final ViewFlipper vf = (ViewFlipper) pressedTile.v;
    vf.setAlpha(0f);
    detailTileId = pressedTile.id;
    // Cleared so a later tap cannot reuse the same tile.
    pressedTile = null;

    final int oldWidth = vf.getWidth();
    final int oldHeight = vf.getHeight();
    float oldTranslationX = vf.getTranslationX();
    float oldTranslationY = vf.getTranslationY();
    final int newWidth = getWidth();
    final int newHeight = getHeight();
    LOG.d(false, "newWidth " + newWidth + " windowx " + viewBounds.x);
    // Scaling about the default center pivot and moving the left edge to tx on screen makes the
    // tile fill the view; a 640x360 tile on 1920x1080 gets factors 3 and 3, tx 640 and ty 360, so
    // its center lands at 960,540.
    final float xFactor = (float) newWidth / oldWidth;
    final float yFactor = (float) newHeight / oldHeight;

    // Adjust translation so that view remains centered within the displayed window.
    int tx = (newWidth - oldWidth) / 2;
    int ty = (newHeight - oldHeight) / 2;

    vf.animate().setInterpolator(new AccelerateDecelerateInterpolator())
        .setStartDelay(0).scaleX(xFactor).alpha(1).translationX(-gridView.getTranslationX() + tx)
        .scaleY(yFactor).translationY(ty).setDuration(200).setListener(new AnimatorAdapter() {
          public void onAnimationEnd(Animator animation) {
            // Setting the epoch and state here starts the detail pan in panFrameCallback; alpha is
            // reset because transitionToGrid leaves detailView faded to 0.
            detailViewPanEpoch = System.nanoTime();
            setState(State.SHOWING_DETAIL);
            gridView.setVisibility(View.GONE);
            detailView.setAlpha(1f);
            detailView.setTranslationX(detailOverflow);
            detailView.bringToFront();
            detailView.setVisibility(View.VISIBLE);
            // The detail view is built on the background thread; a null result goes back to the
            // grid through handler.
            background.execute(new Runnable() {
              @Override
              public void run() {
                final View v = adapter.getDetailView(context, detailTileId, onExitRunnable);
                if (v == null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      transitionToGrid();
                    }
                  });
                } else {
                  v.setAlpha(0f);
                  detailLabelView = v.findViewById(R.id.screensaver_detail_label);
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      detailView.addView(v);
                      v.animate().alpha(1).setDuration(500).start();
                      if (detailLabelView != null) {
                        FrameLayout.LayoutParams labelViewLP =
                            (FrameLayout.LayoutParams) detailLabelView.getLayoutParams();
                        // Portrait always puts the label at the bottom; landscape keeps the
                        // gravity from the adapter's layout.
                        detailLabelViewGravity = isLandscape ? labelViewLP.gravity : Gravity.BOTTOM;
                        labelViewLP.gravity = detailLabelViewGravity;

                        // Set the label width/height to the screen bound.
                        // The label placement and animation depends on
                        // detailView.translationX,
                        // but detailView.width is larger by the detailOverflow (which means labels
                        // won't be aligned with the right edge of the display) and also
                        // updated later. Also, set
                        // the label alpha to 0 first so labels won't show up prematurely before
                        // jumping back to the center.
                        if (detailLabelViewGravity == Gravity.BOTTOM) {
                          detailLabelView.getLayoutParams().width = viewBounds.x;
                        } else {
                          detailLabelView.getLayoutParams().height = viewBounds.y;
                        }
                        // Hide the label initially to make labels surface at the same time.
                        detailLabelView.setAlpha(0f);
                        detailLabelView.animate()
                          .alpha(1.0f)
                          .setDuration(500)
                          .setStartDelay(1000).start();
                      }
                    }
                  });
                }
              }
            });

            // After transition's done, reset the temporary view changes.
            vf.setScaleX(1);
            vf.setScaleY(1);
            vf.setTranslationX(oldTranslationX);
            vf.setTranslationY(oldTranslationY);
            // Clearing the flip animations lets showNext switch back to the tile's content at
            // once, while gridView is hidden.
            vf.setInAnimation(null);
            vf.setOutAnimation(null);
            vf.showNext();
          }
        }).start();

    // With two children, showNext shows the black placeholder during the zoom, and bringToFront
    // draws the zooming tile above its neighbours.
    vf.showNext();
    vf.bringToFront();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Any touch resets the idle timer used in introduceTileColumn.
    interactionEpoch = System.nanoTime();

    // In the zero state any touch event, including a down, notifies the adapter and exits.
    if (state == State.SHOWING_ZERO_STATE) {
      adapter.onClickZeroStateLabel();
      onExit.run();

    } else {
      // Only the pressed highlight is cleared here; pressedTile stays set so the tap listener,
      // which runs next, can still open it.
      if (state == State.SHOWING_GRID) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL
            || event.getAction() == MotionEvent.ACTION_UP) {
          if (pressedTile != null) {
            pressedTile.v.setPressed(false);
          }
        }
      }
      gestureDetector.onTouchEvent(event);
    }
    // Returning true keeps the whole gesture coming to this view.
    return true;
  }

  private final Runnable showingGridRunnable = new Runnable() {
    @Override
    public void run() {
      // Posted once the grid is full, after the leave animations, to let taps and flings act
      // again.
      setState(State.SHOWING_GRID);
    }
  };

  private final Runnable randomlyShowDetailRunnable = new Runnable() {
    @Override
    public void run() {
      // The state is checked again because it may have changed since this was scheduled.
      if (state != State.SHOWING_GRID || tileColumns.isEmpty()) {
        return;
      }
      // A uniform random index is reached by stepping an iterator, since the queue has no indexed
      // access.
      int col = random.nextInt(tileColumns.size());
      Iterator<TileColumn> cols = tileColumns.iterator();
      TileColumn tc = cols.next();
      while (col-- > 0) {
        tc = cols.next();
      }
      if (tc.tiles.length == 0) {
        return;
      }
      Tile t = tc.tiles[random.nextInt(tc.tiles.length)];
      if (t == null || !t.hasDetail) {
        return;
      }
      pressedTile = t;
      transitionToDetail();
    }
  };

  private final Runnable onExitRunnable = new Runnable() {

    @Override
    public void run() {
      if (onExit != null) {
        // Posting makes onExit run later on the handler's thread, whichever thread calls this.
        handler.post(onExit);
      }
    }
  };

  /**
   * Queue up more tiles if necessary; rotate the "next" tiles up to the current spot to create an
   * "infinite scroll" experience.
   */
  private final Runnable introduceRunnable = new Runnable() {
    public void run() {
      if (state != State.SHOWING_GRID && state != State.UPDATING_GRID) {
        handler.postDelayed(this, delayIntroduction);
        return;
      }

      setState(State.UPDATING_GRID);

      // Ensure that we consume all holes so that tiles will eventually start
      // getting recycled.
      int remainingCols = numCols - getExistingCols();
      // With numCols 4 and 3 columns in place, the next column may be 1 wide; with all 4 in place,
      // up to 4 wide, which then forces evictions.
      final int maxCols = remainingCols == 0 ? numCols : remainingCols;

      background.execute(new Runnable() {
        @Override
        public void run() {
          final TileColumn tileColumn =
              adapter.newTileColumn(context, numRows, aspectRatio, maxCols, onExitRunnable);
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (stopped) {
                return;
              }
              // A null column means the adapter has nothing to add, so the whole view restarts.
              if (tileColumn == null) {
                restart();
              } else {
                introduceTileColumn(tileColumn);
              }
            }
          });
        }
      });
    }
  };

  /**
   * Returns 0 for an empty queue.
   */
  private int getExistingCols() {
    int existingCols = 0;
    for (TileColumn tc : tileColumns) {
      existingCols += tc.gridWidth;
    }
    return existingCols;
  }

  // TODO: precompute this?
  private int makeRoomIfNecessary(int cols) {
    setState(State.UPDATING_GRID);
    int waitTime = 0;
    int existingCols = getExistingCols();

    int colsToMove = existingCols + cols - numCols;
    if (colsToMove > 0) {
      waitTime = 700;
      int shiftX = 0;
      while (colsToMove > 0) {
        TileColumn toRemove = tileColumns.remove();
        colsToMove -= toRemove.gridWidth;

        int startX = 0;
        // An absolute target: evicted tiles end just left of gridView's origin, over a random 500
        // to 999 ms each.
        int finalX = startX - toRemove.gridWidth * colWidth;

        for (final Tile t : toRemove.tiles) {
          int duration = random.nextInt(500) + 500;
          t.v.animate().setStartDelay(0).translationX(finalX).setInterpolator(
              new DecelerateInterpolator(1.0f)).setDuration(duration)
              .setListener(removeAfterAnimation(t.v, t.id)).start();
        }
        // Columns that stay slide left by the total evicted width, starting after 200 ms.
        shiftX -= toRemove.gridWidth * colWidth;
      }

      // TODO: handle holes.
      for (TileColumn tc : tileColumns) {
        for (Tile t : tc.tiles) {
          t.v.animate().setStartDelay(200).translationXBy(shiftX).setInterpolator(
              new AccelerateDecelerateInterpolator()).setDuration(500).setListener(null).start();
        }
      }

      // The 200 ms delay plus the 500 ms shift end 700 ms from now.
      final long afterShift = System.nanoTime() + 700 * 1000000;

      // The time since the previous shift is turned into pixels at the pan rate and the grid is
      // moved right by that much, while the epoch advances by the same time; the frame callback is
      // paused during the animation so it does not overwrite the move, and resumes unless stopped.
      if (lastShift > 0) {
        // Adjust time consumed by animations.
        final long dt = afterShift - lastShift;
        float tx = dt / 1000000 / 100;
        LOG.d(false, "shift dt " + dt + " tx " + tx);
        gridView.animate().translationXBy(tx).setStartDelay(200)
            .setListener(new AnimatorAdapter() {
              @Override
              public void onAnimationStart(Animator animation) {
                choreographer.removeFrameCallback(panFrameCallback);
              }

              @Override
              public void onAnimationEnd(Animator animation) {
                gridViewPanEpoch += dt;
                if (!stopped) {
                  choreographer.postFrameCallback(panFrameCallback);
                }
              }
            }).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        gridView.setTranslationX(gridView.getTranslationX() + tx);
      }

      lastShift = afterShift;
    }

    return waitTime;
  }

  private Animator.AnimatorListener removeAfterAnimation(final View v, final String tileId) {
    return new AnimatorAdapter() {
      public void onAnimationEnd(Animator animation) {
        // The parent may already be gone; the tile is handed back to the adapter either way.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
          parent.removeView(v);
        }
        adapter.recycleTile(v, tileId);
      }
    };
  }

  private void introduceTileColumn(final TileColumn tileColumn) {
    LOG.d(false, "introduceTileColumn()");

    // Eviction runs first so existingCols below counts only the columns that remain.
    int leaveDuration = makeRoomIfNecessary(tileColumn.gridWidth);

    int existingCols = getExistingCols();

    tileColumns.add(tileColumn);

    for (final Tile t : tileColumn.tiles) {
      int width = t.gridWidth * colWidth;
      int height = t.gridHeight * rowHeight;

      ViewFlipper vf = new WorkaroundViewFlipper(context);
      vf.addView(t.v);
      // Add a place holder view to the ViewFlipper to make it flippable.
      View v2 = new View(context);
      v2.setBackgroundColor(Color.BLACK);
      vf.addView(v2);
      t.v = vf;
      t.v.setLayoutParams(new FrameLayout.LayoutParams(width, height));
      // A tile starts colWidth * (numCols + existingCols + gridX + 2) right and slides left by
      // (numCols + 1) columns, landing at colWidth * (existingCols + gridX + 1); with numCols 4,
      // existingCols 3 and gridX 0, it moves from 9 to 4 column widths.
      t.v.setTranslationX(colWidth * (numCols + existingCols + t.gridX + 1 + 1));
      t.v.setTranslationY(rowHeight * t.gridY);

      gridView.addView(t.v);

      int duration = random.nextInt(500) + 500;
      // Waiting for leaveDuration lets evicted columns clear first; the random 500 to 999 ms
      // duration staggers the tiles.
      t.v.animate().setStartDelay(leaveDuration).translationXBy(colWidth * -(numCols + 1))
          .setInterpolator(new DecelerateInterpolator(2.0f)).setListener(null)
          .setDuration(duration).start();
    }

    int remainingCols = numCols - getExistingCols();

    if (lastShift == 0) {
      // The first lastShift is set to when the first slide-in ends plus one second.
      lastShift = System.nanoTime() + 1000000 * (leaveDuration + 1000);
    }

    // Until the grid is full the state stays UPDATING_GRID, so taps and flings do nothing; once
    // full it returns to SHOWING_GRID after the leave animations, and an idle viewer may see a
    // tile open on its own.
    if (remainingCols == 0) {
      handler.postDelayed(showingGridRunnable, leaveDuration);

      final boolean isIdle = ((System.nanoTime() - interactionEpoch) / 1000000) > 30000;
      final boolean doIt = random.nextInt(1) == 0;

      if (isIdle && doIt) {
        handler.postDelayed(randomlyShowDetailRunnable, leaveDuration + 1000
            +  delayIntroduction / 4);
      }
    }

    // While filling, the next column comes 1 s after this one; once full, a further
    // delayIntroduction is added, matching one column of pan: 65000 ms for a 640 px column with no
    // eviction.
    handler.postDelayed(introduceRunnable, leaveDuration + 1000
        + (remainingCols == 0 ? delayIntroduction : 0));
  }

  private class TileGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      // A tap opens the tile marked by onDown, or closes an open detail view.
      if (state == State.SHOWING_GRID) {
        transitionToDetail();
      } else if (state == State.SHOWING_DETAIL) {
        transitionToGrid();
      }

      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
      LOG.d(false, "Fling vx " + vx);
      // A left fling faster than 500 px/s evicts every column and restarts once the 700 ms leave
      // animation ends, or at once if the grid is empty.
      if (vx < -500 && state != State.UPDATING_GRID) {

        int leaveDuration = makeRoomIfNecessary(numCols);
        handler.postDelayed(restartRunnable, leaveDuration);

        return true;
      }
      return super.onFling(e1, e2, vx, vy);
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // Only marks and highlights the tile; opening it waits for onSingleTapUp.
      if (state == State.SHOWING_GRID) {
        Tile t = locateTile(event);
        if (t != null) {
          pressedTile = t;
          pressedTile.v.setPressed(true);
        }
      }
      return true;
    }
  }

  private final Runnable restartRunnable = new Runnable() {
    @Override
    public void run() {
      restart();
    }
  };

  private void setState(State state) {
    LOG.d(false, "setState(%s)", state);
    this.state = state;
  }

  /**
   * Wraps a ViewFlipper and suppresses the IllegalArgumentException that it
   * may throw when the view is detached from the window and it wasn't attached
   * in the first place.
   */
  private static class WorkaroundViewFlipper extends ViewFlipper {
    public WorkaroundViewFlipper(Context context) {
      super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
      try {
        super.onDetachedFromWindow();
      } catch (IllegalArgumentException e) {
        LOG.w("ViewFlipper.onDetachedFromWindow called before "
            + "onAttachedToWindow");
        // Stops the flipper directly when the parent method throws.
        stopFlipping();
      }
    }
  }
}
