/*
 * Lays out tile views on a grid of cells taken from the tabloid definition for the chosen
 * orientation. addTile gives each child its tile definition and padding. onMeasure then derives
 * the pixel size of one cell from the available space, measures every child exactly, and records
 * the offsets that onLayout applies when placing the children. In both passes, child i is matched
 * to tile definition i by position. When a dimension is unconstrained, the view uses maxWidth or
 * maxHeight and shrinks to the cells the tiles actually cover. Touches the frame does not consume
 * go to a paging touch listener until it is dropped.
 */
package com.google.apps.dots.android.app.widget;

import static com.google.common.base.Preconditions.checkState;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinition.TabloidDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinition.TileDefinition;

public class TabloidView extends FrameLayout implements DotsWidget {

  private boolean addActionBarPadding = true;
  private int maxHeight;
  private int maxWidth;
  private int offsetX;
  private int offsetY;


  private final TabloidLayoutDefinition layoutDefinition;
  private final TabloidDefinition tabloidDefinition;
  private final AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
  private PagedWidgetListTouchListener touchListener;

  private float cellPixelHeight;
  private float cellPixelWidth;

  public TabloidView(DotsActivity dotsActivity, TabloidLayoutDefinition layoutDefinition,
      boolean isPortrait) {
    super(dotsActivity);
    this.layoutDefinition = layoutDefinition;
    this.tabloidDefinition = layoutDefinition.getTabloidDefinition(isPortrait
        ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
    // Fails with IllegalStateException when the layout has no definition for the requested
    // orientation.
    checkState(tabloidDefinition != null);
    if (util.isMagazines()) {
      setBackgroundColor(getResources().getColor(R.color.tabloid_background));
    }

    touchListener = new PagedWidgetListTouchListener(dotsActivity);
  }

  /**
   * Layout is re-requested only on a real change, so repeated calls with the same value cost
   * nothing.
   */
  public void enableActionBarPadding(boolean enable) {
    if (addActionBarPadding != enable) {
      this.addActionBarPadding = enable;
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

  /**
   * Drops the touch listener, so unhandled touch events are no longer forwarded to it.
   */
  public void disableTouchListener() {
    touchListener = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The frame gets the event first; the paging listener only sees events the frame left
    // unhandled, and only while it has not been dropped.
    boolean result = super.onTouchEvent(ev);
    if (!result && touchListener != null) {
      result = touchListener.onTouchEvent(ev);
    }
    return result;
  }

  /**
   * The status listener, page locations and edge scrolling are accepted but ignored by this view.
   */
  @Override
  public void setStatusListener(DotsWidgetStatusListener listener) {
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
  }

  @Override
  public void scrollToEdge(boolean right) {
  }

  public void addTile(TileViewBase tileView) {
    // Appends at the current child count, so each call takes the next tile definition; calling it
    // more times than there are tiles fails the bounds check below.
    addTile(tileView, getChildCount());
  }

  public void addTile(TileViewBase tileView, int index) {
    checkState(index >= 0);
    // The index must name an existing tile definition.
    checkState(index < tabloidDefinition.tiles.size());
    tileView.setTileDefinition(tabloidDefinition.tiles.get(index));
    tileView.setCellPixelPadding(Math.round(util.getPixelsFromDips(layoutDefinition.cellPadding)));
    // Inserting in the middle shifts later children, and onMeasure and onLayout pair children with
    // definitions by position, not with the definition set just above.
    addView(tileView, index);
    tileView.update();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // With no constraint from the parent, the size set by setMaxWidth or setMaxHeight is used,
    // which is 0 if never set.
    w = widthMode == MeasureSpec.UNSPECIFIED ? maxWidth : w;
    h = heightMode == MeasureSpec.UNSPECIFIED ? maxHeight : h;

    float cellPixelPadding = util.getPixelsFromDips(layoutDefinition.cellPadding);

    float actionBarSize = 0;
    if (addActionBarPadding) {
      actionBarSize =
          getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    }

    // The padding is taken out once here and added back as each tile's left inset in onLayout. For
    // example, w=1000, padding 8 and cellCountX 4 give (1000-8)/4 = 248 px per cell.
    cellPixelWidth = (w - cellPixelPadding) / tabloidDefinition.cellCountX;
    // The height budget removes the action bar height (when enabled) but not the padding.
    cellPixelHeight = (h - actionBarSize) / tabloidDefinition.cellCountY;
    int tilesLength = getChildCount();
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = 0;
    int maxY = 0;
    for (int i = 0; i < tilesLength; i++) {
      TileViewBase tileView = (TileViewBase) getChildAt(i);
      TileDefinition tileDef = tabloidDefinition.tiles.get(i);
      minX = Math.min(minX, tileDef.cellX);
      minY = Math.min(minY, tileDef.cellY);
      maxX = Math.max(maxX, tileDef.cellX + tileDef.cellWidth);
      maxY = Math.max(maxY, tileDef.cellY + tileDef.cellHeight);
      // Each tile loses one padding from its span, leaving a gap to its neighbour. For example,
      // cellWidth 2 gives round(2*248 - 8) = 488 px.
      int childWidth = Math.round(tileDef.cellWidth * cellPixelWidth - cellPixelPadding);
      int childHeight = Math.round(tileDef.cellHeight * cellPixelHeight - cellPixelPadding);
      tileView.setCellPixelSize(cellPixelWidth, cellPixelHeight);
      tileView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }

    // With an unconstrained dimension, shrink to the cells the tiles actually use.
    int widthOfAllTiles = maxX - minX;
    // The min and max values describe the bounding box of cells used by the measured tiles.
    int heightOfAllTiles = maxY - minY;
    if (widthMode == MeasureSpec.UNSPECIFIED
        && widthOfAllTiles < tabloidDefinition.cellCountX) {
      // For example, with cellCountX 4 and tiles spanning cells 1 to 3, 2 cells are empty. w
      // shrinks by round(2*248) = 496, and offsetX = -248 shifts the tile at cell 1 back to the
      // left edge.
      int widthOfEmptySpace = (tabloidDefinition.cellCountX - widthOfAllTiles);
      int widthOfEmptySpacePixels = Math.round(widthOfEmptySpace * cellPixelWidth);
      w -= widthOfEmptySpacePixels;
      offsetX = -Math.round(minX * cellPixelWidth);
    }
    if (heightMode == MeasureSpec.UNSPECIFIED
        && heightOfAllTiles < tabloidDefinition.cellCountY) {
      int heightOfEmptySpace = (tabloidDefinition.cellCountY - heightOfAllTiles);
      int heightOfEmptySpacePixels = Math.round(heightOfEmptySpace * cellPixelHeight);
      h -= heightOfEmptySpacePixels;
      offsetY = -Math.round(minY * cellPixelHeight);
    }

    // The result may be smaller than the spec offered when a dimension was unconstrained and
    // shrunk above.
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    float cellPixelPadding = util.getPixelsFromDips(layoutDefinition.cellPadding);

    int tilesLength = getChildCount();
    for (int i = 0; i < tilesLength; i++) {
      TileViewBase tileView = (TileViewBase) getChildAt(i);
      TileDefinition tileDef = tabloidDefinition.tiles.get(i);
      // This repeats the cell maths from onMeasure, so the two must stay in step. For example,
      // cellX 1 with 248 px cells, padding 8 and offsetX -248 gives round(248+8) - 248 = 8.
      int childLeft = Math.round(tileDef.cellX * cellPixelWidth + cellPixelPadding) + offsetX;
      int childTop = Math.round(tileDef.cellY * cellPixelHeight + cellPixelPadding) + offsetY;
      // The right and bottom edges come from the exact sizes set in onMeasure, so layout depends
      // on measure having run with the current children.
      int childRight = childLeft + tileView.getMeasuredWidth();
      int childBottom = childTop + tileView.getMeasuredHeight();
      tileView.layout(childLeft, childTop, childRight, childBottom);
    }
  }

  /**
   * Forwards the call to each tile in child order.
   */
  public void showDelayedViews() {
    for (int i = 0; i < getChildCount(); i++) {
      TileViewBase tileView = (TileViewBase) getChildAt(i);
      tileView.showDelayedViews();
    }
  }
  
  /** Forwards the call to setLoadImagesEvenIfDetached for all children. */
  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    for (int i = 0; i < getChildCount(); i++) {
      TileViewBase tileView = (TileViewBase) getChildAt(i);
      tileView.setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    }
  }
}
