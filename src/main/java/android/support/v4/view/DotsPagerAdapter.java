package android.support.v4.view;

import com.google.apps.dots.android.dotslib.widget.IconId;

/**
 * A PagerAdapter whose pages have an icon as well as a title.
 */
public abstract class DotsPagerAdapter extends PagerAdapter {
  /** Returns the icon of the page at the given position, or null if it has none. */
  public abstract IconId getPageIconId(int position);
}
