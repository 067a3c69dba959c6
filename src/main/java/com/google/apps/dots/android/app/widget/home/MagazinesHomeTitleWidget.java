/*
 * Draws up to three cover thumbnails as an offset, progressively dimmed stack, lays out a title,
 * an attribute tag and a sublabel beneath it, and handles taps on a sync-status overlay drawn on
 * the front cover. Setters update the child TextViews and fields, then call requestLayout or
 * invalidate; updateContentDescription rebuilds the accessibility text from the labels, the thumb
 * count and the sync progress. Each thumb's CachedBitmapHolder has this view added only while it
 * is attached, and addThumb and the attach and detach callbacks keep that in step. onFinishInflate
 * must run before any setter, since it binds the child views they use.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.WidgetUtil;
import com.google.apps.dots.android.app.widget.CachedBitmapHolder;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class MagazinesHomeTitleWidget extends ViewGroup {
  /**
   * Height of the cover area as a multiple of the widget width; a 200-pixel-wide widget gets a
   * 260-pixel cover area above the labels.
   */
  static final float REFERENCE_HEIGHT_WIDTH_RATIO = 1.3f;
  /**
   * Caps both the thumbs kept by addThumb and the covers drawn, and is the divisor for
   * BRIGHTNESS_DELTA.
   */
  static final int MAX_STACK_SIZE = 3;
  private final List<CachedBitmapHolder> appThumbs = Lists.newArrayList();
  private TextView label;
  private TextView sublabel;
  private TextView downloadStatusLabel;
  private TextView attributeLabel;
  boolean attachedToWindow;
  ContextMenu.ContextMenuInfo contextMenuInfo;
  public static final int ATTRIBUTE_NONE = 0;
  public static final int ATTRIBUTE_NEW = 1;
  public static final int ATTRIBUTE_ARCHIVED = 2;
  private int attribute = ATTRIBUTE_NONE;
  /**
   * Progress in thousandths: 0 means not downloaded, and any value below 1000 adds a download
   * status to the accessibility text.
   */
  private int syncProgressPermille = 0;
  private DatabaseConstants.ArchiveMode archiveMode = null;
  private final Paint paint = new Paint();
  private final int newColor;
  private final int archivedColor;
  private final int pressedColor;
  private OnClickListener onSyncStatusClickListener;
  SyncStatusDrawHelper syncStatusDrawHelper;
  float syncStatusX;
  float syncStatusY;
  private final AndroidUtil util;

  public MagazinesHomeTitleWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the cover stack.
    setWillNotDraw(false);
    syncStatusDrawHelper = new SyncStatusDrawHelper(context);
    newColor = getResources().getColor(R.color.magazines_home_new_color);
    archivedColor = getResources().getColor(R.color.magazines_home_archived_color);
    pressedColor = getResources().getColor(R.color.magazines_home_pressed);
    util = DotsDepend.getInstance(AndroidUtil.class);
  }

  public MagazinesHomeTitleWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeTitleWidget(Context context) {
    this(context, null);
  }

  public void setOnSyncStatusClickListener(OnClickListener onSyncStatusClickListener) {
    this.onSyncStatusClickListener = onSyncStatusClickListener;
  }

  @Override
  protected void onFinishInflate() {
    label = (TextView) findViewById(R.id.label);
    sublabel = (TextView) findViewById(R.id.sublabel);
    downloadStatusLabel = (TextView) findViewById(R.id.download_status_label);
    attributeLabel = (TextView) findViewById(R.id.attribute_label);
    // Starts hidden to match the initial ATTRIBUTE_NONE, since setAttribute changes nothing when
    // the value is unchanged.
    attributeLabel.setVisibility(View.GONE);
  }

  /**
   * Sets the context menu info present when a context menu is open.
   *
   * @see #getContextMenuInfo()
   */
  public void setContextMenuInfo(ContextMenu.ContextMenuInfo contextMenuInfo) {
    this.contextMenuInfo = contextMenuInfo;
  }

  /**
   * Gets extra information linked to what's (or was) long-clicked.
   *
   * @return The extra information linked to what's (or was) long-clicked.
   * @see #setContextMenuInfo(ContextMenu.ContextMenuInfo)
   */
  @Override
  public ContextMenu.ContextMenuInfo getContextMenuInfo() {
    return contextMenuInfo;
  }

  public void setLabel(String label) {
    this.label.setText(label);
    // Null or empty text hides the label, so onMeasure and onLayout give it no space.
    this.label.setVisibility(Strings.isNullOrEmpty(label) ? View.GONE : View.VISIBLE);
    requestLayout();
    updateContentDescription();
  }

  public void setSublabel(String sublabel) {
    this.sublabel.setText(sublabel);
    this.sublabel.setVisibility(Strings.isNullOrEmpty(sublabel) ? View.GONE : View.VISIBLE);
    requestLayout();
    updateContentDescription();
  }

  private void updateContentDescription() {
    // Text is built as attribute, title, sublabel, then download status, for example "New Title
    // Issue Not downloaded".
    CharSequence label = TextUtils.concat(this.label.getText(), " ", sublabel.getText());
    if (attributeLabel.getVisibility() != View.GONE) {
      label = TextUtils.concat(attributeLabel.getText(), " ", label);
    }
    // The status label is shown only with blind accessibility on, fewer than two thumbs and
    // progress below 1000; in every other case it is hidden.
    if (util.isBlindAccessibilityEnabled() && appThumbs.size() < 2 && syncProgressPermille < 1000) {
      // We have an extra label to show the download status. Only display that
      // label to blind users, and only if a single issue is displayed.
      downloadStatusLabel.setVisibility(View.VISIBLE);
      // Exactly 0 reads as not downloaded; 1 to 999 reads as downloading.
      CharSequence statusText = syncProgressPermille == 0 ?
          getResources().getText(R.string.magazine_not_downloaded) :
          getResources().getText(R.string.magazine_downloading);
      label = TextUtils.concat(label, " ", statusText);
      downloadStatusLabel.setText(statusText);
    } else {
      downloadStatusLabel.setVisibility(View.GONE);
    }
    setContentDescription(label);
  }

  @Override
  public void onFocusChanged(boolean gainFocus, int direction, Rect blah) {
    super.onFocusChanged(gainFocus, direction, blah);
    // Gaining focus marks the view selected so onDraw paints the selector overlay; losing focus
    // leaves the selection as it is.
    if (gainFocus) {
      setSelected(true);
    }
  }

  public void setAttribute(int attribute) {
    // An unchanged value skips all work; a value other than the three constants is stored and
    // triggers layout but leaves the attribute label untouched.
    if (this.attribute != attribute) {
      this.attribute = attribute;
      if (attribute == ATTRIBUTE_NONE) {
        attributeLabel.setVisibility(View.GONE);
      } else if (attribute == ATTRIBUTE_NEW) {
        attributeLabel.setText(R.string.magazines_home_new);
        attributeLabel.setTextColor(newColor);
        attributeLabel.setVisibility(View.VISIBLE);
      } else if (attribute == ATTRIBUTE_ARCHIVED) {
        attributeLabel.setText(R.string.magazines_home_archived);
        attributeLabel.setTextColor(archivedColor);
        attributeLabel.setVisibility(View.VISIBLE);
      }
      // The attribute label's width limits the title's width in onMeasure, so a new layout pass is
      // needed.
      requestLayout();
    }
  }

  public void setArchiveMode(DatabaseConstants.ArchiveMode archiveMode) {
    if (this.archiveMode != archiveMode) {
      this.archiveMode = archiveMode;
      invalidate();
    }
  }

  /**
   * @param progressPermille progress, in increments of .001
   */
  public void setSyncProgress(int progressPermille) {
    if (syncProgressPermille != progressPermille) {
      syncProgressPermille = progressPermille;
      updateContentDescription();
      invalidate();
    }
  }

  public void configureStatusForAppListEntry(final MagazinesHomeAppList.Entry entry) {
    // Archive mode.
    setArchiveMode(entry.archiveMode);

    // Sync progress.
    int syncProgressPermille = entry.getLatestProgressPermille();
    setSyncProgress(syncProgressPermille);

    // Attribute.
    if (entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED) {
      setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_ARCHIVED);
    } else if (entry.isNew()) {
      setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_NEW);
    } else {
      setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_NONE);
    }
  }

  public void reset() {
    // Empties the list so addThumb can fill the stack again from nothing.
    appThumbs.clear();
  }

  @Override
  public void onAttachedToWindow() {
    attachedToWindow = true;
    // Adds this view to each holder while attached; onDetachedFromWindow removes it again.
    for (CachedBitmapHolder appThumb : appThumbs) {
      appThumb.addView(this);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    for (CachedBitmapHolder appThumb : appThumbs) {
      appThumb.removeView(this);
    }
    attachedToWindow = false;
  }

  public void addThumb(CachedBitmapHolder icon) {
    // Thumbs past the third are ignored. When detached, the holder is not given the view yet;
    // onAttachedToWindow does that later.
    if (appThumbs.size() < MAX_STACK_SIZE) {
      // Only remember up to 3 entries.
      appThumbs.add(icon);
      if (attachedToWindow) {
        icon.addView(this);
      }
      updateContentDescription();
      invalidate();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Only the width size is used; the height comes from the width, the padding and the label
    // heights, whatever the height spec says.
    int width = MeasureSpec.getSize(widthMeasureSpec);

    int labelsWidth = width;
    int labelHeight = 0;
    int sublabelHeight = 0;
    int attributeWidth = 0;
    // The attribute label is measured first at natural size, so the title gets what remains: width
    // 200 and attribute 50 leave the title at most 150.
    if (attributeLabel.getVisibility() != View.GONE) {
      attributeLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      attributeWidth = attributeLabel.getMeasuredWidth();
      labelHeight = attributeLabel.getMeasuredHeight();
    }
    if (label.getVisibility() != View.GONE) {
      label.measure(MeasureSpec.makeMeasureSpec(labelsWidth - attributeWidth, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      labelHeight = Math.max(labelHeight, label.getMeasuredHeight());
    }
    if (sublabel.getVisibility() != View.GONE) {
      sublabel.measure(MeasureSpec.makeMeasureSpec(labelsWidth, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      sublabelHeight = sublabel.getMeasuredHeight();
    }

    // For width 200, label row 20, sublabel 16 and no padding, this gives 260 + 20 + 16 = 296.
    setMeasuredDimension(width, getPaddingTop() + getPaddingBottom() +
        (int) (width * REFERENCE_HEIGHT_WIDTH_RATIO + labelHeight + sublabelHeight));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int left = 0;
    // Labels begin just below the cover area, which onDraw fills.
    int top = getPaddingTop() + (int) (getWidth() * REFERENCE_HEIGHT_WIDTH_RATIO);
    int sublabelTop = top;

    if (label.getVisibility() != View.GONE) {
      label.layout(left, top, left + label.getMeasuredWidth(), top + label.getMeasuredHeight());
      sublabelTop += label.getMeasuredHeight();
    }
    if (attributeLabel.getVisibility() != View.GONE) {
      // The attribute sits directly to the right of the title on the same top line.
      int attributeLeft = left + label.getMeasuredWidth();
      attributeLabel.layout(attributeLeft, top,
          attributeLeft + attributeLabel.getMeasuredWidth(), top + attributeLabel.getMeasuredHeight());
      // The sublabel goes below whichever of title and attribute is taller.
      sublabelTop = Math.max(sublabelTop, top + attributeLabel.getMeasuredHeight());
    }
    if (sublabel.getVisibility() != View.GONE) {
      sublabel.layout(left, sublabelTop, left + sublabel.getMeasuredWidth(), sublabelTop + sublabel.getMeasuredHeight());
    }
  }

  /**
   * Degenerate bitmaps get an outlined placeholder in onDraw instead of being scaled.
   */
  public static boolean isBitmapDegenerate(Bitmap bitmap) {
    return bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
  }

  /**
   * Fit-inside scale that compares aspect ratios by cross-multiplying: a 100x100 bitmap in a
   * 180x234 slot gives 23400 > 18000, so it scales by width to 1.8, becoming 180x180.
   */
  public static float computeScale(Bitmap bitmap, float stackCoverWidth, float stackCoverHeight) {
    return (float)bitmap.getWidth() * (float)stackCoverHeight >
      (float)bitmap.getHeight() * (float)stackCoverWidth ? stackCoverWidth / bitmap.getWidth() :
      stackCoverHeight / bitmap.getHeight();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int depth = appThumbs.size();
    if (depth == 0) {
      return;
    }

    // Reference width/height corresponds to the non-stacked appearance.
    final int refWidth = getWidth();
    // Equals depth whenever thumbs arrive only through addThumb, which caps the list.
    final int n = Math.min(depth, MAX_STACK_SIZE);

    // Each additional cover in the stack shrinks every cover by a tenth of the widget width,
    // leaving room for the covers to be offset from one another.
    float stackWidth;
    {
      final float d = 0.1f;
      // Three covers give 0.8, so on a 200-pixel width each cover slot is 160 wide and 208 tall.
      stackWidth = 1.0f - (n - 1) * d;
    }

    float stackCoverWidth = stackWidth * refWidth;
    float stackCoverHeight = refWidth * stackWidth * REFERENCE_HEIGHT_WIDTH_RATIO;

    Bitmap bitmap = appThumbs.get(0).getBitmap();
    float offsetH = 0;
    if (!isBitmapDegenerate(bitmap)) {
      float scaleA = computeScale(bitmap, stackCoverWidth, stackCoverHeight);
      // Vertical gap left by the front cover inside its slot; a 180x180 cover in a 180x234 slot
      // gives 54. Every cover is shifted down by this so the front cover's bottom meets the bottom
      // of the cover area.
      offsetH = stackCoverHeight - bitmap.getHeight() * scaleA;
    }

    // paint in reverse order so the top-most object is painted last
    int clipState = canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
    canvas.translate(0, getPaddingTop());
    canvas.clipRect(0, 0, refWidth, REFERENCE_HEIGHT_WIDTH_RATIO * refWidth);
    // Back covers are drawn first so the front cover, index 0, is painted last and lies on top.
    for (int i = n - 1; i >= 0; i--) {
      Bitmap thumb = (i == 0) ? bitmap : appThumbs.get(i).getBitmap();
      boolean isDegenerate = isBitmapDegenerate(thumb);
      float effectiveScale = isDegenerate ? 1.0f : computeScale(thumb, stackCoverWidth,
          stackCoverHeight);
      float w = isDegenerate ? stackCoverWidth : effectiveScale * thumb.getWidth();
      float h = isDegenerate ? stackCoverHeight : effectiveScale * thumb.getHeight();
      float initialX = 0.0f;
      float finalX = 1.0f - stackWidth;
      // With three covers on width 200, each step moves 20 pixels right and 26 up: the front cover
      // starts at (0, 52) and the back one at (40, 0).
      float dx = (n > 1) ? (finalX - initialX) / (n - 1) : 0;
      float initialY = finalX * REFERENCE_HEIGHT_WIDTH_RATIO;
      float finalY = 0.0f;
      float dy = (n > 1) ? (finalY - initialY) / (n - 1) : 0;
      int matrixState = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate((initialX + dx * i) * refWidth,
          (initialY + dy * i) * refWidth + offsetH);

      WidgetUtil.clearPaint(paint);
      // BRIGHTNESS_DELTA is -77 by integer division, so the levels are 255, 178 and 101 from front
      // to back, each indexing a lighting filter.
      int brightnessLevel = BRIGHTNESS_INIT + i * BRIGHTNESS_DELTA;
      paint.setColorFilter(MagazinesHomeCarouselView.lightingFilters[brightnessLevel]);

      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      if (!isDegenerate) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(effectiveScale, effectiveScale);
        canvas.drawBitmap(thumb, 0, 0, paint);
        canvas.restore();
      } else {
        drawDefaultCover(canvas, paint, w, h);
      }

      // Only the front cover gets the sync overlay, as wide as the cover and resting on its bottom
      // edge. syncStatusX and syncStatusY record where it was drawn so onTouchEvent can hit-test
      // against it.
      if (i == 0) {
        syncStatusDrawHelper.setWidth((int) FloatMath.ceil(w));
        syncStatusDrawHelper.setArchiveMode(archiveMode);
        syncStatusDrawHelper.setSyncProgressPermille(syncProgressPermille);

        int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        syncStatusX = 0;
        syncStatusY = h - syncStatusDrawHelper.getHeight();
        canvas.translate(syncStatusX, syncStatusY);
        paint.setAlpha(255);
        syncStatusDrawHelper.draw(canvas, paint);
        canvas.restoreToCount(saveCount);
      }
      // The pressed or selected overlay is painted over every cover in the stack, not only the
      // front one.
      if (isPressed() || isSelected()) {
        drawSelector(canvas, paint, w, h);
      }

      canvas.restoreToCount(matrixState);
    }

    canvas.restoreToCount(clipState);
    super.onDraw(canvas);
  }

  static int BRIGHTNESS_INIT = 0xff; // full brightness
  static int BRIGHTNESS_FINAL = 0x64; // about 40 percent brightness
  /**
   * Static and not final, computed once from the two constants above.
   */
  static int BRIGHTNESS_DELTA = (BRIGHTNESS_FINAL - BRIGHTNESS_INIT) / (MAX_STACK_SIZE - 1);

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The earlier pressed state is kept so a redraw happens only when it changes.
    boolean syncStatusPressedPre = syncStatusDrawHelper.getPressed();
    // Event coordinates are shifted by the overlay's recorded origin before the icon test.
    if (syncStatusDrawHelper.overIcon(event.getX() - syncStatusX, event.getY() - syncStatusY)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          syncStatusDrawHelper.setPressed(true);
          break;
        case MotionEvent.ACTION_UP:
          // A click fires only if the press both began and ended on the icon; sliding off clears
          // the pressed state in the else branch, so coming back before release does not click.
          if (syncStatusDrawHelper.getPressed() && onSyncStatusClickListener != null) {
            onSyncStatusClickListener.onClick(this);
          }
          syncStatusDrawHelper.setPressed(false);
          break;
        case MotionEvent.ACTION_CANCEL:
          syncStatusDrawHelper.setPressed(false);
          break;
      }
    } else {
      syncStatusDrawHelper.setPressed(false);
    }
    if (syncStatusPressedPre != syncStatusDrawHelper.getPressed()) {
      invalidate();
    }
    // Returning false for a down event off the icon means the rest of that gesture is not sent
    // here, so only gestures that start on the icon are tracked.
    return syncStatusDrawHelper.getPressed();
  }

  @Override
  public void setPressed(boolean pressed) {
    // Redraws so the selector overlay follows the pressed state; setSelected below does the same
    // for selection.
    super.setPressed(pressed);
    invalidate();
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    invalidate();
  }

  /**
   * Placeholder for a missing or zero-sized bitmap: a white outline the size of the cover slot.
   */
  public void drawDefaultCover(Canvas canvas, Paint paint, float w, float h) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setARGB(0xff, 0xff, 0xff, 0xff);
    canvas.drawRect(0, 0, (float) w, (float) h, paint);
  }

  /**
   * Fills the whole cover with the pressed color, on top of what was already drawn.
   */
  public void drawSelector(Canvas canvas, Paint paint, float w, float h) {
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(pressedColor);
    canvas.drawRect(0, 0, w, h, paint);
  }
}
