/*
 * Wraps one View in a fluent builder for padding, margins, minimum height, layout params and
 * background color. Property methods return an IntegerManipulation or ColorManipulation bound to
 * that property. Calling toValue or the resource-based variant applies the value and returns the
 * same ViewManipulation, so calls chain, e.g.
 * of(v).setPaddingTop().toDimension(id).setMinimumHeight().toValue(0). Direct setters such as
 * setLayoutParams apply at once and return this. A property method alone changes nothing until its
 * to... call.
 */
package com.google.apps.dots.android.dotslib.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;

/**
 * Fluent helpers for setting padding, margins, layout params and colors on a view.
 */
public class ViewManipulation {
  private final View view;

  private ViewManipulation(View view) {
    this.view = view;
  }

  public static ViewManipulation of(View view) {
    return new ViewManipulation(view);
  }

  /**
   * Every padding method reads the view's current padding when apply runs, so only the named sides
   * change and the others keep their values.
   */
  public IntegerManipulation setPadding() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(value, value, value, value);
      }
    };
  }

  /**
   * Left and right get the value; top and bottom are read back from the view.
   */
  public IntegerManipulation setPaddingHorizontal() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(value, view.getPaddingTop(), value, view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingVertical() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(view.getPaddingLeft(), value, view.getPaddingRight(), value);
      }
    };
  }

  public IntegerManipulation setPaddingLeft() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(value, view.getPaddingTop(), view.getPaddingRight(),
            view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingTop() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(view.getPaddingLeft(), value, view.getPaddingRight(),
            view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingRight() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), value, view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingBottom() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), value);
      }
    };
  }

  /**
   * Every margin method requires the view's current layout params to be a MarginLayoutParams; any
   * other type throws ClassCastException at the cast.
   */
  public IntegerManipulation setMargins() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        // The existing params object is edited in place rather than replaced.
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(value, value, value, value);
      }
    };
  }

  /**
   * Left and right margins take the value; top and bottom keep their current values.
   */
  public IntegerManipulation setMarginHorizontal() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(value, params.topMargin, value, params.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginVertical() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params.leftMargin, value, params.rightMargin, value);
      }
    };
  }

  public IntegerManipulation setMarginLeft() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(value, params.topMargin, params.rightMargin, params.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginTop() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params.leftMargin, value, params.rightMargin, params.bottomMargin);
      }
    };
  }
  public IntegerManipulation setMarginRight() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, value, params.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginBottom() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, value);
      }
    };
  }

  /**
   * Only raises the lower bound; the view may still measure larger.
   */
  public IntegerManipulation setMinimumHeight() {
    return new IntegerManipulation() {
      @Override
      protected void apply(int value) {
        view.setMinimumHeight(value);
      }
    };
  }

  public ViewManipulation enableDrawingCache() {
    view.setDrawingCacheEnabled(true);
    return this;
  }

  /**
   * Replaces any existing params. Plain ViewGroup.LayoutParams have no margins, so a later margin
   * call on this view fails its cast.
   */
  public ViewManipulation setLayoutParams(int width, int height) {
    view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    return this;
  }

  public ViewManipulation setRelativeLayoutParams(int width, int height) {
    // RelativeLayout.LayoutParams extends MarginLayoutParams, so margin methods work after this
    // call.
    view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    return this;
  }

  public ViewManipulation setAbsListViewLayoutParams(int width, int height) {
    view.setLayoutParams(new AbsListView.LayoutParams(width, height));
    return this;
  }

  public ColorManipulation setBackgroundColor() {
    return new ColorManipulation() {
      @Override
      protected void apply(int value) {
        view.setBackgroundColor(value);
      }
    };
  }

  /**
   * A non-static inner class, so toValue can return the enclosing ViewManipulation. Each anonymous
   * subclass supplies apply for one property.
   */
  public abstract class IntegerManipulation {
    protected abstract void apply(int value);

    /**
     * Converts a dimension resource to whole pixels before applying it, e.g. 8dp at density 1.5
     * gives 12.
     */
    public ViewManipulation toDimension(int resourceId) {
      int dimension = DotsDepend.getResources().getDimensionPixelSize(resourceId);
      return toValue(dimension);
    }

    public ViewManipulation toValue(int valueInPixels) {
      apply(valueInPixels);
      return ViewManipulation.this;
    }
  }

  public abstract class ColorManipulation {
    protected abstract void apply(int value);

    /**
     * Resolves the color resource to an ARGB int before applying it.
     */
    public ViewManipulation toResource(int resourceId) {
      return toValue(DotsDepend.getResources().getColor(resourceId));
    }

    public ViewManipulation toValue(int value) {
      apply(value);
      return ViewManipulation.this;
    }
  }
}
