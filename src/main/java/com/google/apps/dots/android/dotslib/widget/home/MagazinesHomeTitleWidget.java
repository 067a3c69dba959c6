/*
 * Lays out and draws a magazine tile: a stack of up to three cover thumbnails in a cover area
 * whose height is the view width times 1.30, with a title, an optional "new"/"archived" badge and
 * a sublabel below it. Callers feed it covers through addThumb() and state through
 * configureStatusForAppListEntry(), setLabel() and setSublabel(), and they call reset() before
 * reusing the tile for other content. The thumbnail bitmaps are acquired while the view is
 * attached and visible, and a release is scheduled otherwise. Each visibility and attach callback
 * funnels into that one decision. onDraw paints the stack and a sync-status strip on the front
 * cover, and onTouchEvent uses the strip's last drawn position to turn taps on its icon into
 * onSyncStatusClickListener calls.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class MagazinesHomeTitleWidget extends ViewGroup {

  public static final int ATTRIBUTE_NONE = 0;
  public static final int ATTRIBUTE_NEW = 1;
  public static final int ATTRIBUTE_ARCHIVED = 2;
  static final int MAX_STACK_SIZE = 3;
  static final float REFERENCE_HEIGHT_WIDTH_RATIO = 1.30f;
  static final int BRIGHTNESS_INIT = 255;
  static final int BRIGHTNESS_DELTA = -77;
  static final int BRIGHTNESS_FINAL = 100;
  /**
   * Cover holders in stack order: index 0 is the front cover, and the list never holds more than
   * MAX_STACK_SIZE entries because addThumb stops there.
   */
  private final List<CachedBitmapHolder> appThumbs = Lists.newArrayList();
  private TextView label;
  private TextView sublabel;
  private TextView downloadStatusLabel;
  private TextView attributeLabel;
  private int attribute = MagazinesHomeTitleWidget.ATTRIBUTE_NONE;
  /**
   * Download progress in thousandths, so 1000 means complete; it drives both the drawn sync status
   * and the spoken description.
   */
  private int syncProgressPermille = 0;
  private DatabaseConstants.ArchiveMode archiveMode = null;
  private final Paint paint = new Paint();
  private final SyncStatusDrawHelper syncStatusDrawHelper;
  /**
   * Offset of the sync-status strip recorded by the last onDraw, which onTouchEvent subtracts to
   * hit-test the icon.
   */
  private float syncStatusX;
  private float syncStatusY;
  private OnClickListener onSyncStatusClickListener;
  private ContextMenu.ContextMenuInfo contextMenuInfo;
  private final int newColor;
  private final int archivedColor;
  private final int pressedColor;

  /** Set once construction has finished. onVisibilityChanged() can be called during
   * construction, so this flag is used to ignore those calls.
   */
  private final boolean isConstructed;
  boolean attachedToWindow;
  private final DelayedRunnable releaseRunnable;

  /**
   * Every constructor ends here, so isConstructed becomes true only after all final fields are
   * assigned.
   */
  public MagazinesHomeTitleWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
    syncStatusDrawHelper = new SyncStatusDrawHelper(getContext());
    newColor = getResources().getColor(R.color.magazines_home_new_color);
    archivedColor = getResources().getColor(R.color.magazines_home_archived_color);
    pressedColor = getResources().getColor(R.color.magazines_home_pressed);
    // Releases whatever appThumbs holds when it runs, not a snapshot, so it must be cancelled
    // whenever the list is replaced or reacquired.
    releaseRunnable =
        new DelayedRunnable(new Handler(), new Runnable() {
          @Override
          public void run() {
            MagazinesHomeAppList.releaseAll(appThumbs);
          }
        });
    isConstructed = true;
  }

  public MagazinesHomeTitleWidget(Context context) {
    this(context, null);
  }

  public MagazinesHomeTitleWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void setOnSyncStatusClickListener(OnClickListener listener) {
    onSyncStatusClickListener = listener;
  }

  @Override
  protected void onFinishInflate() {
    // The child views come from the inflated layout, so the setters and measure/layout below fail
    // with a null label if the widget is used before inflation finishes.
    label = (TextView) findViewById(R.id.label);
    sublabel = (TextView) findViewById(R.id.sublabel);
    downloadStatusLabel = (TextView) findViewById(R.id.download_status_label);
    attributeLabel = (TextView) findViewById(R.id.attribute_label);
    attributeLabel.setVisibility(GONE);
  }

  public void setContextMenuInfo(ContextMenu.ContextMenuInfo contextMenuInfo) {
    this.contextMenuInfo = contextMenuInfo;
  }

  @Override
  public ContextMenu.ContextMenuInfo getContextMenuInfo() {
    return contextMenuInfo;
  }

  public void setLabel(String text) {
    label.setText(text);
    // An empty or null title collapses the label so onMeasure and onLayout give it no space.
    label.setVisibility(Strings.isNullOrEmpty(text) ? GONE : VISIBLE);
    requestLayout();
    updateContentDescription();
  }

  public void setSublabel(String text) {
    sublabel.setText(text);
    sublabel.setVisibility(Strings.isNullOrEmpty(text) ? GONE : VISIBLE);
    requestLayout();
    updateContentDescription();
  }

  /**
   * Builds the spoken description as badge, title, sublabel, then download state; for example "New
   * Title Subtitle Downloading" when the badge is visible and progress is 450.
   */
  private void updateContentDescription() {
    CharSequence description = TextUtils.concat(label.getText(), " ", sublabel.getText());
    if (attributeLabel.getVisibility() != GONE) {
      description = TextUtils.concat(attributeLabel.getText(), " ", description);
    }
    // The download text is added only when blind-accessibility mode is on, fewer than two covers
    // are stacked and progress is below 1000; progress 0 picks the not-downloaded string, and any
    // other value below 1000 picks the downloading string.
    if (DotsDepend.util().isBlindAccessibilityEnabled() &&
        appThumbs.size() < 2 && syncProgressPermille < 1000) {
      downloadStatusLabel.setVisibility(VISIBLE);
      CharSequence downloadString = (syncProgressPermille == 0) ?
          getResources().getText(R.string.magazine_not_downloaded) :
          getResources().getText(R.string.magazine_downloading);
      description = TextUtils.concat(description, " ", downloadString);
      downloadStatusLabel.setText(downloadString);
    } else {
      downloadStatusLabel.setVisibility(GONE);
    }
    setContentDescription(description);
  }

  @Override
  public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    // Marking the tile selected on focus makes onDraw paint the selector over each stacked cover.
    if (gainFocus) {
      setSelected(true);
    }
  }

  /**
   * Unchanged values are ignored. A value other than the three constants is stored, but the badge
   * keeps its previous text and visibility.
   */
  public void setAttribute(int attribute) {
    if (this.attribute != attribute) {
      this.attribute = attribute;
      if (attribute == ATTRIBUTE_NONE) {
        attributeLabel.setVisibility(GONE);
      } else if (attribute == ATTRIBUTE_NEW) {
        attributeLabel.setText(R.string.magazines_home_new);
        attributeLabel.setTextColor(newColor);
        attributeLabel.setVisibility(VISIBLE);
      } else if (attribute == ATTRIBUTE_ARCHIVED) {
        attributeLabel.setText(R.string.magazines_home_archived);
        attributeLabel.setTextColor(archivedColor);
        attributeLabel.setVisibility(VISIBLE);
      }
      // The badge width changes how much room the title gets in onMeasure, so a new layout pass is
      // needed.
      requestLayout();
    }
  }

  public void setArchiveMode(DatabaseConstants.ArchiveMode archiveMode) {
    if (this.archiveMode != archiveMode) {
      this.archiveMode = archiveMode;
      // Only a redraw is needed because the archive mode affects just the sync-status strip
      // painted in onDraw.
      invalidate();
    }
  }

  public void setSyncProgress(int progressPermille) {
    if (this.syncProgressPermille != progressPermille) {
      this.syncProgressPermille = progressPermille;
      updateContentDescription();
      invalidate();
    }
  }

  /**
   * Archived status takes precedence over "new", so an entry that is both shows only the archived
   * badge.
   */
  public void configureStatusForAppListEntry(MagazinesHomeAppList.Entry appEntry) {
    setArchiveMode(appEntry.archiveMode);
    setSyncProgress(appEntry.getLatestProgressPermille());
    if (appEntry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED) {
      setAttribute(ATTRIBUTE_ARCHIVED);
    } else if (appEntry.isNew()) {
      setAttribute(ATTRIBUTE_NEW);
    } else {
      setAttribute(ATTRIBUTE_NONE);
    }
  }

  /** Releases cached bitmaps after a delay so that things can complete drawing.*/
  private static void delayedRelease(List<CachedBitmapHolder> thumbs) {
    // The copy keeps the holders reachable after reset() clears the shared list, and the 500 ms
    // delay lets frames already queued finish drawing with them.
    final List<CachedBitmapHolder> thumbsCopy = Lists.newArrayList(thumbs);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        MagazinesHomeAppList.releaseAll(thumbsCopy);
      }
    }, 500);
  }

  /** Clears any previously-set/acquired state. Call when you're ready to update the Widget. */
  public void reset() {
    delayedRelease(appThumbs);
    // Cancelling stops the pending release from running on the cleared list after new thumbs are
    // added to it.
    releaseRunnable.cancel();
    appThumbs.clear();
    invalidate();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Window and view visibility changes can both hide the tile without detaching it, so each one
    // re-evaluates whether the bitmaps should be held.
    acquireOrReleaseBitmaps();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (isConstructed) {
      acquireOrReleaseBitmaps();
    }
  }

  @Override
  public void onAttachedToWindow() {
    attachedToWindow = true;
    acquireOrReleaseBitmaps();
  }

  @Override
  public void onDetachedFromWindow() {
    attachedToWindow = false;
    acquireOrReleaseBitmaps();
  }

  @Override
  public void onStartTemporaryDetach() {
    super.onStartTemporaryDetach();
    attachedToWindow = false;
    acquireOrReleaseBitmaps();
  }

  @Override
  public void onFinishTemporaryDetach() {
    super.onFinishTemporaryDetach();
    attachedToWindow = true;
    acquireOrReleaseBitmaps();
  }

  /** Ensures that all bitmaps are either acquired or released, depending on whether this
   * Widget is currently on-screen or not.
   */
  private void acquireOrReleaseBitmaps() {
    // Bitmaps are held only while both attached and visible; in every other case the release is
    // scheduled instead of done at once, so a quick detach/reattach or a hide/show only cancels
    // it.
    if (attachedToWindow && WidgetUtil.isVisible(this)) {
      releaseRunnable.cancel();
      MagazinesHomeAppList.acquireAll(appThumbs);
    } else {
      releaseRunnable.postDelayed(500, 1);
    }
  }

  public void addThumb(String blobPath) {
    // Thumbs beyond the third are silently dropped, matching the three-card cap in onDraw.
    if (appThumbs.size() < MAX_STACK_SIZE) {
      CachedBitmapHolder holder = new CachedBitmapHolder(blobPath,
          AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_THUMBS,
          MagazinesHomeWidget.getSmallThumbTransform());
      // Registers this view with the holder before acquisition, so the holder knows its bitmap is
      // in use here.
      holder.addView(this);
      appThumbs.add(holder);
      acquireOrReleaseBitmaps();
      // A second thumb removes the download text from the description, which is limited to
      // single-cover tiles.
      updateContentDescription();
      invalidate();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Height follows width: for a width of 200 the cover area is 260, and the measured heights of
    // the text rows are added below it along with padding.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int textHeight = 0;
    int textWidth = 0;
    int maxTextWidth = width;

    // attributeLabel measured first to reduce width available to labels.
    if (attributeLabel.getVisibility() != GONE) {
      attributeLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      textWidth += attributeLabel.getMeasuredWidth();
      textHeight = attributeLabel.getMeasuredHeight();
    }

    if (label.getVisibility() != GONE) {
      // The title gets the width left after the badge; for a 200-wide tile with an 80-wide badge
      // it is limited to 120.
      label.measure(MeasureSpec.makeMeasureSpec(maxTextWidth - textWidth, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      textHeight = Math.max(textHeight, label.getMeasuredHeight());
    }

    int sublabelHeight = 0;
    if (sublabel.getVisibility() != GONE) {
      // The sublabel sits on its own row, so it may use the full width.
      sublabel.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      sublabelHeight = sublabel.getMeasuredHeight();
    }

    setMeasuredDimension(width, getPaddingTop() + getPaddingBottom() +
        (int) (width * REFERENCE_HEIGHT_WIDTH_RATIO + textHeight + sublabelHeight));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int textX = 0;
    // Text starts just below the cover area, at the same offset onDraw uses for its clip.
    int textY = getPaddingTop() + (int) (getWidth() * REFERENCE_HEIGHT_WIDTH_RATIO);
    int sublabelY = textY;
    if (label.getVisibility() != GONE) {
      label.layout(textX, textY, textX + label.getMeasuredWidth(),
          textY + label.getMeasuredHeight());
      sublabelY += label.getMeasuredHeight();
    }

    if (attributeLabel.getVisibility() != GONE) {
      // The badge sits right after the title's measured width, on the same row.
      final int attributeX = textX + label.getMeasuredWidth();
      attributeLabel.layout(attributeX, textY,
          attributeX + attributeLabel.getMeasuredWidth(),
          textY + attributeLabel.getMeasuredHeight());
      // The sublabel goes below whichever of the title or badge is taller.
      sublabelY = Math.max(sublabelY, textY + attributeLabel.getMeasuredHeight());
    }

    if (sublabel.getVisibility() != GONE) {
      sublabel.layout(textX, sublabelY, textX + sublabel.getMeasuredWidth(),
          sublabelY + sublabel.getMeasuredHeight());
    }
  }

  public static boolean isBitmapDegenerate(Bitmap bitmap) {
    // Null or zero-sized bitmaps are treated as missing, and onDraw draws an outline instead,
    // which also avoids dividing by zero in computeScale.
    return (bitmap == null) || (bitmap.getWidth() == 0) || (bitmap.getHeight() == 0);
  }

  /**
   * Returns the largest scale that fits the bitmap inside the frame while keeping its aspect
   * ratio. A 100x100 bitmap in a 160x208 frame is relatively wider (100*208 > 100*160), so width
   * limits it and the scale is 1.6.
   */
  public static float computeScale(Bitmap bitmap, float frameWidth, float frameHeight) {
    return (bitmap.getWidth() * frameHeight > bitmap.getHeight() * frameWidth)
        ? (frameWidth / bitmap.getWidth())
        : (frameHeight / bitmap.getHeight());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int count = appThumbs.size();
    if (count == 0) {
      // No thumbnails to draw
      return;
    }

    //layout dimensions
    int width = getWidth();
    // Cap the stack height. As new magazines are added, shrink the cards so that
    // the height and amount-visible stays the same.
    int childCount = Math.min(count, MAX_STACK_SIZE);
    // Each extra card shrinks every card by 10% of the width: 1 cover uses 1.0, 2 use 0.9 and 3
    // use 0.8, so for width 200 and three covers each frame is 160x208.
    float relativeStackHeight = 1 - 0.10F * (childCount - 1);
    float coverFrameWidth  = relativeStackHeight * width;
    float coverFrameHeight = relativeStackHeight * width * REFERENCE_HEIGHT_WIDTH_RATIO;

    // Use the top thumb for aspect ratio. The cover could have a whacky aspect ratio
    // (for whatever reason) and draw outside the stack.
    Bitmap topThumb = appThumbs.get(0).getBitmap();
    float bitmapOffset = 0.0f;
    if (!isBitmapDegenerate(topThumb)) {
      float topScale = computeScale(topThumb, coverFrameWidth, coverFrameHeight);
      // Moves the whole stack down so the front cover's bottom meets the cover area's bottom; the
      // 100x100 example scaled to 160 high gives an offset of 48.
      bitmapOffset = coverFrameHeight - topThumb.getHeight() * topScale;
    }


    //Push matrix, translate stack, clip out section
    int saveState = canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
    canvas.translate(0.0f, getPaddingTop());
    // The clip keeps covers with odd proportions, and the offset stack, from painting over the
    // text rows below.
    canvas.clipRect(0.0f, 0.0f, width, REFERENCE_HEIGHT_WIDTH_RATIO * width);

    //Draw each child
    for (int depth = childCount - 1; depth >= 0 ; --depth) {
      Bitmap bitmap = (depth == 0) ? topThumb : appThumbs.get(depth).getBitmap();
      boolean isDegenerate = isBitmapDegenerate(bitmap);
      float scale = isDegenerate ? 1.0f : computeScale(bitmap, coverFrameWidth, coverFrameHeight);
      float childWidth  = isDegenerate ? coverFrameWidth  : scale * bitmap.getWidth();
      float childHeight = isDegenerate ? coverFrameHeight : scale * bitmap.getHeight();

      //Position
      float xInit = 0.0f;
      // Cards are spread from the bottom-left to the top-right. With three covers xFinal is 0.2
      // and yInit is 0.26, giving steps of 0.1 and -0.13; at width 200, depth 2 sits at (40, 0)
      // and depth 0 at (0, 52), before bitmapOffset.
      float xFinal = 1.0f - relativeStackHeight;
      float yInit = (1.0f - relativeStackHeight) * REFERENCE_HEIGHT_WIDTH_RATIO;
      float xDelta = (childCount > 1) ? ((xFinal - xInit) / (childCount - 1)) : 0.0f;
      float yDelta = (childCount > 1) ? ((0.0f - yInit) / (childCount - 1)) : 0.0f;

      //Push matrix, translate stack
      int translationSave = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate((depth * xDelta + xInit)*width, (depth * yDelta + yInit)*width + bitmapOffset);

      //Colorize
      WidgetUtil.clearPaint(paint);
      // Deeper cards are darker: the index is 255 for depth 0, 178 for depth 1 and 101 for depth
      // 2, and it stays inside the range those three depths need.
      int gray = BRIGHTNESS_INIT + (depth * BRIGHTNESS_DELTA);
      paint.setColorFilter(MagazinesHomeCarouselView.lightingFilters[gray]);
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);

      //Scale, draw
      if (!isDegenerate) {
        // The scale goes on its own save so that the sync status and selector below are drawn in
        // unscaled card coordinates.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        canvas.restore();
      } else {
        drawDefaultCover(canvas, paint, childWidth, childHeight);
      }

      if (depth == 0) {
        // Draw the sync status
        syncStatusDrawHelper.setWidth((int) Math.ceil(childWidth));
        syncStatusDrawHelper.setArchiveMode(archiveMode);
        syncStatusDrawHelper.setSyncProgressPermille(syncProgressPermille);
        int syncStatusSave = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        syncStatusX = 0.0f;
        // The strip is pinned to the bottom edge of the front card, and its position is stored for
        // touch hit-testing.
        syncStatusY = childHeight - syncStatusDrawHelper.getHeight();
        canvas.translate(syncStatusX, syncStatusY);
        // Full opacity makes sure the strip is drawn at full strength with the shared paint.
        paint.setAlpha(255);
        syncStatusDrawHelper.draw(canvas, paint);
        canvas.restoreToCount(syncStatusSave);
      }

      // Draw the selector
      if (isPressed() || isSelected()) {
        drawSelector(canvas, paint, childWidth, childHeight);
      }

      // Restore matrix
      canvas.restoreToCount(translationSave);
    }

    //Restore matrix and clip, then draw the rest
    canvas.restoreToCount(saveState);
    // Child text views are drawn by the normal view drawing path after the stack, with the clip
    // already restored.
    super.onDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean oldSyncStatusPressed = syncStatusDrawHelper.getPressed();
    // Touch coordinates are moved into the strip's local space using the offsets saved by the last
    // onDraw. Touches outside the icon clear the pressed state, so a drag off the icon followed by
    // a release does not fire the listener.
    if (syncStatusDrawHelper.overIcon(event.getX() - syncStatusX, event.getY() - syncStatusY)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          syncStatusDrawHelper.setPressed(true);
          break;
        case MotionEvent.ACTION_CANCEL:
          syncStatusDrawHelper.setPressed(false);
          break;
        case MotionEvent.ACTION_UP:
          if (syncStatusDrawHelper.getPressed() && onSyncStatusClickListener != null) {
            onSyncStatusClickListener.onClick(this);
          }
          syncStatusDrawHelper.setPressed(false);
          break;
      }
    } else {
      syncStatusDrawHelper.setPressed(false);
    }
    if (oldSyncStatusPressed != syncStatusDrawHelper.getPressed()) {
      invalidate();
    }
    // Returning the pressed state consumes the gesture only while it is on the icon, so other
    // touches fall through to the view's parent.
    return syncStatusDrawHelper.getPressed();
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // Pressed and selected states both change whether onDraw paints the selector, so each change
    // forces a redraw.
    invalidate();
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    invalidate();
  }


  public void drawDefaultCover(Canvas canvas, Paint paint, float width, float height) {
    // The outline stands in for a missing bitmap so the stack keeps its shape. It sets style and
    // color on the shared paint, which the next loop pass clears.
    paint.setStyle(Paint.Style.STROKE);
    paint.setARGB(255, 255, 255, 255);
    canvas.drawRect(0.0f, 0.0f, width, height, paint);
  }

  public void drawSelector(Canvas canvas, Paint paint, float width, float height) {
    // Paints a translucent or opaque pressed-color rectangle over one card, depending on the
    // pressed color resource; onDraw calls it for every card in the stack.
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(pressedColor);
    canvas.drawRect(0.0f, 0.0f, width, height, paint);
  }

}
