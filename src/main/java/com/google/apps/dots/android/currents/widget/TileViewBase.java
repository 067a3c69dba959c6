package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.shared.TabloidLayoutDefinition.TileDefinition;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;
import com.google.protos.dots.DotsShared.Section.SectionType;

import java.util.List;

public abstract class TileViewBase extends ViewGroup {

  protected static final int DROP_SHADOW_PIXEL_HEIGHT = 2;

  private static final float DIM_SATURATION = 0f;
  private static final float DIM_CONTRAST = 0f;
  /**
   * Waiting one tap timeout before highlighting means a finger that starts a scroll never flashes
   * the highlight.
   */
  private static final int HIGHLIGHT_DELAY_MS = ViewConfiguration.getTapTimeout();
  /**
   * Added to the tap timeout for the click on ACTION_UP. The click's runnable then runs after the
   * highlight runnable from ACTION_DOWN, so the highlight shows for at least this long.
   */
  private static final int HIGHLIGHT_MIN_DURATION_MS = 50;

  // Colors used for drawing the styles tiles.
  protected static Paint tileBackgroundColor;
  protected static Paint tileShadowColor;
  protected static Paint tileBackgroundHighlightedColor;

  // Tile definition and cell size in pixels.
  protected TileDefinition tileDef;
  protected float cellPixelWidth;
  protected float cellPixelHeight;
  protected int cellPixelPadding = 5;

  /** Outer size/rect of the tile (the whole area, including the drop shadow). */
  protected Dimensions outerSize;
  protected Rect outerRect;

  /** Tile size/rect (excludes space used for drop shadow). */
  protected Dimensions tileSize;
  protected Rect tileRect;

  /**
   * The size/rect of the portion of the tile that's available for inset content (excluding padding
   * and space used for the drop shadow).
   */
  protected Dimensions insetSize;
  protected Rect insetRect;

  /** The size/rect of the space used for the action views. */
  protected Rect actionRect;

  /**
   * The size/rect of the portion of the tile that's available for the non-action views (i.e. the
   * tile header).
   */
  protected Rect nonActionInsetRect;
  protected Dimensions nonActionInsetSize;

  /** The size/rect of the tile without the drop shadow and the action views. */
  protected Rect nonActionTileRect;
  protected Dimensions nonActionTileSize;

  // Whether images are loaded even if detached from the window.
  protected boolean loadImagesEvenIfDetached;

  private MotionHelper motionHelper;
  protected boolean isDimmed;
  private static ColorFilter dimmedColorFilter;
  private static ColorFilter blueColorFilter;
  private boolean cancelClick = false;
  private boolean highlighted = false;
  protected boolean layoutIsDirty = true;

  protected List<TileActionViewBase> actionViews = Lists.newArrayList();
  protected int actionHeight = -1;

  public TileViewBase(Context context) {
    super(context);
    motionHelper = new MotionHelper(context);
    // The paints are static, built by the first tile that is constructed, and shared by every tile
    // after that.
    if (tileBackgroundColor == null) {
      tileBackgroundColor = new Paint();
      tileBackgroundColor.setColor(getResources().getColor(R.color.tabloid_tile_background));

      tileBackgroundHighlightedColor = new Paint();
      tileBackgroundHighlightedColor.setColor(
          getResources().getColor(R.color.currents_home_tile_highlight_color));

      tileShadowColor = new Paint();
      tileShadowColor.setColor(getResources().getColor(R.color.tabloid_tile_background_shadow));
    }
    setWillNotDraw(false);  // so that onDraw will be called.
  }

  public boolean isDimmed() {
    return isDimmed;
  }

  protected void setDimmed(boolean isDimmed) {
    // The hook only fires on a real change, so setting the same value twice does nothing.
    if (this.isDimmed != isDimmed) {
      this.isDimmed = isDimmed;
      onDimmedChanged();
    }
  }

  /**
   * Override to handle changes in the {@code isDimmed} property.
   */
  protected void onDimmedChanged() {
    // no op
  }

  protected ColorFilter getDimmedColorFilter() {
    if (dimmedColorFilter == null) {
      // make image desaturated
      ColorMatrix cm = new ColorMatrix();
      // A saturation of 0 turns the image into grayscale.
      cm.setSaturation(DIM_SATURATION);
      // increase contrast
      float scale = 1f + DIM_CONTRAST;
      // With DIM_CONTRAST at 0, scale is 1 and translate is (-0.5 + 0.5) * 255 = 0, so this matrix
      // is the identity and only the desaturation has any effect.
      float translate = (-.5f * scale + .5f) * 255f;
      float[] array = {
          scale, 0, 0, 0, translate, // R
          0, scale, 0, 0, translate, // G
          0, 0, scale, 0, translate, // B
          0, 0, 0, 1, 0, };
      ColorMatrix contrast = new ColorMatrix(array);
      ColorMatrix finalMatrix = new ColorMatrix();
      // Desaturation is applied first and the contrast matrix second.
      finalMatrix.setConcat(contrast, cm);
      dimmedColorFilter = new ColorMatrixColorFilter(finalMatrix);
    }
    return dimmedColorFilter;
  }

  protected ColorFilter getBlueColorFilter() {
    if (blueColorFilter == null) {
      blueColorFilter =
          ColorHelper.getColorFilter(
              getResources().getColor(R.color.currents_home_tile_highlight_color));
    }
    return blueColorFilter;
  }

  /**
   * Reported as non-opaque so the framework still draws whatever lies behind this view.
   */
  @Override public boolean isOpaque() {
    return false;
  }

  /**
   * Set the definition which determines the tile width and height, in cells.
   */
  public void setTileDefinition(TileDefinition tileDef) {
    this.tileDef = tileDef;
  }

  /** Set the cell size in pixels. */
  public void setCellPixelSize(float width, float height) {
    cellPixelWidth = width;
    cellPixelHeight = height;
  }

  /** Set the padding between cells, in pixels. The default value is 5. */
  public void setCellPixelPadding(int pixels) {
    cellPixelPadding = pixels;
  }

  public void setHighlighted(boolean value) {
    if (highlighted != value) {
      highlighted = value;
      invalidate();
    }
  }

  public boolean getHighlighted() {
    return highlighted;
  }

  protected void updateViews() {
    // no op
  }

  /**
   * Override to return false if measuring should be deferred until data is available. (e.g. waiting
   * on async data).
   */
  protected boolean hasAllDataBeenMeasured() {
    return true;
  }

  public void showDelayedViews() {
    // no op
  }

  protected void clearActionViews() {
    for (View v : actionViews) {
      this.removeView(v);
    }
    actionViews.clear();
  }

  /**
   * The view is added to both the list and the view group, and clearActionViews removes it from
   * both.
   */
  protected void addActionView(TileActionViewBase view) {
    actionViews.add(view);
    addView(view);
  }

  protected void addAudioAction(String appId, String postId) {
    AudioPlayTileActionView pv = new AudioPlayTileActionView(getContext());
    pv.setPostId(appId, postId);
    addActionView(pv);
  }

  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    this.loadImagesEvenIfDetached = loadImagesEvenIfDetached;
  }

  /**
   * Allows the tile to make updates to the display and requests layout for this.
   */
  public void update() {
    updateViews();
    // Marking the layout dirty forces onLayout to run again even when the bounds are unchanged.
    layoutIsDirty = true;
    requestLayout();
  }

  private void measureActionHeight(int nonActionInsetWidth) {
    // measure the action views to determine their collective height
    actionHeight = 0;
    for (View v : actionViews) {
      v.measure(MeasureSpec.makeMeasureSpec(nonActionInsetWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      actionHeight += v.getMeasuredHeight();
    }
  }

  public int getActionHeight(int nonActionInsetWidth) {
    // -1 means the actions have not been measured yet. After that the cached height is returned
    // and the width argument is ignored. onMeasure always measures again.
    if (actionHeight == -1) {
      measureActionHeight(nonActionInsetWidth);
    }
    return actionHeight;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int tileW = MeasureSpec.getSize(widthMeasureSpec);
    int tileH = MeasureSpec.getSize(heightMeasureSpec);

    // outer/whole tile size
    outerSize = new Dimensions(tileW, tileH);

    // decrease tile size to accommodate space for drop shadow
    tileSize = outerSize.safeSubtract(0, DROP_SHADOW_PIXEL_HEIGHT);

    // apply padding to tile size to get the inset size
    insetSize = tileSize.safeSubtract(2 * cellPixelPadding, 2 * cellPixelPadding);

    // Actions span the full tile width, not the padded inset, which matches actionRect in
    // onLayout. onLayout reads actionHeight from here, so the two must run in that order.
    measureActionHeight(tileSize.width);
    nonActionInsetSize = insetSize.safeSubtract(0, actionHeight);
    nonActionTileSize = tileSize.safeSubtract(0, actionHeight);
    setMeasuredDimension(tileW, tileH);
  }

  protected int getExtraTextPadding() {
    // Integer division: the default padding of 5 gives 2.
    return cellPixelPadding / 2;
  }

  protected void doLayout(int l, int t, int r, int b) {
    // no op
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Layout is skipped unless the bounds changed or update() marked it dirty. Subclass changes
    // must go through update() to be laid out again.
    if (changed || layoutIsDirty) {
      layoutIsDirty = false;

      // define outer, tile and inset rect
      outerRect = new Rect(0, 0, r - l, b - t);
      tileRect = new Rect(outerRect);
      // For example, 200x150 bounds with padding 5 and actionHeight 40 give tileRect
      // (0,0,200,148), insetRect (5,5,195,143), actionRect top 108 and nonActionInsetRect bottom
      // 103.
      tileRect.bottom -= DROP_SHADOW_PIXEL_HEIGHT;
      insetRect = new Rect(tileRect);
      insetRect.inset(cellPixelPadding, cellPixelPadding);

      actionRect = new Rect(tileRect);
      actionRect.top = actionRect.bottom - actionHeight;
      nonActionInsetRect = new Rect(insetRect);
      nonActionInsetRect.bottom -= actionHeight;
      nonActionTileRect = new Rect(tileRect);
      nonActionTileRect.bottom -= actionHeight;

      int audioTop = actionRect.top;
      // Action views are stacked top to bottom, each at its measured height, starting at the top
      // of actionRect.
      for (View v : actionViews) {
        v.layout(actionRect.left, audioTop, actionRect.right, audioTop + v.getMeasuredHeight());
        audioTop += v.getMeasuredHeight();
      }
      // This runs last so subclasses can use the rects computed above.
      doLayout(l, t, r, b);
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    // Top part with background color.
    int drawHeight = outerSize.height - DROP_SHADOW_PIXEL_HEIGHT;
    Paint backgroundColor = getHighlighted() ? tileBackgroundHighlightedColor : tileBackgroundColor;
    canvas.drawRect(0, 0, outerSize.width, drawHeight, backgroundColor);

    // Below is a drop shadow at the bottom.
    canvas.drawRect(0, drawHeight, outerSize.width, outerSize.height, tileShadowColor);
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    if (!isClickable()) {
      return false;
    }
    motionHelper.onStartTouchEvent(me);
    boolean perform = true;
    // Any scroll on either axis unhighlights the tile and sets cancelClick. Pending runnables then
    // neither highlight nor click. The event is returned as unhandled.
    if (motionHelper.getDidScrollX(me) || motionHelper.getDidScrollY(me)) {
      setHighlighted(false);
      perform = false;
      cancelClick = true;
    } else {
      if (me.getAction() == MotionEvent.ACTION_UP) {
        // The click is deferred past the pending highlight runnable. It still checks cancelClick,
        // because a scroll can arrive before it runs.
        postDelayed(new Runnable() {
          @Override
          public void run() {
            setHighlighted(false);
            if (!cancelClick) {
              performClick();
            }
          }
        }, HIGHLIGHT_DELAY_MS + HIGHLIGHT_MIN_DURATION_MS);
        // Cancel the event. Set highlighted is still delayed so the view can show the highlight when
        // the highlighted state was previously not set.
        me.setAction(MotionEvent.ACTION_CANCEL);
      } else if (me.getAction() == MotionEvent.ACTION_DOWN) {
        postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!cancelClick) {
              setHighlighted(true);
            }
          }
        }, HIGHLIGHT_DELAY_MS);
        // This is reset after the highlight runnable is posted. Each new gesture starts
        // uncancelled.
        cancelClick = false;
      }
    }

    motionHelper.onEndTouchEvent(me);
    return perform;
  }

  protected int getDimensionPixelSize(int dimenId) {
    return getContext().getResources().getDimensionPixelSize(dimenId);
  }

  /**
   * Measures the byline and returns the size remaining below it.
   *
   * @param faviconView Nullable, should be square.
   * @param bylineView Nullable.
   * @param timeView Nullable.
   * @param availableSize Should account for space used for padding (and space for drop shadow and
   *        action if applicable).
   */
  protected Dimensions measureByline(
      CacheableAttachmentView faviconView, TextView bylineView, TextView timeView,
      Dimensions availableSize) {
    int bylineHeight = 0;

    if (faviconView != null) {
      int fsize = getContext().getResources().getDimensionPixelSize(R.dimen.favicon_size);
      faviconView.measure(fsize, fsize);
      bylineHeight = faviconView.getMeasuredHeight();
    }

    if (bylineView != null) {
      bylineView.measure(MeasureSpec.makeMeasureSpec(availableSize.width, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(availableSize.height, MeasureSpec.AT_MOST));
      // The byline height is the tallest of the favicon, byline and time views. Any of the three
      // may be null.
      bylineHeight = Math.max(bylineHeight, bylineView.getMeasuredHeight());
    }

    if (timeView != null) {
      timeView.measure(MeasureSpec.makeMeasureSpec(availableSize.width, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(availableSize.height, MeasureSpec.AT_MOST));
      bylineHeight = Math.max(bylineHeight, timeView.getMeasuredHeight());
    }

    // Returns the space left below the byline.
    return availableSize.safeSubtract(0, bylineHeight);
  }

  /**
   * Lays out the byline views using the available space and returns the remaining rect after the
   * byline has been laid out. This needs to be called after {@code measureByline}
   *
   * @param faviconView Should be square.
   * @param availableRect Should account for space used for padding, space for drop shadow and
   *        action.
   */
  protected Rect layoutByline(
      CacheableAttachmentView faviconView, TextView bylineView, TextView timeView,
      Rect availableRect) {
    Rect remainingRect = new Rect(availableRect);
    Rect innerRect = new Rect(availableRect);
    int bylineHeight = 0;

    if (bylineView != null) {
      bylineHeight = Math.max(bylineView.getMeasuredHeight(), bylineHeight);
    }
    if (timeView != null) {
      bylineHeight = Math.max(timeView.getMeasuredHeight(), bylineHeight);
    }

    if (faviconView != null) {
      int fSize = getContext().getResources().getDimensionPixelSize(R.dimen.favicon_size);
      faviconView.layout(availableRect.left, availableRect.top, availableRect.left + fSize,
          availableRect.top + bylineHeight);
      // Leaves a fixed 5 px gap between the favicon and the text.
      innerRect.left += fSize + 5;
    }

    if (bylineView != null) {
      int height = bylineView.getMeasuredHeight();
      int width = bylineView.getMeasuredWidth();
      // The byline view may stretch to the right edge, but the time view starts after its measured
      // width.
      bylineView.layout(innerRect.left, innerRect.top, innerRect.right, innerRect.top + height);
      innerRect.left += width;
    }

    // The time view is laid out only if it fits in the space to the right of the byline.
    if (canTextViewBeLaidOut(timeView, innerRect)) {
      int height = timeView.getMeasuredHeight();
      timeView.layout(innerRect.left, innerRect.top, innerRect.right, innerRect.top + height);
    }

    remainingRect.top += bylineHeight;
    return remainingRect;
  }

  protected boolean canTextViewBeLaidOut(TextView textView, Rect availableRect) {
    if (textView == null) {
      return false;
    }
    // A single line taller than the available height is rejected outright. Otherwise the view must
    // fit in both width and height.
    if (textView.getLineCount() == 1 && textView.getLineHeight() > availableRect.height()) {
      return false;
    }
    return textView.getMeasuredWidth() <= availableRect.width()
        && textView.getMeasuredHeight() <= availableRect.height();
  }

  /**
   * Creates a new instance of {@link TileViewBase} that is particular depending on the properties
   * of the {@link Section} and the render hint.
   */
  public static TileViewBase generateHomeTile(final Context context, final RelDate relDate,
      AndroidUtil androidUtil, final Section postSection, final String appId,
      final String postId, PostSummary postSummary, ExtendedContentValues extendedContentValues,
      boolean supportDimming, String renderHint, String primaryImageId, String headlineText,
      int audioCount, AsyncHelper async) {
    // Create the tile instance based on the display style/type.
    final PostTileView tile = generateHomeTile(context, relDate, androidUtil, postSection, appId,
        postId, renderHint, primaryImageId, headlineText, audioCount);
    // Extended values go to the tile only when dimming is supported. They are still read below for
    // the popular and recommended flags.
    if (supportDimming) {
      tile.setExtendedContentValues(extendedContentValues);
    }

    Integer isPopular = extendedContentValues.getAsInteger(
        Columns.IS_POPULAR_COLUMN.name);
    boolean isHot = false;
    // Hotness is set only when the column is present. A value of 0 or less explicitly clears it.
    if (isPopular != null) {
      if (isPopular > 0) {
        isHot = true;
      }
      tile.setHotness(isHot);
    }

    // recommended flag is only applied when the post isn't popular
    Integer recommended = extendedContentValues.getAsInteger(
        Columns.IS_RECOMMENDED_COLUMN.name);
    // Recommended is applied only when the post is not hot, including when the popular column is
    // absent.
    if (!isHot && recommended != null) {
      tile.setRecommended(recommended > 0);
    }

    // Populate the tile now if post summary is also present, otherwise get it async.
    if (postSummary != null) {
      populateTile(tile, context, postSection, relDate, postSummary);
    } else {
      // Without a summary, the tile is returned unpopulated and filled in later. A null async
      // result leaves it unpopulated.
      DotsDepend.postSummaryCache().get(postId, postSection.getAppId(),
          async, new AsyncHelperCallback<PostSummary>(async) {
            @Override public void onResultPosted(PostSummary asyncPostSummary) {
              if (asyncPostSummary != null) {
                populateTile(tile, context, postSection, relDate, asyncPostSummary);
                tile.update();

                // Measure again so that a parent layout picks up the populated content.
                if (!tile.hasAllDataBeenMeasured()) {
                  tile.measure(tile.getMeasuredWidth(), tile.getMeasuredHeight());
                }
              }
            }
          });
    }

    return tile;
  }

  private static PostTileView generateHomeTile(final Context context, final RelDate relDate,
          AndroidUtil androidUtil, final Section postSection, final String appId,
          final String postId, String renderHint, String primaryImageId, String headlineText,
          int audioCount) {
    PostTileView tile;

    DisplayOptions.DisplayStyle displayStyle =
        postSection.getDisplayOptions().getDisplayStyle();
    // Video posts get a media tile with a media icon.
    if ("video".equals(renderHint)
        || displayStyle == DisplayStyle.VIDEOS) {
      CurrentsHomeMediaTileView mediaTile = new CurrentsHomeMediaTileView(context,
          appId, postId);
      mediaTile.showMediaIcon();
      tile = mediaTile;
      mediaTile.setTitle(headlineText);
      if (!Strings.isNullOrEmpty(primaryImageId)) {
        // The time text is set to a single space whenever an image id is present.
        mediaTile.setTime(" ");
        mediaTile.setImageId(primaryImageId);
      }
    } else if ((postSection.getType() == SectionType.SOCIAL
          || displayStyle == DisplayStyle.PHOTOS)
          && !Strings.isNullOrEmpty(primaryImageId)) {
      CurrentsHomeMediaTileView mediaTile = new CurrentsHomeMediaTileView(context,
              appId, postId);
      tile = mediaTile;
      mediaTile.setTitle(headlineText);
      if (!Strings.isNullOrEmpty(primaryImageId)) {
        mediaTile.setTime(" ");
        mediaTile.setImageId(primaryImageId);
      }
    } else if ("social".equals(renderHint)
        || postSection.getType() == SectionType.SOCIAL) {
      tile = new SocialTileView(context, appId, postId);
    } else {
      CurrentsHomeArticleTileView articleTile = new CurrentsHomeArticleTileView(context,
          appId, postId);
      tile = articleTile;
      articleTile.setTitle(headlineText);
      if (!Strings.isNullOrEmpty(primaryImageId)) {
        articleTile.setTime(" ");
        articleTile.setImageId(primaryImageId);
      }
      // Only article tiles get the audio count.
      articleTile.setAudioCount(audioCount);
    }
    return tile;
  }

  private static void populateTile(TileViewBase tile, Context context,
                                    Section section, RelDate relDate, PostSummary postSummary) {
      tile.populateTileData(context, section, postSummary, relDate);
  }

  protected void populateTileData(
      Context context, Section postSection, PostSummary postSummary, RelDate relDate) {
    // no op
  }
}
