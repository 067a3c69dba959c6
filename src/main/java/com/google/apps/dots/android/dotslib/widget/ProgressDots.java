/*
 * Draws page progress as a 3-pixel-tall row of line segments, one per page, with the current page,
 * or every page up to it in fill mode, in the accent colour and the rest in translucent grey.
 * While the page count is not final, the segments are hidden and three grey loading dots are shown
 * instead, and each setPageCount call pulses one of them in turn. onMeasure derives the segment
 * width from the measured width and the page count, and onDraw paints the segments from it.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.R;

public class ProgressDots extends RelativeLayout {

  private static final int LOADING_DOTS_COUNT = 3;

  private boolean fillProgress;
  private final Paint gray;
  private final Paint blue;
  /**
   * Stays -1 until set; onMeasure and onDraw skip segments unless the count is positive and
   * greater than one, respectively.
   */
  private int pageCount = -1;
  private float segmentWidth;
  private int currentPageNum = -1;
  private final LinearLayout dotContainer;
  private final LinearLayout loadingDotsContainer;
  /**
   * Starts true, so the loading dots are only added after the count is first marked non-final.
   */
  private boolean pageCountIsFinal = true;
  private float smallTextSize;

  public ProgressDots(Context context, AttributeSet attrs) {
    super(context, attrs);
    gray = new Paint();
    gray.setColor(Color.parseColor("#CCCCCC"));
    gray.setAlpha(102);
    gray.setStrokeWidth(5);
    blue = new Paint();
    blue.setColor(getResources().getColor(R.color.accent));
    blue.setStrokeWidth(5);
    
    dotContainer = new LinearLayout(getContext());
    dotContainer.setBackgroundColor(Color.TRANSPARENT);
    dotContainer.setGravity(Gravity.CENTER);
    dotContainer.setId(R.id.progressDotContainer);
    
    loadingDotsContainer = new LinearLayout(getContext());
    loadingDotsContainer.setBackgroundColor(Color.TRANSPARENT);
    loadingDotsContainer.setGravity(Gravity.CENTER);
    // The three dots are built once and reused whenever the count turns non-final again.
    for (int i = 1; i <= LOADING_DOTS_COUNT; i++) {
      loadingDotsContainer.addView(makeDot());
    }
    
    setBackgroundColor(Color.TRANSPARENT);
  }

  public void setFillProgress(boolean fill) {
    this.fillProgress = fill;
  }

  private void resetView(int pageCount) {
    // A count of zero leaves the existing child views in place.
    if (pageCount != 0) {
      removeAllViews();
      dotContainer.removeAllViews();
    }
  }

  public void setPageCountIsFinal(boolean isFinal) {
    if (pageCountIsFinal != isFinal) {
      pageCountIsFinal = isFinal;
      // Hides the segment container and centres the loading dots; marking the count final reverses
      // this.
      if (!pageCountIsFinal) {
        dotContainer.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(loadingDotsContainer, params);
      } else {
        removeView(loadingDotsContainer);
        dotContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setPageCount(int pageCount) {
    if (!pageCountIsFinal) {
      // Pulses the dots in rotation: counts 4, 5 and 6 pulse the dots at indices 1, 2 and 0.
      makeDotPulse(loadingDotsContainer.getChildAt(pageCount % LOADING_DOTS_COUNT));
    } else {
      resetView(pageCount);
      this.pageCount = pageCount;
      requestLayout();
    }
  }

  public void setPageNumber(int pageNum) {
    // Ignored while the count is not final or when the page is negative.
    if (segmentWidth < 0 || pageNum < 0 || !pageCountIsFinal) {
      return;
    }
    this.currentPageNum = pageNum;
    requestLayout();
  }

  private Button makeDot() {
    ShapeDrawable greyCircle = new ShapeDrawable(new OvalShape());
    greyCircle.getPaint().setColor(getContext().getResources().getColor(R.color.light_gray));
    Button dot = new Button(getContext());
    dot.setBackgroundDrawable(greyCircle);
    dot.setTypeface(Typeface.DEFAULT_BOLD);
    dot.setTextColor(Color.WHITE);
    dot.setTextSize(smallTextSize);
    dot.setPadding(0, 0, 0, 0);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(7, 7);
    params.setMargins(6, 0, 6, 0);
    dot.setLayoutParams(params);
    return dot;
  }

  private void makeDotPulse(View dot) {
    Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
    dot.startAnimation(pulse);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (pageCount > 0) {
      int desiredWidth = getMeasuredWidth();
      if (fillProgress) {
        // Fill mode divides as ints before storing the result, e.g. 1000 px over 3 pages gives
        // 333.0; otherwise the width is capped by the maximum segment dimension.
        segmentWidth = desiredWidth / pageCount;
      } else {
        segmentWidth = Math.min((float) desiredWidth / pageCount, getResources().getDimensionPixelSize(R.dimen.progress_dots_max_segement_size));
      }
    }
    
    if (pageCountIsFinal) {
      // The width is the truncated segment width times the count, e.g. 333 * 3 = 999, and the
      // height is fixed at 3; while the count is non-final, the parent's measurement stands so the
      // loading dots fit.
      setMeasuredDimension((int) segmentWidth * pageCount, 3);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    // A single page draws nothing.
    if (pageCountIsFinal && pageCount > 1) {
      for (int i = 0; i < pageCount; i++) {
        // With current page 2 of 5, fill mode paints pages 0 to 2 blue; otherwise only page 2 is
        // blue.
        boolean checkValue = fillProgress ? i > currentPageNum : i != currentPageNum;
        Paint paint = checkValue ? gray : blue;
        // Each segment is a horizontal line at y = 2 drawn with a 5-pixel stroke.
        canvas.drawLine(segmentWidth * i, 2, (segmentWidth * (i + 1)), 2, paint);
      }
    }
  }
}
