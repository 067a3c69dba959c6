/*
 * Paints a narrow translucent black triangle centred on the canvas, pointing down to the bottom
 * row. Four fading black shadow lines follow it, drawn with LineTurtle, which draws each segment
 * from where the previous one ended. setAlpha and setColorFilter change only the shadow paint.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a centered pointer with a contact shadow when in outline mode.
 */
public class MagazinesOutlineModePointer extends Drawable {

  private static final int OUTLINE_MODE_TEXT_BACKGROUND = Color.argb(192, 0, 0, 0);

  // For contact shadow
  private final Paint paint = new Paint();
  final static private int alphas[] = {
      255,
      189,
      126,
      63,
  };

  @Override
  public void draw(Canvas canvas) {
    // Main arrow
    int numShadowLines = alphas.length;
    int midX = canvas.getWidth() / 2;
    // The triangle's half-width is 1% of the canvas width. For example, a 1000-pixel canvas gives
    // left 490, so the triangle spans 490 to 510 at the top with its tip at 500.
    int width = (int) (canvas.getWidth() * .01);
    // One row is reserved per shadow line, so the lowest line's dip ends on the canvas's last row.
    int height = canvas.getHeight() - numShadowLines;
    int left = midX - width;

    Paint arrowPaint = new Paint();
    arrowPaint.setColor(OUTLINE_MODE_TEXT_BACKGROUND);
    arrowPaint.setStyle(Paint.Style.FILL);
    arrowPaint.setAntiAlias(true);
    Path diamondPath = new Path();
    diamondPath.setFillType(Path.FillType.EVEN_ODD);
    diamondPath.moveTo(left, 0);
    diamondPath.rLineTo(width, height + numShadowLines);
    diamondPath.rLineTo(width, -(height + numShadowLines));
    diamondPath.rLineTo(width, 0);
    diamondPath.close();
    canvas.drawPath(diamondPath, arrowPaint);

    // Contact Shadow
    paint.setAntiAlias(true);
    for (int i = 0; i < numShadowLines; i++) {
      paint.setColor(Color.argb(alphas[i], 0, 0, 0));
      LineTurtle lineTurtle = new LineTurtle(canvas, paint);
      // Line i runs along row i from the left edge to the triangle and dips along both sides. It
      // then runs on by left pixels to reach x = 2 * midX, with alpha fading from 255 to 63.
      lineTurtle.origin(0, i)
          .lineTo(left, 0)
          .lineTo(width, height)
          .lineTo(width, -height)
          .lineTo(left, 0);
    }
  }

  // A really really simple LOGO-style line turtle.
  public static class LineTurtle {
    private final Canvas canvas;
    private final Paint paint;
    int currentX = 0;
    int currentY = 0;

    public LineTurtle(Canvas canvas, Paint paint) {
      this.canvas = canvas;
      this.paint = paint;
    }

    public LineTurtle origin(int x, int y) {
      currentX = x;
      currentY = y;
      return this;
    }

    public LineTurtle lineTo(int newX, int newY) {
      newX += currentX;
      newY += currentY;
      canvas.drawLine(currentX, currentY, newX, newY, paint);
      currentX = newX;
      currentY = newY;
      return this;
    }
  }

  @Override
  public void setAlpha(int alpha) {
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
}
