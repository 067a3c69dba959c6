/*
 * Draws a sync-status overlay in the bottom-right corner of a grid item: a dark diagonal gradient,
 * then, for items that are not downloaded, a stripe holding a label and divider, then an icon or
 * animation frame chosen by archive mode and progress. The caller sets width, archive mode,
 * progress and pressed state, then calls draw; height is derived from the icon size as twice the
 * stripe height. Decoded bitmaps, dimensions and colors live in SyncStatusResources, shared by all
 * helpers through a static soft reference, so they can be reclaimed under memory pressure and are
 * rebuilt by the next constructor. overIcon hit-tests against the same icon geometry that draw
 * uses.
 */
package com.google.apps.dots.android.app.widget.home;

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

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.DotsMathUtil;

import java.lang.ref.SoftReference;

/**
 * A helper for drawing sync status on grid items.
 */
class SyncStatusDrawHelper {

  /**
   * Measured on each draw to decide whether the divider fits beside it.
   */
  private final String downloadString;
  /**
   * Scratch rectangle reused by drawProgress as both source and destination, so drawing a frame
   * allocates nothing.
   */
  private final Rect rect = new Rect();

  /**
   * Scratch matrices and point buffer for drawLine, reused on every call.
   */
  private final Matrix m = new Matrix();
  private final Matrix mInverse = new Matrix();
  private final float[] points = new float[4];

  private int width;
  /**
   * Null means nothing is drawn and overIcon reports false.
   */
  private DatabaseConstants.ArchiveMode archiveMode;
  /**
   * Thousandths of sync progress; below 1000 an animation frame is shown, from 1000 up the
   * finished icon.
   */
  private int syncProgressPermille;
  private boolean pressed;

  private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

  /**
   * Starts empty, so the first constructor decodes the resources.
   */
  private static SoftReference<SyncStatusResources> resourcesRef = new SoftReference<SyncStatusResources>(
      null);
  /**
   * Strong reference that keeps the shared resources alive while this helper exists, even if the
   * soft reference is cleared.
   */
  private SyncStatusResources res;

  static class SyncStatusResources {
    private final Shader backgroundProtection;
    private final int pressedColor;

    private final Bitmap downloadStream, downloadCached, downloadPinned;
    private final Bitmap animationCaching, animationPinning;

    private final float iconMarginRight;
    private final float iconMarginBottom;

    private final int downloadStripeColor;
    private final int dividerStripeColor;

    private final float dividerStripeMarginRight;
    private final float dividerStripeHeight;
    private final int downloadStringTextSize;

    SyncStatusResources(Context context) {
      Resources res = context.getResources();
      this.iconMarginRight = res.getDimension(
          R.dimen.magazines_home_sync_status_icon_margin_right);
      this.iconMarginBottom = res.getDimension(
          R.dimen.magazines_home_sync_status_icon_margin_bottom);

      this.downloadStripeColor = res.getColor(
          R.color.magazines_home_sync_status_download_stripe);
      this.dividerStripeColor = res.getColor(
          R.color.magazines_home_sync_status_divider_stripe);

      this.dividerStripeMarginRight = res.getDimension(
          R.dimen.magazines_home_sync_status_divider_stripe_margin_right);
      this.dividerStripeHeight = res.getDimension(
          R.dimen.magazines_home_sync_status_divider_stripe_height);

      animationCaching = BitmapFactory.decodeResource(res,
          R.drawable.btn_animation_caching);
      animationPinning = BitmapFactory.decodeResource(res,
          R.drawable.btn_animation_pinning);

      downloadCached = BitmapFactory.decodeResource(res,
          R.drawable.btn_download_cached);
      downloadPinned = BitmapFactory.decodeResource(res,
          R.drawable.btn_download_pinned);
      downloadStream = BitmapFactory.decodeResource(res,
          R.drawable.btn_download_stream);

      this.downloadStringTextSize = res.getDimensionPixelSize(
          R.dimen.magazines_home_sync_status_download_text_size);

      // Must stay after iconMarginBottom and downloadCached are assigned, since
      // downloadStripeHeight reads both. The gradient starts at the origin and fades up-left from
      // mostly opaque black to transparent over 90% of the stripe height; CLAMP keeps everything
      // beyond it transparent.
      final int gradDistance = (int) (downloadStripeHeight() * .9f);
      this.backgroundProtection = new LinearGradient(0, 0,
          -gradDistance, -gradDistance, 0xdd000000,
          0, Shader.TileMode.CLAMP);

      this.pressedColor = res.getColor(
          R.color.magazines_home_pressed);
    }

    /**
     * All icon geometry comes from the cached icon; bitmapOffsetForProgress also treats the
     * animation strips as frames of this width.
     */
    public int getIconWidth() {
      return downloadCached.getWidth();
    }

    public int getIconHeight() {
      return downloadCached.getHeight();
    }

    public float downloadStripeHeight() {
      // Icon height plus the bottom margin above and below it, e.g. a 32px icon with 8px margins
      // gives 48.
      return 2.0f * iconMarginBottom + getIconHeight();
    }

  }

  public SyncStatusDrawHelper(Context context) {
    // Reuses the shared resources unless the soft reference has been cleared.
    this.res = resourcesRef.get();
    if (res == null) {
      res = new SyncStatusResources(context);
      resourcesRef = new SoftReference<SyncStatusResources>(res);
    }

    this.downloadString = context.getResources().getString(
        R.string.magazines_home_download);
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    // The cast applies before the doubling, so a 48.6 stripe gives 48 * 2 = 96.
    return (int) (res.downloadStripeHeight()) * 2;
  }

  public float getIconX() {
    // Places the icon's right edge iconMarginRight from the right edge of the item.
    return getWidth() - res.iconMarginRight - res.getIconWidth();
  }

  public float getIconY() {
    return getHeight() - res.iconMarginBottom - res.getIconHeight();
  }

  /*
   * Gives a little extra tolerance to assist the user.
   */
  public boolean overIcon(float x, float y) {
    // Tolerance of one icon width on every side, used vertically as well; a 32px-square icon gets
    // a 96x96 hit area.
    final float margin = res.getIconWidth();
    final float iconX = getIconX();
    final float iconY = getIconY();
    return isVisible()
        && DotsMathUtil.inRange(x, iconX - margin, iconX + res.getIconWidth() + margin)
        && DotsMathUtil.inRange(y, iconY - margin, iconY + res.getIconHeight() + margin);
  }

  public void setArchiveMode(DatabaseConstants.ArchiveMode archiveMode) {
    this.archiveMode = archiveMode;
  }

  public void setSyncProgressPermille(int syncProgressPermille) {
    this.syncProgressPermille = syncProgressPermille;
  }

  public boolean isVisible() {
    return archiveMode != null;
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public boolean getPressed() {
    return this.pressed;
  }

  @SuppressWarnings("deprecation")
  public void drawLine(Canvas canvas, float x1, float y1, float x2, float y2,
      Paint paint) {
    // Replaces the canvas transform with identity and maps the endpoints through the old matrix,
    // so the line lands in the same place but its stroke width is in device pixels rather than
    // scaled.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    canvas.getMatrix(m);
    m.invert(mInverse);
    canvas.concat(mInverse);
    points[0] = x1;
    points[1] = y1;
    points[2] = x2;
    points[3] = y2;
    m.mapPoints(points);
    canvas.drawLines(points, paint);
    canvas.restore();
  }

  @SuppressWarnings("deprecation")
  public void draw(Canvas canvas, Paint paint) {
    if (isVisible()) {
      // The caller's alpha is kept because the setColor calls below overwrite it; stripe colors
      // and the icon are redrawn with it.
      final int alpha = paint.getAlpha();

      /*
       * Protect foreground from background with diagonal gradient at bottom
       * right
       */
      paint.setShader(res.backgroundProtection);
      // Translating to the bottom-right corner puts the shader origin where the gradient starts;
      // the rectangle covers the right half of the full height.
      int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate(getWidth(), getHeight());
      canvas.drawRect(-getWidth() / 2, -getHeight(), 0, 0, paint);
      canvas.restoreToCount(saveCount);
      // Cleared so the later fills use plain colors.
      paint.setShader(null);

      /*
       * If not downloaded, draw download stripe
       */
      if (archiveMode == DatabaseConstants.ArchiveMode.DONT_DOWNLOAD
          || archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED) {
        paint.setColor(ColorHelper.applyAlpha(res.downloadStripeColor, alpha));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The stripe spans the full width along the bottom.
        canvas.drawRect(0, getHeight() - res.downloadStripeHeight(),
            getWidth(), getHeight(), paint);

        /*
         * Draw divider
         */
        final float dividerX = getIconX() - res.iconMarginRight
            - res.dividerStripeMarginRight;
        // The divider sits a further icon margin plus divider margin left of the icon and is
        // centered vertically in the stripe.
        final float dividerY = getHeight()
            - (res.downloadStripeHeight() + res.dividerStripeHeight) / 2.0f;
        paint.setColor(ColorHelper.applyAlpha(res.dividerStripeColor, alpha));

        paint.setTextSize(res.downloadStringTextSize);
        // setFlags replaces every flag the caller set, so anti-aliasing is turned back on next.
        paint.setFlags(Paint.SUBPIXEL_TEXT_FLAG
            | Paint.DEV_KERN_TEXT_FLAG);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.getFontMetrics(fontMetrics);

        // Zero stroke width gives a hairline outline for the text, which still uses
        // FILL_AND_STROKE.
        paint.setStrokeWidth(0);

        /*
         * If download string width fits within 80% of the available space to
         * the left of the divider, draw it and the divider
         */
        final boolean drawDivider;
        float downloadStringWidth = paint.measureText(downloadString);
        // E.g. dividerX 200 and a 150px label: 150 < 160, so the divider is drawn.
        if (downloadStringWidth < dividerX * .80f) {
          drawDivider = true;

        } else {
          drawDivider = false;
        }

        // Centers the label in the space left of the divider, or left of the icon when there is no
        // divider: limit 200 and width 150 give x = 25, spanning 25 to 175.
        final float downloadStringColSpace =
            (drawDivider ? dividerX : getIconX()) - downloadStringWidth;
        final float downloadStringX = downloadStringColSpace / 2.0f;
        // Centers the text's ascent-to-descent box on the stripe; stripe 48, ascent -12, descent 3
        // gives baseline height - 19.5, box from height - 31.5 to height - 16.5, centered at
        // height - 24.
        final float downloadStringY = getHeight()
            - (res.downloadStripeHeight() + fontMetrics.descent
                + fontMetrics.ascent) / 2.0f;

        canvas.drawText(downloadString, downloadStringX, downloadStringY,
            paint);

        if (drawDivider) {
          paint.setStrokeWidth(1);
          drawLine(canvas, dividerX, dividerY, dividerX, dividerY
              + res.dividerStripeHeight, paint);
        }
      }

      saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      // Restores the caller's alpha after the stripe colors replaced it, so the icon draws at the
      // same opacity.
      paint.setAlpha(alpha);
      paint.setFilterBitmap(true);

      // The icon, progress frame and pressed overlay below all draw at the origin of this
      // translation.
      canvas.translate(getIconX(), getIconY());

      /*
       * Draw download icon / sync progress
       */
      switch (archiveMode) {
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
        case DONT_DOWNLOAD:
          canvas.drawBitmap(res.downloadStream, 0, 0, paint);
          break;
        // Other modes draw no icon but still get the gradient and, if pressed, the overlay.
        default:
          break;
      }

      /*
       * Draw translucency if pressed
       */
      if (pressed) {
        paint.setColor(ColorHelper.applyAlpha(res.pressedColor, paint.getAlpha()));
        // Tints only the icon area, using the caller's alpha restored above.
        canvas.drawRect(0, 0, res.getIconWidth(), res.getIconHeight(), paint);
      }

      canvas.restoreToCount(saveCount);
    }
  }

  /**
   * The animation bitmap is a horizontal strip of icon-wide frames. Example: 320px strip and 32px
   * icon give 10 frames; progress 500 gives frame 500 * 9 / 1000 = 4 and offset 320 * 4 / 10 =
   * 128; progress 999 gives frame 8.
   */
  private float bitmapOffsetForProgress(Bitmap animBmp) {
    /*
     * total width / # of frames
     */
    final int totalIcons = Math.round((float) animBmp.getWidth()
        / (float) res.getIconWidth());

    /*
     * current frame, starting with 0
     */
    final int currentIcon = syncProgressPermille * (totalIcons - 1)
        / 1000;

    /*
     * compute latest offset
     */
    return (float) animBmp.getWidth() * currentIcon / totalIcons;
  }

  /*
   * Progress should be from 0 to 999 inclusive.
   */
  @SuppressWarnings("deprecation")
  private void drawProgress(Canvas canvas, Paint paint, boolean pinning) {
    final Bitmap animBmp = pinning ? res.animationPinning : res.animationCaching;
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    final float offset = bitmapOffsetForProgress(animBmp);
    // Shifting left by the offset makes the source rectangle at that offset land at the icon
    // origin, since source and destination share one rectangle.
    canvas.translate(-offset, 0);
    rect.set((int) offset, 0, res.getIconWidth() + (int) offset,
        res.getIconHeight());
    canvas.drawBitmap(animBmp, rect, rect, paint);
    canvas.restore();
  }

}
