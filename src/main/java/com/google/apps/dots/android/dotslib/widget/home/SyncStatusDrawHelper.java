/*
 * Draws a magazine cell's sync status overlay: a dark gradient in the bottom-right corner, a
 * download stripe with a label and divider for some archive modes, and a status icon or animation
 * frame in the bottom-right corner. Callers set the width, archive mode, sync progress and pressed
 * state, then call draw. Nothing is drawn until an archive mode is set. Height and all positions
 * come from the icon bitmap size and the margins in SyncStatusResources. That object is loaded
 * once and shared by all helpers through a static soft reference, and is rebuilt only after the
 * collector clears it.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;

import java.lang.ref.SoftReference;

class SyncStatusDrawHelper {
  private final Rect rect = new Rect();
  private final Matrix matrix = new Matrix();
  private final Matrix inverse = new Matrix();
  private final float[] points = new float[4]; // Two points for the two ends of lines.  Reusing the same array avoids allocation overhead.
  private boolean pressed;
  /**
   * Progress on a 0 to 1000 scale. Any value below 1000 shows the animation; 1000 or more shows
   * the finished icon.
   */
  private int syncProgressPermille;
  private DatabaseConstants.ArchiveMode archiveMode;
  private final String downloadString;
  private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
  private int width;
  /**
   * Shared by all instances. The soft reference lets the decoded bitmaps be reclaimed under memory
   * pressure, and the next constructor then reloads them.
   */
  private static SoftReference<SyncStatusResources> resourcesRef = new SoftReference<SyncStatusResources>(null);
  private SyncStatusResources res;

  public SyncStatusDrawHelper(Context context) {
    res = resourcesRef.get();
    if (res == null) {
      res = new SyncStatusResources(context);
      resourcesRef = new SoftReference<SyncStatusResources>(res);
    }
    downloadString = context.getResources().getString(R.string.magazines_home_download);
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    // This is twice the download stripe height. For example, a 32 px icon with a 4 px bottom
    // margin gives (32 + 8) * 2 = 80.
    return (int) (res.getIconHeight() + 2 * res.iconMarginBottom) * 2;
  }

  public float getIconX() {
    // Right-aligns the icon inside the width minus its margin. With width 200, margin 8 and a 32
    // px icon, the result is 160.
    return getWidth() - res.iconMarginRight - res.getIconWidth();
  }

  public float getIconY() {
    // With the 80 px height above, a 4 px margin and a 32 px icon, this gives 44, which centers
    // the icon in the bottom stripe between 40 and 80.
    return getHeight() - res.iconMarginBottom - res.getIconHeight();
  }

  public boolean overIcon(float px, float py) {
    // The hit area extends one icon width past the icon on every side, vertically too. With iconX
    // 160 and a 32 px icon, x must fall between 128 and 224.
    float margin = res.getIconWidth();
    float iconX = getIconX();
    float iconY = getIconY();
    return isVisible() &&
        DotsMathUtil.inRange(px, iconX - margin, iconX + res.getIconWidth() + margin) &&
        DotsMathUtil.inRange(py, iconY - margin, iconY + res.getIconHeight() + margin);
  }

  public void setArchiveMode(DatabaseConstants.ArchiveMode archiveMode) {
    this.archiveMode = archiveMode;
  }

  public void setSyncProgressPermille(int syncProgressPermille) {
    this.syncProgressPermille = syncProgressPermille;
  }

  public boolean isVisible() {
    return (archiveMode != null);
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public boolean getPressed() {
    return pressed;
  }

  /**
   * Draws a line whose end points are placed by <code>canvas</code>'s current matrix, while the
   * stroke itself is drawn without that matrix, so the stroke width stays in screen pixels.
   */
  public void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, Paint paint) {
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    // Undo the canvas matrix so the stroke is drawn in screen pixels, then map the end points
    // through the saved matrix so they land where they would have been drawn.
    canvas.getMatrix(matrix);
    matrix.invert(inverse);
    canvas.concat(inverse);
    points[0] = x0;
    points[1] = y0;
    points[2] = x1;
    points[3] = y1;
    matrix.mapPoints(points);
    canvas.drawLines(points, paint);
    canvas.restore();
  }

  public void draw(Canvas canvas, Paint paint) {
    if (!isVisible()) {
      return;
    }
    // Colors set below replace the paint's alpha, so the caller's alpha is kept here and applied
    // to each color and to the icon.
    int alpha = paint.getAlpha();

    downloadBar:{
      // Background protection: dark semi-transparent gradient on bottom-right corner.
      paint.setShader(res.backgroundProtection);
      // Translating to the bottom-right corner makes the gradient, which runs from (0, 0) toward
      // (-fade, -fade), start dark at the corner and fade to clear up and to the left. The
      // rectangle covers the right half of the cell at full height.
      int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate(getWidth(), getHeight());
      canvas.drawRect(-getWidth() / 2, -getHeight(), 0, 0, paint);
      canvas.restoreToCount(saveCount);
      // Cleared so the stripe, text and icon are drawn with solid colors rather than the gradient.
      paint.setShader(null);

      // Download bar at bottom of cell.
      if (!(archiveMode == DatabaseConstants.ArchiveMode.DONT_DOWNLOAD || archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED)) {
        break downloadBar;
      }
      paint.setColor(ColorHelper.applyAlpha(res.downloadStripeColor, alpha));
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      canvas.drawRect(0, getHeight() - res.downloadStripeHeight(), getWidth(), getHeight(), paint);
      // The divider sits left of the icon by the icon's right margin plus its own margin, and is
      // centered vertically in the stripe.
      float dividerX = getIconX() - res.iconMarginRight - res.dividerStripeMarginRight;
      float dividerY = getHeight() - (res.downloadStripeHeight() + res.dividerStripeHeight) / 2;
      paint.setColor(ColorHelper.applyAlpha(res.dividerStripeColor, alpha));
      paint.setTextSize(res.downloadStringTextSize);
      paint.setFlags(384);
      paint.setAntiAlias(true);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.getFontMetrics(fontMetrics);
      paint.setStrokeWidth(0);
      float downloadStringWidth = paint.measureText(downloadString);
      // The label counts as fitting when it is narrower than 80% of the divider's x. With dividerX
      // 140, a 100 px label fits and starts at (140 - 100) / 2 = 20.
      boolean justified = (downloadStringWidth < dividerX * 0.8f);
      // If the text fits, it is centered in the space left of a divider stripe.
      // Otherwise it is centered in the space left of the icon and no divider is drawn.
      float textRight = justified ? dividerX : getIconX();
      float textLeft = (textRight - downloadStringWidth) / 2;
      // Font ascent is negative, so subtracting half of ascent plus descent from the stripe's
      // middle places the baseline where the text is centered vertically in the stripe.
      float textY = getHeight() - (res.downloadStripeHeight() + fontMetrics.descent + fontMetrics.ascent) / 2;
      canvas.drawText(downloadString, textLeft, textY, paint);
      if (justified) {
        paint.setStrokeWidth(1);
        drawLine(canvas, dividerX, dividerY, dividerX, dividerY + res.dividerStripeHeight, paint);
      }
    }

    // The status icon.
    {
      int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      // Restores the caller's alpha, which the stripe colors overwrote, before the bitmaps are
      // drawn.
      paint.setAlpha(alpha);
      paint.setFilterBitmap(true);
      // After this translation, bitmaps and the pressed overlay are drawn at the icon's origin,
      // (0, 0).
      canvas.translate(getIconX(), getIconY());
      // archiveMode is not null here, because an invisible helper returns at the top of draw.
      switch (archiveMode) {
        case DONT_DOWNLOAD:
          canvas.drawBitmap(res.downloadStream, 0, 0, paint);
          break;
        case DOWNLOAD:
          if (syncProgressPermille < 1000) {
            drawProgress(canvas, paint, false);
          } else {
            canvas.drawBitmap(res.downloadCached, 0, 0, paint);
          }
          break;
        case PINNED:
          if (syncProgressPermille < 1000) {
            drawProgress(canvas, paint, true);
          } else {
            canvas.drawBitmap(res.downloadPinned, 0, 0, paint);
          }
          break;
        case ARCHIVED:
          canvas.drawBitmap(res.downloadStream, 0, 0, paint);
          break;
      }
      if (pressed) {
        // The overlay uses the paint's current alpha, which is the caller's alpha restored above,
        // and covers the icon's bounds.
        paint.setColor(ColorHelper.applyAlpha(res.pressedColor, paint.getAlpha()));
        canvas.drawRect(0, 0, res.getIconWidth(), res.getIconHeight(), paint);
      }
      canvas.restoreToCount(saveCount);
    }
  }

  private float bitmapOffsetForProgress(Bitmap animation) {
    // The animation is a horizontal strip of icon-wide frames. A 320 px strip with 32 px icons has
    // 10 frames, and 500 permille gives frame 500 * 9 / 1000 = 4 at an offset of 128 px. Because
    // of integer division, 999 permille still gives frame 8, and only 1000 reaches frame 9.
    int frames = Math.round((float) animation.getWidth() / res.getIconWidth());
    int frame = syncProgressPermille * (frames - 1) / 1000;
    return ((float) animation.getWidth() * frame / frames);
  }

  private void drawProgress(Canvas canvas, Paint paint, boolean pinned) {
    Bitmap animation = pinned ? res.animationPinning : res.animationCaching;
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    float left = bitmapOffsetForProgress(animation);
    // Shifting left by the offset, with the same frame rectangle as source and destination, lands
    // the chosen frame exactly at the icon origin. Only that frame's pixels are drawn.
    canvas.translate(-left, 0);
    rect.set((int) left, 0, (int) left + res.getIconWidth(), res.getIconHeight());
    canvas.drawBitmap(animation, rect, rect, paint);
    canvas.restore();
  }

  /**
   * Reads dimensions, colors, bitmaps and the gradient shader from app resources once per load.
   * The icon size comes from the cached-download bitmap, so every layout value follows that
   * bitmap's size.
   */
  static class SyncStatusResources {
    private final float iconMarginRight;
    private final float iconMarginBottom;
    private final int downloadStripeColor;
    private final int dividerStripeColor;
    private final float dividerStripeMarginRight;
    private final float dividerStripeHeight;
    private final Bitmap animationCaching;
    private final Bitmap animationPinning;
    private final Bitmap downloadCached;
    private final Bitmap downloadPinned;
    private final Bitmap downloadStream;
    private final int downloadStringTextSize;
    private final Shader backgroundProtection;
    private final int pressedColor;

    SyncStatusResources(Context context) {
      Resources res = context.getResources();
      iconMarginRight = res.getDimension(R.dimen.magazines_home_sync_status_icon_margin_right);
      iconMarginBottom = res.getDimension(R.dimen.magazines_home_sync_status_icon_margin_bottom);
      downloadStripeColor = res.getColor(R.color.magazines_home_sync_status_download_stripe);
      dividerStripeColor = res.getColor(R.color.magazines_home_sync_status_divider_stripe);
      dividerStripeMarginRight = res.getDimension(R.dimen.magazines_home_sync_status_divider_stripe_margin_right);
      dividerStripeHeight = res.getDimension(R.dimen.magazines_home_sync_status_divider_stripe_height);
      animationCaching = BitmapFactory.decodeResource(res, R.drawable.btn_animation_caching);
      animationPinning = BitmapFactory.decodeResource(res, R.drawable.btn_animation_pinning);
      downloadCached = BitmapFactory.decodeResource(res, R.drawable.btn_download_cached);
      downloadPinned = BitmapFactory.decodeResource(res, R.drawable.btn_download_pinned);
      downloadStream = BitmapFactory.decodeResource(res, R.drawable.btn_download_stream);
      downloadStringTextSize = res.getDimensionPixelSize(R.dimen.magazines_home_sync_status_download_text_size);
      // The gradient fades over 90% of the stripe height along each axis.
      int fadeSize = (int) (downloadStripeHeight() * 0.9f);
      backgroundProtection = new LinearGradient(0, 0, -fadeSize, -fadeSize, 0xdd000000, 0x00000000, Shader.TileMode.CLAMP);
      pressedColor = res.getColor(R.color.magazines_home_pressed);
    }

    public int getIconWidth() {
      return downloadCached.getWidth();
    }

    public int getIconHeight() {
      return downloadCached.getHeight();
    }

    public float downloadStripeHeight() {
      // Also half of the outer class's getHeight.
      return 2 * iconMarginBottom + getIconHeight();
    }
  }
}
