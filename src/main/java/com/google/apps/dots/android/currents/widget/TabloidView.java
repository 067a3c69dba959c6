/*
 * Places TileViewBase children on a grid of cells taken from the TabloidLayoutDefinition for the
 * given orientation. addTile binds child i to tile definition i, so child order must match
 * definition order. onMeasure divides the available size into cell sizes and, when the height is
 * unspecified, adds room for each tile's fixed-height action. It then measures every tile exactly
 * and trims unused cells on unspecified axes. onLayout reuses the cell sizes, offsets and action
 * offsets stored by onMeasure, so it depends on a measure pass having run first.
 */
package com.google.apps.dots.android.currents.widget;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.widget.DotsWidget;
import com.google.apps.dots.android.dotslib.widget.DotsWidgetStatusListener;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetListTouchListener;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * TabloidView arranges a list of children onto its (usually non-scrolling) canvas according to a
 * tabloid layout definition.
 */
public class TabloidView extends FrameLayout implements DotsWidget {

  private final TabloidLayoutDefinition.TabloidDefinition tabloidDefinition;
  private final TabloidLayoutDefinition layoutDefinition;
  /**
   * Entry k holds the largest action height among tiles whose bottom edge falls on row boundary k.
   */
  private final int[] yCellActionHeights;
  /**
   * Running sums of yCellActionHeights; entry k is the extra vertical space inserted above row
   * boundary k, and entry 0 stays 0.
   */
  private final int[] yCellActionOffsets;
  private final AndroidUtil util = DotsDepend.util();
  private PagedWidgetListTouchListener touchListener;

  /**
   * Set in onMeasure from the measured size and reused by onLayout.
   */
  private float cellPixelWidth;
  private float cellPixelHeight;

  // Offsets shift the tiles so that unused leading cells are trimmed (see Positioning).
  private int offsetX;
  /**
   * Zero or negative pixel shifts added to every tile's left and top in onLayout.
   */
  private int offsetY;

  // Size used for the tabloid view when the corresponding measure spec is unspecified.
  private int maxWidth;
  /**
   * Both default to 0, so an unspecified measure spec with no max set yields a zero base size.
   */
  private int maxHeight;
  // Sets whether action bar padding should be used in the calculated height
  private boolean addActionBarPadding = true;

  public TabloidView(DotsActivity activity, TabloidLayoutDefinition layoutDefinition,
      boolean isPortrait) {
    super(activity);
    this.layoutDefinition = layoutDefinition;
    tabloidDefinition = layoutDefinition.getTabloidDefinition(
        isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
    // Throws IllegalStateException when the definition has no layout for the requested
    // orientation.
    Preconditions.checkState(tabloidDefinition != null);
    // One extra entry because a bottom index (cellY + cellHeight) can equal cellCountY.
    yCellActionHeights = new int[tabloidDefinition.cellCountY + 1];
    yCellActionOffsets = new int[tabloidDefinition.cellCountY + 1];

    if (DotsDepend.isMagazines()) {
      // Magazines use a dedicated tabloid background color.
      setBackgroundColor(getResources().getColor(R.color.tabloid_background));
    }

    touchListener = new PagedWidgetListTouchListener(activity);
  }

  /**
   * Set whether action bar padding should be calculated into the height
   */
  public void enableActionBarPadding(boolean enable) {
    // requestLayout is called only on an actual change, which avoids needless layout passes.
    if (addActionBarPadding != enable) {
      addActionBarPadding = enable;
      requestLayout();
    }
  }

  public void setMaxWidth(int width) {
    if (maxWidth != width) {
      maxWidth = width;
      requestLayout();
    }
  }

  public void setMaxHeight(int height) {
    if (maxHeight != height) {
      maxHeight = height;
      requestLayout();
    }
  }

  public void disableTouchListener() {
    // After this, touches not consumed by FrameLayout report false instead of reaching the paging
    // listener.
    touchListener = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = super.onTouchEvent(event);
    // The paging listener only sees events that the FrameLayout itself did not handle.
    if (!result && touchListener != null) {
      return touchListener.onTouchEvent(event);
    } else {
      return result;
    }
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {}

  @Override
  public void scrollToPageLocation(PageLocation target) {}

  @Override
  public void scrollToEdge(boolean left) {}

  public void addTile(TileViewBase tileView) {
    // Appends at the current child count, so the nth tile added gets the nth definition; adding
    // past the definition count fails the check below.
    addTile(tileView, getChildCount());
  }

  public void addTile(TileViewBase tileView, int index) {
    Preconditions.checkState(index >= 0);
    Preconditions.checkState(index < tabloidDefinition.tiles.size());
    tileView.setTileDefinition(tabloidDefinition.tiles.get(index));
    // The padding from the definition is in dips and is converted and rounded to pixels.
    tileView.setCellPixelPadding(Math.round(util.getPixelsFromDips(layoutDefinition.cellPadding)));
    addView(tileView, index);
    // The tile is updated only after it has its definition and padding and is attached.
    tileView.update();
  }


  /**
   * Initialize the actionMax arrays to zero to prepare for 1st pass measurement (getting
   * desired height of tile actions given a width).
   */
  private void clearActionArrays() {
    Arrays.fill(yCellActionHeights, 0);
    Arrays.fill(yCellActionOffsets, 0);
  }

  /*
   * yCellActionHeights/Offsets have cellCountY+1 entries. Entries correspond to "normal" tile cell
   * Y values as well as cell Ys that bound tiles (tile.cellY+tile.cellHeight)
   *
   * Since we are padding every tile, we index by top:= tile.cellY + 0, bottom:=tile.cellY +
   * tile.cellHeight. This way, we assume the padding will be added both top and bottom, yet
   * subtract 1 padding.
   */
  private int getActionArrayBottomIndex(int tileIndex) {
    TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(tileIndex);

    return tileDef.cellY + tileDef.cellHeight; // bottom
  }

  private int getActionArrayTopIndex(int tileIndex) {
    TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(tileIndex);
    return tileDef.cellY; // top doesn't account for padding at top
  }


  /*
   * Measurement theory is explained by example.
   *
   * _ _ tile.1
   * | |
   * |_|_
   * _ _| tile.2
   * | |
   * |_|
   *
   * On the left, tile1.cellY = 0, tile1.cellHeight=2, tile2.cellY=2, tile2.cellHeight=1
   * Therefore, tile2.cellY+tile2.cellHeight=3. (i.e. yCellActionHeights.length = 4 )
   *
   * For measurement, we get our remaining height after subtracting the bottom-most padding, then
   * divide equally amongst all cells.
   *
   * Action heights are fixed, rather than scaled. Thus, after computing cell sizes, we translate
   * through a "offset" array, that tells us how much space to make available in each row (due to
   * the action at the bottom of the previous tile(s)).
   *
   * The offsets are computed with a cumulative sum over the actionMax array.
   */

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int maxX = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int maxY = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    int widthSize = maxX;
    int heightSize = maxY;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int numTiles = getChildCount();

    if (widthMode == MeasureSpec.UNSPECIFIED) {
      widthSize = maxWidth;
    }
    // The action arrays are recomputed only here; with an exact or at-most height spec the arrays
    // keep whatever the last unspecified pass left, which starts as all zeros.
    if (heightMode == MeasureSpec.UNSPECIFIED) {
      heightSize = maxHeight;

      clearActionArrays();

      // Find rows where tile action requires additional height
      for (int i = 0; i < numTiles; i++) {
        TileViewBase child = (TileViewBase) getChildAt(i);
        // Each tile reports its action height for the whole view width.
        int childMax = child.getActionHeight(widthSize);

        int yCellAction = getActionArrayBottomIndex(i);

        TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(i);

        // Tiles sharing a bottom boundary share one slot: action heights 20 and 30 ending at row 3
        // leave 30 there.
        yCellActionHeights[yCellAction] = Math.max(childMax, yCellActionHeights[yCellAction]);
      }

      // Compute offsets of each row due to action height
      for (int yCell = 1; yCell <= tabloidDefinition.cellCountY; yCell++) {
        // Heights [0,0,10,30] give offsets [0,0,10,40], so rows at or below boundary 3 are pushed
        // down 40 pixels in total.
        yCellActionOffsets[yCell] = yCellActionOffsets[yCell - 1] + yCellActionHeights[yCell];
      }
    }

    // Get cell size
    float heightPadding;
    if (addActionBarPadding) {
      // The action bar height is removed from the available height before it is divided among
      // rows.
      heightPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    } else {
      heightPadding = 0;
    }
    float widthPadding = util.getPixelsFromDips(layoutDefinition.cellPadding);
    // One padding is subtracted once, and each tile later subtracts one more: width 1000, padding
    // 10 and 4 columns give 247.5-pixel cells.
    cellPixelWidth = (widthSize - widthPadding) / tabloidDefinition.cellCountX;
    cellPixelHeight = (heightSize - heightPadding) / tabloidDefinition.cellCountY;

    // Measure all children
    int maxUsedX = 0;
    int maxUsedY = 0;
    int minUsedX = Integer.MAX_VALUE;
    int minUsedY = Integer.MAX_VALUE;
    for (int i = 0; i < numTiles; i++) {
      TileViewBase child = (TileViewBase) getChildAt(i);
      TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(i);
      minUsedX = Math.min(minUsedX, tileDef.cellX);
      minUsedY = Math.min(minUsedY, tileDef.cellY);
      maxUsedX = Math.max(maxUsedX, tileDef.cellX + tileDef.cellWidth);
      maxUsedY = Math.max(maxUsedY, tileDef.cellY + tileDef.cellHeight);
      // With 247.5-pixel cells, a two-column tile gets round(495 - 10) = 485 pixels.
      int childWidthSize = Math.round(tileDef.cellWidth * cellPixelWidth - widthPadding);
      // A tile is stretched by the action space inserted between its top and bottom boundaries:
      // cellY 0, cellHeight 2 and offsets[2] = 10 add 10 pixels.
      int childHeightSize =
          Math.round(tileDef.cellHeight * cellPixelHeight - widthPadding)
              + yCellActionOffsets[getActionArrayBottomIndex(i)]
              - yCellActionOffsets[getActionArrayTopIndex(i)];
      child.setCellPixelSize(cellPixelWidth, cellPixelHeight);
      child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY));
    }
    // Positioning: if the tiles don't use all cells, shrink to the used cells and shift the
    // tiles so that the first used cell starts at the origin.
    int usedCellCountX = maxUsedX - minUsedX;
    int usedCellCountY = maxUsedY - minUsedY;
    if (widthMode == MeasureSpec.UNSPECIFIED && usedCellCountX < tabloidDefinition.cellCountX) {
      int whitespace = Math.round((tabloidDefinition.cellCountX - usedCellCountX) * cellPixelWidth);
      widthSize -= whitespace;
      offsetX = -Math.round(minUsedX * cellPixelWidth);
    }
    if (heightMode == MeasureSpec.UNSPECIFIED && usedCellCountY < tabloidDefinition.cellCountY) {
      int whitespace =
          Math.round((tabloidDefinition.cellCountY - usedCellCountY) * cellPixelHeight);
      heightSize -= whitespace;
      offsetY = -Math.round(minUsedY * cellPixelHeight);
    }
    // The total action space, the last cumulative offset, is added on top of the cell-based
    // height.
    setMeasuredDimension(widthSize, yCellActionOffsets[yCellActionOffsets.length - 1]
        + heightSize);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    float widthPadding = util.getPixelsFromDips(layoutDefinition.cellPadding);
    int numTiles = getChildCount();
    for (int i = 0; i < numTiles; i++) {
      TileViewBase child = (TileViewBase) getChildAt(i);
      TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(i);
      // The left edge is the cell origin plus one padding plus the trim shift: cellX 2 with
      // 247.5-pixel cells and 10 padding gives 505 + offsetX.
      int left = Math.round(tileDef.cellX * cellPixelWidth + widthPadding) + offsetX;
      int top =
          Math.round(tileDef.cellY * cellPixelHeight + widthPadding) + offsetY
              + yCellActionOffsets[getActionArrayTopIndex(i)];
      int right = left + child.getMeasuredWidth();
      int bottom = top + child.getMeasuredHeight();
      child.layout(left, top, right, bottom);
    }
  }

  /** Shows the delayed views of all tiles. */
  public void showDelayedViews() {
    int numTiles = getChildCount();
    for (int i = 0; i < numTiles; i++) {
      TileViewBase child = (TileViewBase) getChildAt(i);
      // Forwards to each tile so that deferred content such as images starts loading only now.
      child.showDelayedViews();
    }
  }

  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    int numTiles = getChildCount();
    for (int i = 0; i < numTiles; ++i) {
      ((TileViewBase) getChildAt(i)).setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    }
  }

}
