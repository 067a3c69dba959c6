/*
 * Builds and keeps current the set of bitmap tiles that a LazyImageView draws over its visible
 * area, doing the tile work in a queued background task. update() records the latest display
 * parameters and, if no update is running, starts a task. That task's onPreExecute marks every
 * current tile ORIGINAL. Its doInBackground reuses or draws full-resolution tiles, or uses a whole
 * source bitmap as one tile, and decides each tile's state. Its onPostExecute releases RELEASE
 * tiles, hands NEW and STOLEN tiles to the view and returns unused source bitmaps. The tileStates
 * map, coveredRegion and sourceBitmapsInTiles are shared across those phases, and the static
 * LazyImageView.drawnSizePx counter tracks total tile pixels.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Covers the visible part of a LazyImageView with bitmap tiles.
 */
class TileUpdater {
  static final Logd LOGD = Logd.get(TileUpdater.class);

  private static final boolean DRAW_TILE_BOUNDARIES = false;

  /**
   * Limits on the total drawn tile size, in screenfuls, for each sample size.
   */
  public static final float[] VISIBLE_THRESHOLDS = {8, 12, 20};
  /**
   * Used instead of VISIBLE_THRESHOLDS when the view is not visible; in both arrays index i
   * belongs to sample size 1 << i.
   */
  public static final float[] INVISIBLE_THRESHOLDS = {3, 5, 7};

  /**
   * Source images larger than this many screenfuls are cut into tiles.
   */
  public static final float SMALL_BITMAP_THRESHOLD = 1.2f;
  /**
   * 1.2 times the screen's pixel count; on a 1080x1920 screen that is 2,073,600 * 1.2 = 2,488,320
   * pixels.
   */
  private final int tileScreenResThresholdPx;
  /**
   * Screenful thresholds converted to pixels and compared with LazyImageView.drawnSizePx. Index 0
   * gates full-resolution tiling, and indices 1 and 2 gate whole-bitmap fallbacks at sample sizes
   * 2 and 4.
   */
  private final int[] visibleThresholdsPx;
  private final int[] invisibleThresholdsPx;

  /**
   * Compared with the shorter side of the visible area times the current scale, so it is in
   * on-screen pixels.
   */
  private static final int MIN_SIZE_FOR_HIGH_RES = 5;

  /**
   * Caps the number of tile bitmaps allocated in a single update.
   */
  private static final int ALLOCATION_LIMIT = 16;

  /**
   * Only one update runs at a time; a finished update reschedules itself if the display params
   * changed meanwhile.
   */
  private boolean isUpdatingTiles = false;

  private final CachingBitmapPool bitmapPool;
  private final LazyImageView lazyImageView;

  /**
   * Scale of the global transform, written in doInBackground and read by tileRect to lay out the
   * tile grid.
   */
  private float scale;

  private final int screenWidth;
  private final int screenHeight;

  /**
   * Side length in pixels of every square tile bitmap taken from the pool.
   */
  private int tileSize;
  private final Paint paint;
  private final Handler handler;
  private final DelayedRunnable updateTilesRunnable;
  private final long priorityOffset;

  /**
   * Per sample-size index, the source bitmap currently drawn directly as a tile; onPostExecute
   * does not release these.
   */
  private final Bitmap[] sourceBitmapsInTiles;
  private final DisplayParams currentDisplayParams;

  /**
   * An opaque image gets RGB_565 tiles only when this is at most 64.
   */
  private final int memClass;

  /**
   * 5 * 365 * 24 * 60 * 60 * 1000 = 157,680,000,000 ms, computed in long arithmetic because the
   * last factor is 1000L.
   */
  private static final long FIVE_YEARS_MILLIS = 5 * 365 * 24 * 60 * 60 * 1000L;

  TileUpdater(LazyImageView lazyImageView) {
    this.lazyImageView = lazyImageView;
    // One slot per sample size: indices 0, 1 and 2 hold sample sizes 1, 2 and 4.
    sourceBitmapsInTiles = new Bitmap[VISIBLE_THRESHOLDS.length];
    currentDisplayParams = new DisplayParams();
    paint = new Paint();
    paint.setAntiAlias(false);
    // Filtering smooths the scaled drawBitmap that copies source pixels into each tile.
    paint.setFilterBitmap(true);
    bitmapPool = DotsDepend.bitmapPool();

    AndroidUtil util = DotsDepend.util();
    DisplayMetrics metrics = util.getMetrics();
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    // One 2.5th of the longer screen side, clamped to 256..512, then rounded down to a multiple of
    // 16 by clearing the low four bits. For example, a 1024-pixel side gives 409, and 409 & ~0xf
    // gives 400; a 1920-pixel side gives 768, which is clamped to 512.
    tileSize = (int) (Math.max(screenWidth, screenHeight) / 2.5f);
    tileSize = DotsMathUtil.clamp(tileSize, 256, 512);
    tileSize = tileSize & ~0xf;

    int screenRes = screenWidth * screenHeight;

    tileScreenResThresholdPx = (int) (SMALL_BITMAP_THRESHOLD * screenRes);
    visibleThresholdsPx = new int[VISIBLE_THRESHOLDS.length];
    invisibleThresholdsPx = new int[INVISIBLE_THRESHOLDS.length];
    for (int i = 0; i < visibleThresholdsPx.length; i++) {
      visibleThresholdsPx[i] = (int) (VISIBLE_THRESHOLDS[i] * screenRes);
      invisibleThresholdsPx[i] = (int) (INVISIBLE_THRESHOLDS[i] * screenRes);
    }
    memClass = util.getPerApplicationMemoryClass();
    handler = new Handler();
    updateTilesRunnable = new DelayedRunnable(handler, new Runnable() {
      @Override
      public void run() {
        update();
      }
    });

    // Base for task priorities; update() adds 1000 times the swipe distance, so pages at different
    // swipe distances get different priorities.
    priorityOffset = System.currentTimeMillis() + FIVE_YEARS_MILLIS;
  }

  private static final int UPDATE_TILES_UI_DELAY = 50;
  private static final int UPDATE_TILES_DELAY = 20;
  /**
   * After this many failed updates since the last requestUpdate, an unfinished cover is no longer
   * retried automatically.
   */
  private static final int UPDATE_RETRY_LIMIT = 20;

  private int updatesFailuresSinceLastRequest = 0;

  public void requestUpdate() {
    // A fresh request resets the failure count, so it gets the full UPDATE_RETRY_LIMIT retries.
    updatesFailuresSinceLastRequest = 0;
    updateTilesRunnable.postDelayed(UPDATE_TILES_UI_DELAY, 2);
  }

  public boolean isUpdatingTiles() {
    return isUpdatingTiles;
  }

  /**
   * Per-update state of every tile involved. It is filled in onPreExecute, and onPostExecute must
   * leave it empty.
   */
  private final Map<Tile, TileState> tileStates = Maps.newHashMap();

  private static int sampleSizeForIndex(int sampleSizeIndex) {
    // Index 0, 1 and 2 give sample sizes 1, 2 and 4.
    return 1 << sampleSizeIndex;
  }

  private static boolean closeEnough(float f1, float f2) {
    // Tolerance of 0.01, so regions that differ only by float rounding still match.
    return Math.abs(f1 - f2) < .01f;
  }

  private static boolean closeEnough(RectF rectF1, RectF rectF2) {
    return closeEnough(rectF1.left, rectF2.left)
        && closeEnough(rectF1.top, rectF2.top)
        && closeEnough(rectF1.right, rectF2.right)
        && closeEnough(rectF1.bottom, rectF2.bottom);
  }

  /**
   * Linear scan that returns the first tile whose region matches within tolerance, or null;
   * getDrawnTileForRegion uses it to reuse an existing tile.
   */
  private static Map.Entry<Tile, TileState> findTile(Map<Tile, TileState> tileStates, RectF region) {
    for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
      if (closeEnough(entry.getKey().getRegion(), region)) {
        return entry;
      }
    }
    return null;
  }

  private final Region coveredRegion = new Region();
  private final Region tempRegion = new Region();

  /**
   * Shrinks the rounded rect by 2 pixels on each side, so the two-pixel overlap between tiles and
   * rounding do not count as gaps. REVERSE_DIFFERENCE leaves the part of the rect outside the
   * region, and op returns false when that part is empty, meaning the rect is covered. Working on
   * tempRegion leaves the caller's region untouched.
   */
  private boolean regionContainsRect(Region region, RectF rectF) {
    Rect rect = TempPool.getRect();
    rectF.round(rect);
    rect.inset(2, 2);

    tempRegion.set(region);
    boolean containsRect = !tempRegion.op(rect, Region.Op.REVERSE_DIFFERENCE);
    TempPool.release(rect);
    return containsRect;
  }

  /**
   * Allowed moves are ORIGINAL to RELEASE or STOLEN, and RELEASE to STOLEN when
   * getDrawnTileForRegion reuses the tile.
   */
  static enum TileState {
    /**
     * A tile that was originally in tiles. Can be released or stolen, but must change state.
     */
    ORIGINAL,
    /**
     * A tile to be released.
     */
    RELEASE,
    /**
     * An original tile that is kept. Cannot change state.
     */
    STOLEN,
    /**
     * A newly created tile. Cannot change state.
     */
    NEW,
  }

  /**
   * Moves all Tiles of tileStates that match the given TileState into output. Moved tiles are
   * removed from tileStates.
   */
  private static void extractTilesWithState(Map<Tile, TileState> tileStates, TileState state,
      Collection<Tile> output) {
    // Removing through the iterator lets matching entries be dropped during the scan.
    Iterator<Map.Entry<Tile, TileState>> it = tileStates.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Tile, TileState> entry = it.next();
      if (entry.getValue() == state) {
        output.add(entry.getKey());
        it.remove();
      }
    }
  }

  /**
   * Low-resolution whole-bitmap fallbacks are tried only when the swipe distance is below this.
   */
  private static final float SWIPE_DISTANCE_RADIUS = 1.1f;

  /**
   * Sums width times height of each tile's bitmap; a source bitmap used as a tile counts at its
   * full size.
   */
  private int computeTileSizes(List<Tile> tiles) {
    int size = 0;
    for (Tile tile : tiles) {
      Bitmap bitmap = tile.getBitmap();
      size += bitmap.getWidth() * bitmap.getHeight();
    }
    return size;
  }

  public void update() {
    if (!lazyImageView.isReadyForTileUpdate()) {
      return;
    }
    // Parameters are recorded before the busy check, so a call made while a task runs still leaves
    // its values for that task's onPostExecute to see through currentDisplayParams.dirty.
    currentDisplayParams.update(lazyImageView);
    if (isUpdatingTiles) {
      return;
    }
    isUpdatingTiles = true;
    long priority = priorityOffset + (long) (1000 * currentDisplayParams.swipeDistance);

    new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP, priority) {
      private final DisplayParams displayParams = new DisplayParams();

      // Taken when the task object is built, before onPreExecute clears the shared array, so
      // bitmaps that already served as tiles are reused without fetching them again.
      private final Bitmap[] sourceBitmaps = sourceBitmapsInTiles.clone();

      // Turns false when some part of the area could not be covered. That decides whether ORIGINAL
      // tiles are released or kept, and whether the update is retried.
      private boolean finishedCovering;
      // New tile bitmaps taken in this update; stays at or below ALLOCATION_LIMIT unless the
      // caller ignores the limit.
      private int allocationCount;
      private boolean allocationFailure;
      private final RectF scaledImageArea = new RectF();
      private Bitmap.Config tileConfig;
      private BitmapInfo sourceBitmapInfo;
      private int tileSizeBefore;
      private int tileSizeAfter;

      /** Fetches the source bitmap if necessary. */
      private Bitmap getSourceBitmap(int sampleSizeIndex) {
        // Fetches each sample size at most once per task; a failed fetch sets allocationFailure,
        // which counts toward the retry limit.
        Bitmap sourceBitmap = sourceBitmaps[sampleSizeIndex];
        if (sourceBitmap == null) {
          sourceBitmap = lazyImageView.getBitmap(sampleSizeForIndex(sampleSizeIndex));
          if (sourceBitmap != null) {
            sourceBitmaps[sampleSizeIndex] = sourceBitmap;
          } else {
            LOGD.w("Couldn't retrieve page image bitmap.");
            allocationFailure = true;
          }
        }
        return sourceBitmap;
      }

      /**
       * Given a tile region (already offset by image area in view coordinates), returns a Tile of
       * that region. An existing tile of that region is kept; otherwise a new tile is created,
       * drawn from the source bitmap and recorded as NEW in tileStates.
       *
       * If a suitable tile could not be allocated, returns null (i.e. allocation limit reached,
       * allocation failure or source bitmap could not be found.)
       */
      private Tile getDrawnTileForRegion(RectF region, boolean ignoreAllocationLimit) {
        Map.Entry<Tile, TileState> entry = findTile(tileStates, region);
        Tile tile;
        if (entry != null) {
          tile = entry.getKey();
          TileState oldTileState = entry.getValue();
          // A reused ORIGINAL or RELEASE tile becomes STOLEN so it is kept, while NEW and STOLEN
          // tiles keep their state.
          if (oldTileState == TileState.ORIGINAL || oldTileState == TileState.RELEASE) {
            entry.setValue(TileState.STOLEN);
          }
        } else if (ignoreAllocationLimit || allocationCount < ALLOCATION_LIMIT) {
          // Tiles are always drawn from the full-resolution source at sample size 1.
          Bitmap sourceBitmap = getSourceBitmap(0);
          if (sourceBitmap == null) {
            return null;
          }
          // Take a tile bitmap from the pool.
          Bitmap bitmap = null;
          try {
            bitmap = bitmapPool.getPoolBitmap(tileSize, tileSize, tileConfig, true);
          } catch (Exception e) {
            // Allocation can throw; treat it as an allocation failure.
            LOGD.w(e, "tile alloc failed");
          }

          if (bitmap == null) {
            allocationFailure = true;
            return null;
          }
          // Clears the bitmap to transparent zero before drawing, so the tile starts blank.
          bitmap.eraseColor(0);
          tile = new Tile(region, bitmap);
          Canvas canvas = tile.getCanvas();
          // Draws the whole source bitmap mapped onto scaledImageArea, in the same view
          // coordinates as the tile region.
          canvas.drawBitmap(sourceBitmap, null, scaledImageArea, paint);

          // Stack tiles by their density.
          tile.setZDepth(tile.getDensity());

          ++allocationCount;
          tileStates.put(tile, TileState.NEW);
        } else {
          return null;
        }
        return tile;
      }

      // Lays a grid over contentArea and draws or reuses a tile for every cell whose part inside
      // area is not yet covered. It returns false at the first tile that cannot be obtained,
      // leaving coverage partial.
      private boolean tileRect(RectF area, float scale, Region coveredRegion,
          boolean ignoreAllocationLimit) {
        RectF contentArea = displayParams.contentArea;
        if (RectUtil.isEmpty(area) || RectUtil.isEmpty(contentArea)) {
          // Nothing to cover.
          return true;
        }

        float tileWidth;
        float tileHeight;
        float tileIncX;
        float tileIncY;
        // Neighbouring tiles overlap by two pixels.
        if (scale >= TileUpdater.this.scale) {
          tileWidth = tileHeight = tileSize / TileUpdater.this.scale;
          tileIncX = tileWidth - 2;
          tileIncY = tileHeight - 2;
        } else {
          float scaledSize = tileSize / scale;
          int tileNumX = (int) Math.ceil(contentArea.width() / scaledSize);
          int tileNumY = (int) Math.ceil(contentArea.height() / scaledSize);
          tileIncX = contentArea.width() / tileNumX;
          tileIncY = contentArea.height() / tileNumY;
          tileWidth = tileIncX + 2;
          tileHeight = tileIncY + 2;
        }

        boolean finishedCovering = true;

        RectF tileRectF = TempPool.getRectF();
        RectF intersectionRectF = TempPool.getRectF();
        Rect intersectionRect = TempPool.getRect();
        // The 0.5 margin keeps float error from adding a sliver row or column at the far edge.
        for (float tileY = 0f; tileY < contentArea.height() - .5f; tileY += tileIncY) {
          for (float tileX = 0f; tileX < contentArea.width() - .5f; tileX += tileIncX) {
            tileRectF.set(tileX, tileY, tileX + tileWidth, tileY + tileHeight);
            // Grid positions are relative to contentArea, so they are shifted into view
            // coordinates.
            tileRectF.offset(contentArea.left, contentArea.top);

            intersectionRectF.set(tileRectF);
            RectUtil.intersectWith(intersectionRectF, area);
            if (regionContainsRect(coveredRegion, intersectionRectF)) {
              // Don't allocate a tile if we've already drawn the intersection region.
              continue;
            }

            Tile tile = getDrawnTileForRegion(tileRectF, ignoreAllocationLimit);
            // Releases the temporary rects before the early return.
            if (tile == null) {
              finishedCovering = false;
              TempPool.release(tileRectF);
              TempPool.release(intersectionRectF);
              TempPool.release(intersectionRect);
              return finishedCovering;
            }

            // The whole tile, rounded outward, is marked covered, not just its visible
            // intersection.
            tileRectF.roundOut(intersectionRect);
            coveredRegion.union(intersectionRect);
          }
        }
        TempPool.release(tileRectF);
        TempPool.release(intersectionRectF);
        TempPool.release(intersectionRect);
        return finishedCovering;
      }

      // If contentArea is not yet covered, uses the whole source bitmap at this sample size as a
      // single tile covering everything. It returns false only when that bitmap cannot be fetched.
      private boolean tileWithSource(Region coveredRegion, int sampleSizeIndex) {
        if (!regionContainsRect(coveredRegion, displayParams.contentArea)) {
          Bitmap sourceBitmap = getSourceBitmap(sampleSizeIndex);
          if (sourceBitmap == null) {
            return false;
          }
          // Recording the bitmap here stops onPostExecute from handing it back to the view.
          sourceBitmapsInTiles[sampleSizeIndex] = sourceBitmap;

          // The source bitmap itself serves as a tile covering the whole image area.
          Tile tile = new Tile(scaledImageArea, sourceBitmap) {
            @Override
            public void release(BitmapPool bitmapPool) {
              // We don't want to release the source bitmap.
            }
          };

          tileStates.put(tile, TileState.NEW);
          Rect intersectionRect = TempPool.getRect();
          displayParams.contentArea.roundOut(intersectionRect);
          coveredRegion.union(intersectionRect);
          TempPool.release(intersectionRect);
        }
        return true;
      }

      @Override
      protected void onPreExecute() {
        // Every tile the view currently shows starts as ORIGINAL; doInBackground must move each
        // one to another state.
        tileStates.clear();
        // Consider all active tiles as original.
        for (Tile tile : lazyImageView.getTiles()) {
          tileStates.put(tile, TileState.ORIGINAL);
        }

        // Cleared after the task cloned it; tileWithSource refills the slots it uses in this
        // update.
        Arrays.fill(sourceBitmapsInTiles, null);
        tileSizeBefore = computeTileSizes(lazyImageView.getTiles());
      }

      @Override
      protected void doInBackground() {
        sourceBitmapInfo = lazyImageView.getBitmapInfo();

        // Works on a private copy so later update() calls cannot change values in flight; a
        // destroyed view skips all tiling.
        currentDisplayParams.copyAndClean(displayParams);
        if (displayParams.destroyed) {
          return;
        }
        scale = MatrixUtil.getMatrixScale(displayParams.globalTransform);

        scaledImageArea.set(displayParams.contentArea);
        // Expand the image area by half a pixel on each side.
        scaledImageArea.inset(-.5f, -.5f);

        tileConfig = Bitmap.Config.ARGB_8888;

        // RGB_565 uses 2 bytes per pixel instead of 4, and is chosen only for images without
        // alpha.
        if (!sourceBitmapInfo.hasAlpha && memClass <= 64) {
          tileConfig = Bitmap.Config.RGB_565;
        }

        coveredRegion.setEmpty();
        finishedCovering = true;
        // Pixel total of all tiles currently drawn; each onPostExecute adjusts it by that update's
        // change.
        int drawnSizePx = LazyImageView.drawnSizePx.get();
        RectF visibleArea = displayParams.visibleArea;

        // If the minimum side of the intersection of the image and the viewport is visibly large,
        // then tile up.
        if (Math.min(visibleArea.width(), visibleArea.height()) * scale > MIN_SIZE_FOR_HIGH_RES) {
          int threshold = displayParams.visible ? visibleThresholdsPx[0]
              : invisibleThresholdsPx[0];
          if (drawnSizePx < threshold) {
            int imageAreaPx = sourceBitmapInfo.getNumPixels();

            // Large opaque images are cut into tiles. Otherwise the whole sample-size-1 bitmap is
            // used as one tile.
            if (imageAreaPx > tileScreenResThresholdPx
                && !sourceBitmapInfo.hasAlpha) {
              finishedCovering &= tileRect(visibleArea, scale, coveredRegion,
                  false /* ignoreAllocationLimit */);
            } else {
              finishedCovering &= tileWithSource(coveredRegion, 0 /* sampleSizeIndex */);
            }

            // Release original tiles whose visible part is already covered.
            RectF intersection = TempPool.getRectF();
            // An ORIGINAL tile whose visible part is fully covered by this update's tiles is
            // marked for release.
            for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
              if (entry.getValue() != TileState.ORIGINAL) {
                continue;
              }
              intersection.set(entry.getKey().getRegion());
              RectUtil.intersectWith(intersection, visibleArea);
              if (regionContainsRect(coveredRegion, intersection)) {
                entry.setValue(TileState.RELEASE);
              }
            }
            TempPool.release(intersection);
          }
        }

        // Tries sample sizes 2 and then 4, each only if drawnSizePx is under its threshold. The
        // loop stops once covering is finished, but because finishedCovering is combined with &=,
        // an earlier failure keeps it false and every remaining index is tried.
        if (displayParams.swipeDistance < SWIPE_DISTANCE_RADIUS) {
          for (int i = 1; i < visibleThresholdsPx.length; i++) {
            int visibleThreshold = displayParams.visible ? visibleThresholdsPx[i] :
                invisibleThresholdsPx[i];
            if (drawnSizePx < visibleThreshold) {
              finishedCovering &= tileWithSource(coveredRegion, i /* sampleSizeIndex */);
              if (finishedCovering) {
                break;
              }
            }
          }
        }

        // Remaining original tiles are released if covering finished, otherwise kept.
        for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
          // When covering finished, the leftover originals are replaced; otherwise they stay so no
          // gap appears on screen.
          if (entry.getValue() == TileState.ORIGINAL) {
            entry.setValue(finishedCovering ? TileState.RELEASE : TileState.STOLEN);
          }
        }
      }

      // Releases each tile's bitmap to the pool and then clears the collection; clearing a map's
      // keySet also empties that map.
      private void releaseTiles(Collection<Tile> tiles) {
        for (Tile tile : tiles) {
          tile.release(bitmapPool);
        }
        tiles.clear();
      }

      @Override
      protected void onPostExecute() {
        // Cleared first so that an update posted below can start a new task.
        isUpdatingTiles = false;

        if (allocationFailure) {
          ++updatesFailuresSinceLastRequest;
        }

        List<Tile> tempList = Lists.newArrayList();
        if (!lazyImageView.isDestroyed()) {
          for (int i = 0; i < sourceBitmaps.length; i++) {
            // Returns only the source bitmaps fetched during this task that did not end up as
            // tiles.
            if (sourceBitmaps[i] != null && sourceBitmapsInTiles[i] == null) {
              lazyImageView.releaseBitmap(sourceBitmaps[i], sampleSizeForIndex(i));
            }
          }
          Arrays.fill(sourceBitmaps, null);

          // Released tiles are drained and the list is emptied before the NEW and STOLEN tiles are
          // gathered into it for the view.
          extractTilesWithState(tileStates, TileState.RELEASE, tempList);
          releaseTiles(tempList);

          extractTilesWithState(tileStates, TileState.NEW, tempList);
          extractTilesWithState(tileStates, TileState.STOLEN, tempList);
          tileSizeAfter = computeTileSizes(tempList);
          lazyImageView.setTiles(tempList);

          // Every tile must have ended as RELEASE, NEW or STOLEN by this point.
          Preconditions.checkState(tileStates.isEmpty());

          // Reruns soon if the display parameters changed during the task, or otherwise retries an
          // unfinished cover while failures stay under the limit.
          if (currentDisplayParams.dirty) {
            updateTilesRunnable.postDelayed(UPDATE_TILES_DELAY, 1);
          } else if (!finishedCovering && updatesFailuresSinceLastRequest < UPDATE_RETRY_LIMIT) {
            updateTilesRunnable.postDelayed(UPDATE_TILES_DELAY, 1);
          }
        } else {
          // The view is destroyed: release everything.
          for (int i = 0; i < sourceBitmaps.length; i++) {
            Bitmap sourceBitmap = sourceBitmaps[i];
            if (sourceBitmap != null) {
              lazyImageView.releaseBitmap(sourceBitmap, sampleSizeForIndex(i));
            }
          }
          Arrays.fill(sourceBitmaps, null);
          Arrays.fill(sourceBitmapsInTiles, null);
          // Source-bitmap tiles have a no-op release; their bitmaps were handed back in the loop
          // above.
          releaseTiles(tileStates.keySet());
          tileStates.clear();
          tileSizeAfter = 0;
          lazyImageView.setTiles(ImmutableSet.<Tile>of());
        }
        tempList.clear();

        // Applies this update's change in tile pixels to the counter that the thresholds are
        // checked against.
        LazyImageView.drawnSizePx.addAndGet(tileSizeAfter - tileSizeBefore);
      }
    }.execute(null /* input */, handler);
  }
}
