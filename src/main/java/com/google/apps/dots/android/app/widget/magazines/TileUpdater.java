package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.FloatMath;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.BitmapPool;
import com.google.apps.dots.android.app.util.DelayedRunnable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.MatrixUtil;
import com.google.apps.dots.android.app.util.RectUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Used by {@link LazyImageView} to create and update tiles.
 * 
 */
class TileUpdater {

  static final Logd LOGD = Logd.get(TileUpdater.class);

  /**
   * ORIGINAL: shown by the view when the pass began; RELEASE: to be freed; STOLEN: kept and
   * reused; NEW: created in this pass.
   */
  enum TileState { ORIGINAL, RELEASE, STOLEN, NEW }

  // Whether to draw debugging outlines around tiles
  private static final boolean DRAW_TILE_BOUNDARIES = false;

  // Source images with more pixels than this fraction of the screen's pixels are split into tiles.
  public static final float SMALL_BITMAP_THRESHOLD = 1.0f;

  // Density of preview tiles relative to the minimum scale seen on this page.
  private static final float PREVIEW_SCALE_DENSITY = 0.4f;

  private static final float SWIPE_DISTANCE_RADIUS = 2.0f;

  private static final int TILE_SIZE = 256;
  private static final int UPDATE_TILES_DELAY = 20; // ms
  private static final int UPDATE_RETRY_LIMIT = 20;
  private static final int UPDATE_TILES_UI_DELAY = 50; // ms
  private static final int MIN_SIZE_FOR_HIGH_RES = 5;
  private static final int ALLOCATION_LIMIT = 16;

  private final int screenWidth;
  private final int screenHeight;
  private final int smallBitmapThresholdPx;

  private final int memClass;

  private final LazyImageView lazyImageView;
  private final Paint paint;
  private final CachingBitmapPool bitmapPool;
  private final Handler handler;
  private final DelayedRunnable updateTilesRunnable;
  private final long priorityOffset;

  private boolean isUpdatingTiles = false;
  private int updatesFailuresSinceLastRequest = 0;
  private float scale;
  private float minScale = Float.MAX_VALUE;
  private final DisplayParams currentDisplayParams = new DisplayParams();
  private final Map<Tile, TileState> tileStates = Maps.newHashMap();
  private final Region coveredRegion = new Region();
  private final Region tempRegion = new Region();

  TileUpdater(LazyImageView lazyImageView) {
    this.lazyImageView = lazyImageView;
    paint = new Paint();
    paint.setAntiAlias(false);
    paint.setFilterBitmap(true);
    bitmapPool = DotsDepend.getInstance(CachingBitmapPool.class);

    AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    DisplayMetrics metrics = androidUtil.getMetrics();
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    // With a threshold of 1.0, a 1280x800 screen gives 1,024,000 pixels.
    smallBitmapThresholdPx = (int) (screenWidth * screenHeight * SMALL_BITMAP_THRESHOLD);

    memClass = androidUtil.getPerApplicationMemoryClass();

    handler = new Handler();
    updateTilesRunnable = new DelayedRunnable(handler, new Runnable() {
      @Override
      public void run() {
        update();
      }
    });

    // Puts every priority well above plain current-time values; the swipe distance is added on
    // top.
    priorityOffset = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10000);
  }

  public void requestUpdate() {
    updatesFailuresSinceLastRequest = 0;
    // A fresh request gets the full UPDATE_RETRY_LIMIT of failed passes again.
    updateTilesRunnable.postDelayed(UPDATE_TILES_UI_DELAY, 2);
  }

  public boolean isUpdatingTiles() {
    return isUpdatingTiles ;
  }
  
  public void update() {
    if (!lazyImageView.isReadyForTileUpdate()) {
      return;
    }
    // Updated before the busy check so a pass already running sees the params as dirty and
    // reschedules itself.
    currentDisplayParams.update(lazyImageView);

    if (isUpdatingTiles) {
      // Waits to queue any new tasks since tasks are synchronized with one another anyway, so
      // we only want one in the queue at a time.
      return;
    }

    isUpdatingTiles = true;

    // We prioritize the update based on the swipe distance.
    long priority = priorityOffset
        + (long) (1000 * currentDisplayParams.computeSwipeDistance(screenWidth, screenHeight));

    new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP, priority) {

      private final DisplayParams displayParams = new DisplayParams();
      private final RectF scaledImageArea = new RectF();
      private int allocationCount;
      private boolean allocationFailure;
      // If set, {@code sourceBitmap} is used by a tile and should not be released.
      private boolean sourceBitmapUsedInTile;
      private BitmapInfo sourceBitmapInfo;
      private Bitmap sourceBitmap;
      private Bitmap.Config tileConfig;
      // Initially assume that we can finish covering, but set to false if we escape early.
      private boolean finishedCovering;

      @Override
      protected void onPreExecute() {
        // Every tile the view shows now starts as ORIGINAL; the background pass changes states,
        // and onPostExecute acts on them.
        tileStates.clear();
        for (Tile tile : lazyImageView.getTiles()) {
          tileStates.put(tile, TileState.ORIGINAL);
        }
      }

      @Override
      protected void doInBackground() {
        // Gets the information ready.
        sourceBitmapInfo = lazyImageView.getBitmapInfo();
        // The pass works on its own copy so display changes made meanwhile don't alter it; they
        // show up later through the dirty flag.
        TileUpdater.this.currentDisplayParams.copyAndClean(displayParams);
        float distFromLastSwipe = displayParams.computeSwipeDistance(
            screenWidth, screenHeight);
        scale = MatrixUtil.getMatrixScale(displayParams.globalTransform);

        // minScale only ever decreases, so previews follow the most zoomed-out view seen; minScale
        // 0.5 gives previewScale 0.2.
        minScale = Math.min(scale, minScale);
        // Scales the previews down depending on the minimum scale used on this page.
        float previewScale = PREVIEW_SCALE_DENSITY * minScale;

        // Ensures the tiles planned for this iteration exactly cover the scaled image area.
        // Inset by a little bit to ensure that there's enough overlap so there can't be any
        // blank pixels. (Even a partial pixel can fail to cover due to rounding error.)
        scaledImageArea.set(displayParams.contentArea);
        // A negative inset grows the area by half a pixel on each side.
        scaledImageArea.inset(-0.5f, -0.5f);

        tileConfig = Bitmap.Config.ARGB_8888;
        // 16-bit tiles are used only for opaque sources on low-memory devices, since RGB_565 has
        // no alpha channel.
        if (!sourceBitmapInfo.hasAlpha
            && memClass <= LazyImageView.USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD) {
          tileConfig = Bitmap.Config.RGB_565;
        }

        coveredRegion.setEmpty();
        finishedCovering = true;

        final RectF visibleArea = displayParams.visibleArea;

        // Only render high-res tiles when the visible area is large enough on screen.
        if (Math.min(visibleArea.width(), visibleArea.height()) * scale > MIN_SIZE_FOR_HIGH_RES) {
          // &= applies to the whole conditional: large opaque sources are cut into tiles, while
          // small or transparent ones become a single tile of the source bitmap.
          finishedCovering &= sourceBitmapInfo.getNumPixels() > smallBitmapThresholdPx
              && !sourceBitmapInfo.hasAlpha
              ? tileRect(visibleArea, Math.max(scale, previewScale), coveredRegion,
                  false)
              : tileWithSource(coveredRegion);

          // Mark tiles in the old tile list that are covered by the set of new tiles as their data
          // has become obsolete.
          RectF tileRect = TempPool.getRectF();
          // Only ORIGINAL tiles can be marked here; tiles already reused by this pass stay STOLEN.
          for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
            if (entry.getValue() == TileState.ORIGINAL) {
              tileRect.set(entry.getKey().getRegion());
              // Clipped to the visible area, so a tile that is partly off screen is dropped once
              // its visible part is covered.
              RectUtil.intersectWith(tileRect, visibleArea);
              if (regionContainsRect(coveredRegion, tileRect)) {
                entry.setValue(TileState.RELEASE);
              }
            }
          }
          TempPool.release(tileRect);
        }

        // Cover the whole page with preview tiles while close to the last swipe position.
        if (distFromLastSwipe < SWIPE_DISTANCE_RADIUS) {
          // Preview tiles ignore the allocation limit, so the whole page can always get a low-res
          // cover.
          finishedCovering &= tileRect(
              displayParams.contentArea, previewScale, coveredRegion, true);
        }

        // The source bitmap goes back to the view unless a tile now holds it.
        if (!sourceBitmapUsedInTile && sourceBitmap != null) {
          lazyImageView.releaseBitmap(sourceBitmap);
        }

        // At this point, any tiles marked "ORIGINAL" are no longer needed, so they should be
        // recycled or stolen, depending on whether the system was able to finish covering the page.
        for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
          if (entry.getValue() == TileState.ORIGINAL) {
            // If covering stopped early, leftover old tiles are kept so the page doesn't show
            // blank areas until a retry fills them.
            entry.setValue(finishedCovering ? TileState.RELEASE
                : TileState.STOLEN);
          }
        }
      }

      /**
       * Retrieves the source bitmap, either from an existing tile covering the whole image or from
       * the {@link LazyImageView}. On failure to retrieve a bitmap, this will return null.
       */
      private Bitmap getSourceBitmap() {
        // Fetched at most once per pass; a tile spanning the whole image is preferred to asking
        // the view.
        if (sourceBitmap == null) {
          // Try to steal source bitmap from a previous tile.
          Map.Entry<Tile, TileState> entry = findTile(tileStates, scaledImageArea);
          if (entry != null) {
            sourceBitmap = entry.getKey().getBitmap();
            sourceBitmapUsedInTile = true;
          } else {
            // Extract source bitmap from LazyImageView
            sourceBitmap = lazyImageView.getBitmap();
            if (sourceBitmap == null) {
              LOGD.w("Couldn't retrieve page image bitmap.");
              // Counts against UPDATE_RETRY_LIMIT in onPostExecute.
              allocationFailure = true;
            }
          }
        }
        return sourceBitmap;
      }

      /**
       * Attempts to retrieve an existing tile with the region {@code region} or if there was not
       * one, creates a new one.
       * 
       * @param region , the region of the tile that should be retrieved
       * @param ignoreLimit , specifies whether to ignore the limit on the number of tiles allowed
       * @return the retrieved Tile, or null on failure
       */
      private Tile getDrawnTileForRegion(RectF region, boolean ignoreLimit) {
        // Attempts to steal tile
        Map.Entry<Tile, TileState> tileStateEntry = findTile(tileStates, region);
        Tile tile = null;
        if (tileStateEntry != null) {
          tile = tileStateEntry.getKey();
          TileState state = tileStateEntry.getValue();
          // NEW tiles keep their state, so a tile created in this pass is never counted as stolen.
          if (state == TileState.ORIGINAL || state == TileState.RELEASE) {
            tileStateEntry.setValue(TileState.STOLEN);
          }
        } else if (ignoreLimit || allocationCount < ALLOCATION_LIMIT) {
          // Content area has expanded and a tile with the region does not yet exist, so we must
          // create a new tile.
          Bitmap sourceBitmap = getSourceBitmap();
          if (sourceBitmap != null) {
            Bitmap tileBitmap = null;
            try {
              tileBitmap = bitmapPool.getPoolBitmap(TILE_SIZE, TILE_SIZE, tileConfig, true);
            } catch (Exception e) {
              LOGD.w(e, "tile alloc failed");
            }
            if (tileBitmap == null) {
              allocationFailure = true;
            } else {
              // Pooled bitmaps may still hold earlier pixels.
              tileBitmap.eraseColor(Color.TRANSPARENT);
              tile = new Tile(region, tileBitmap);
              Canvas canvas = tile.getCanvas();
              // The whole source is drawn at document scale; the tile canvas's matrix and clip
              // keep only the tile's share.
              canvas.drawBitmap(sourceBitmap, null, scaledImageArea, paint);
              // Draw tile boundary
              if (DRAW_TILE_BOUNDARIES) {
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(0);
                p.setColor(0xff00ff00);
                canvas.drawRect(new RectF(1, 1, TILE_SIZE - 1, TILE_SIZE - 1), p);
              }

              // zDepth is the density, so sharper tiles sort after coarser previews.
              tile.setZDepth(tile.getDensity());
              allocationCount++;
              tileStates.put(tile, TileState.NEW);
            }
          }
        }
        return tile;
      }

      /**
       * This method will go through and try to create or retrieve every tile in the LazyImageView
       * based on the {@code viewingRect}. Tiles are identified with region, and tiles cannot be
       * created if the {@code coveredRegion} already covers its region.
       * <p>
       * The target scale determines the size of tiles. Tiles are sized for the actual scale if the
       * target scale is at least the actual scale, and are larger if the target scale is smaller
       * (if an all-encompassing lower resolution version is required).
       * <p>
       * If the {@code coveredRegion} already covers the tile rect, a new tile would not be created.
       * Whenever a new tile is created, the {@code coveredRegion} is expanded to do so.
       * 
       * @param viewingRect , the rect in document coordinates that the tiles should check.
       * @param targetScale , the scale that the tiles should target for.
       * @param coveredRegion , the region that tiles can assume is covered.
       * @return whether all the tiles could either be retrieved or created. If a tile could not be
       *         created, this function returns before attempting more.
       */
      private boolean tileRect(
          final RectF viewingRect, float targetScale, Region coveredRegion, boolean ignoreLimit) {
        RectF completeArea = displayParams.contentArea;
        if (RectUtil.isEmpty(viewingRect) || RectUtil.isEmpty(completeArea)) {
          return true;
        }

        float locWidth, locHeight;
        float incrementX, incrementY;

        // Example at scale 2: a 256-pixel tile spans 128 document units and steps by 126, giving 2
        // units of overlap.
        if (targetScale >= scale) {
          locWidth = TILE_SIZE / scale;
          locHeight = TILE_SIZE / scale;
          incrementX = locWidth - 2;
          incrementY = locHeight - 2;
        } else {
          // Example: content 1000 wide at targetScale 0.2 gives newWidth 1280, one column,
          // increment 1000 and a 1002-wide tile.
          float newWidth = TILE_SIZE / targetScale;
          int numTilesX = (int) FloatMath.ceil(completeArea.width() / newWidth);
          int numTilesY = (int) FloatMath.ceil(completeArea.height() / newWidth);

          incrementX = completeArea.width() / numTilesX;
          incrementY = completeArea.height() / numTilesY;
          locWidth = incrementX + 2;
          locHeight = incrementY + 2;
        }

        boolean finished = true;

        RectF tempLocRect = TempPool.getRectF();
        RectF intersectRect = TempPool.getRectF();
        Rect tempRect = TempPool.getRect();

        outer:
        for (float y = 0; y < completeArea.height() - 0.5f; y += incrementY) {
          for (float x = 0; x < completeArea.width() - 0.5f; x += incrementX) {
            tempLocRect.set(x, y, x + locWidth, y + locHeight);
            tempLocRect.offset(completeArea.left, completeArea.top);

            // Check whether the tile, cropped to the viewing rect, is covered completely.
            intersectRect.set(tempLocRect);
            RectUtil.intersectWith(intersectRect, viewingRect);
            // Skipped when the part of the tile inside the viewing rect is already covered.
            if (regionContainsRect(coveredRegion, intersectRect)) {
              continue;
            }

            // The first tile that can't be got stops the whole grid, so the pass reports it did
            // not finish.
            Tile tile = getDrawnTileForRegion(tempLocRect, ignoreLimit);
            if (tile == null) {
              finished = false;
              break outer;
            }

            // roundOut means the covered region never claims less than the tile's area.
            tempLocRect.roundOut(tempRect);
            coveredRegion.union(tempRect);
          }
        }
        TempPool.release(tempLocRect);
        TempPool.release(intersectRect);
        TempPool.release(tempRect);

        return finished;
      }

      /**
       * Creates a tile for the entire source bitmap or retrieves a tile if it already exists.
       */
      private boolean tileWithSource(Region coveredRegion) {
        // Attempts to steal tile
        Map.Entry<Tile, TileState> tileStateEntry = findTile(tileStates, scaledImageArea);
        if (tileStateEntry != null) {
          Tile tile = tileStateEntry.getKey();
          TileState state = tileStateEntry.getValue();
          if (state == TileState.ORIGINAL || state == TileState.RELEASE) {
            tileStateEntry.setValue(TileState.STOLEN);
          }
        } else {
          // Content area has expanded and a tile with the region does not yet exist, so we must
          // create a new tile.
          final Bitmap sourceBitmap = getSourceBitmap();
          if (sourceBitmap == null) {
            return false;
          }
          Preconditions.checkState(!sourceBitmapUsedInTile);
          // The source bitmap now belongs to this tile; its release hands it back to the view
          // rather than to the bitmap pool.
          sourceBitmapUsedInTile = true;
          Tile tile = new Tile(scaledImageArea, sourceBitmap) {
            @Override
            public void release(BitmapPool bitmapPool) {
              lazyImageView.releaseBitmap(sourceBitmap);
            }
          };
          tileStates.put(tile, TileState.NEW);
        }
        Rect r = TempPool.getRect();
        // The whole content area counts as covered, not just the visible part.
        displayParams.contentArea.roundOut(r);
        coveredRegion.union(r);
        TempPool.release(r);
        return true;
      }

      @Override
      protected void onPostExecute() {
        // Cleared first so update() can queue a new pass, including the retry posted below.
        isUpdatingTiles = false;

        // Update failure counter
        if (allocationFailure) {
          updatesFailuresSinceLastRequest++;
        }
        List<Tile> releaseTiles = Lists.newArrayList();
        // Check if we're destroyed
        if (lazyImageView.isDestroyed()) {
          // Recycle everything and return
          extractTilesWithState(tileStates, TileState.NEW, releaseTiles);
          LazyImageView.releaseTiles(bitmapPool, releaseTiles);
          tileStates.clear();
        } else {
          // Release all tiles marked for recycling.
          extractTilesWithState(tileStates, TileState.RELEASE, releaseTiles);
          LazyImageView.releaseTiles(bitmapPool, releaseTiles);
          releaseTiles.clear();
          // Now the hash has everything marked "NEW" or "STOLEN", aka everything that should be in
          // the LazyImageView.
          extractTilesWithState(tileStates, TileState.NEW, releaseTiles);
          extractTilesWithState(tileStates, TileState.STOLEN, releaseTiles);
          lazyImageView.setTiles(releaseTiles);
          // After doInBackground every tile is RELEASE, NEW or STOLEN, so nothing should be left.
          Preconditions.checkState(tileStates.isEmpty());

          // Retries if params changed during the pass, or covering stopped early with fewer than
          // 20 failed passes since the last request.
          if (currentDisplayParams.dirty
              || (!finishedCovering
              && updatesFailuresSinceLastRequest < UPDATE_RETRY_LIMIT)) {
            updateTilesRunnable.postDelayed(UPDATE_TILES_DELAY, 1);
          }
        }
        releaseTiles.clear();
      }
    }.execute(null, handler);
  }

  /**
   * @return whether the region values are within a small increment of each other (for preventing
   *         inequalities that arise from float/int conversions)
   */
  private static boolean closeEnough(float f1, float f2) {
    // Tolerates 0.01 units, enough to match a region that went through float/int conversions.
    return Math.abs(f1 - f2) < 0.01f;
  }

  private static boolean closeEnough(RectF rect1, RectF rect2) {
    return closeEnough(rect1.left, rect2.left)
        && closeEnough(rect1.top, rect2.top)
        && closeEnough(rect1.right, rect2.right)
        && closeEnough(rect1.bottom, rect2.bottom);
  }

  private static Map.Entry<Tile, TileState> findTile(
      Map<Tile, TileState> tiles, RectF region) {
    // Linear scan; with several matches the first in hash order wins.
    for (Map.Entry<Tile, TileState> entry : tiles.entrySet()) {
      if (closeEnough(entry.getKey().getRegion(), region)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Returns whether a source region contains a target region with a maximum discrepancy of two
   * pixels.
   */
  private boolean regionContainsRect(Region region, RectF rect) {
    Rect temp = TempPool.getRect();
    // Rounding then shrinking by 2 pixels per side lets a cover missing up to 2 pixels at an edge
    // still count; (0,0,100,100) becomes (2,2,98,98).
    rect.round(temp);
    temp.inset(2, 2);
    tempRegion.set(region);
    // REVERSE_DIFFERENCE leaves the part of temp outside the region; op returns false when that
    // part is empty, meaning contained.
    boolean contained = !tempRegion.op(temp, Region.Op.REVERSE_DIFFERENCE);
    TempPool.release(temp);
    return contained;
  }

  /**
   * Extracts all the tiles in the {@code tileState} hash with the specified {@code state}. Tiles
   * that are extracted will be removed from the map. The tiles will be added into the {@code list}.
   */
  private static void extractTilesWithState(
      Map<Tile, TileState> tileStates, TileState desiredState, Collection<Tile> list) {
    // Removing through the iterator avoids a ConcurrentModificationException while scanning.
    Iterator<Map.Entry<Tile, TileState>> iterator = tileStates.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Tile, TileState> entry = iterator.next();
      TileState state = entry.getValue();
      if (state == desiredState) {
        list.add(entry.getKey());
        iterator.remove();
      }
    }
  }
}
