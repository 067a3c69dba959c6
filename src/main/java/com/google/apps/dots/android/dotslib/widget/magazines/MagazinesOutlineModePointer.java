package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a downward-pointing triangle with a drop-shadow line for outline mode.
 */
public class MagazinesOutlineModePointer extends Drawable {

  // Pre-computed static colors and alphas.
  private static final int OUTLINE_MODE_TEXT_BACKGROUND = Color.argb(0xC0, 0x00, 0x00, 0x00);
  /**
   * One alpha per shadow row, fading from 255 to 63. The array must have at least shadowHeight (4)
   * entries.
   */
  private static final int[] ALPHAS = new int[] {0xFF, 0xBD, 0x7E, 0x3F};

  private final Paint paint = new Paint();

  @Override
  public void draw(Canvas canvas) {
    int shadowHeight = 4;
    int centerX = canvas.getWidth() / 2;
    // The half-width is 1% of the canvas width, truncated: 500px gives 5px, and anything under
    // 100px gives 0.
    int width = (int) (canvas.getWidth() * 0.01);
    int height = canvas.getHeight();
    // Leaves room for the four shadow rows. For example, a height of 20 gives a triangle length of
    // 16.
    int triangleLength = height - shadowHeight;
    int triangleOrigin = centerX - width;

    // Draw top pointer background.
    Paint pointerPaint = new Paint();
    pointerPaint.setColor(OUTLINE_MODE_TEXT_BACKGROUND);
    pointerPaint.setStyle(Paint.Style.FILL);
    pointerPaint.setAntiAlias(true);
    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.moveTo(triangleOrigin, 0);
    path.rLineTo(width, height);
    path.rLineTo(width, -height);
    path.rLineTo(width, 0);
    path.close();
    canvas.drawPath(path, pointerPaint);

    // Draw drop-shadows.
    paint.setAntiAlias(true);
    for (int i = 0; i < shadowHeight; ++i) {
      paint.setColor(Color.argb(ALPHAS[i], 0x00, 0x00, 0x00));
      // Each pass traces the same outline shifted down by i pixels: left edge to the pointer, down
      // to the tip, back up, then across by triangleOrigin.
      new LineTurtle(canvas, paint)
          .origin(0, i)
          .lineTo(triangleOrigin, 0)
          .lineTo(width, triangleLength)
          .lineTo(width, -triangleLength)
          .lineTo(triangleOrigin, 0);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    // Alpha and color filter reach only the shadow paint; pointerPaint is created in each draw and
    // ignores them.
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  public static class LineTurtle {
    int currentX = 0;
    int currentY = 0;
    private final Canvas canvas;
    private final Paint paint;

    public LineTurtle(Canvas canvas, Paint paint) {
      this.canvas = canvas;
      this.paint = paint;
    }

    /**
     * Sets the current (x,y) origin.
     */
    public LineTurtle origin(int x, int y) {
      currentX = x;
      currentY = y;
      return this;
    }

    /**
     * Draws a canvas line from the current origin to the passed (dx, dy) relative coordinates and
     * updates the current origin to the newly drawn relative coordinates (i.e. origin + (dx, dy)).
     */
    public LineTurtle lineTo(int dx, int dy) {
      // Moves are relative: from (10,2), lineTo(5,16) draws to (15,18), which becomes the new
      // origin.
      int newRelativeX = currentX + dx;
      int newRelativeY = currentY + dy;
      canvas.drawLine(currentX, currentY, newRelativeX, newRelativeY, paint);
      currentX = newRelativeX;
      currentY = newRelativeY;
      return this;
    }
  }
}
