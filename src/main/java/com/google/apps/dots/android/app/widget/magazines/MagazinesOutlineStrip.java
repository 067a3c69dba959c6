package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.widget.DotsSpace;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A <code>LinearLayout</code> wrapper for a collection of post windows bundled together into a
 * strip.
 */
public class MagazinesOutlineStrip extends LinearLayout {

  private final static Logd LOGD = Logd.get(MagazinesOutlineStrip.class);

  public MagazinesOutlineStrip(Context context) {
    super(context);
  }

  public static class Builder {

    protected final Context context;
    protected final MagazinesOutlineModePostArrayAdapter adapter;
    protected boolean layoutHorizontally;
    protected MagazinesOutlineStrip view;
    protected int totalStripCount;
    protected int stripPosition;
    protected int topHeight;
    protected int screenHeight;
    protected int margin;
    protected Object tag;
    protected boolean canScrollWithFinger = false;
    protected List<View> children = Lists.newArrayList();
    protected Map<View, Dimensions> dimensions;
    protected float pageFraction;

    public Builder(Context context, MagazinesOutlineModePostArrayAdapter adapter) {
      this.dimensions = Maps.newHashMap();
      // A margin of -1 marks it as unset, and build() rejects any negative margin.
      this.margin = -1;
      this.pageFraction = 0f;
      this.context = context;
      this.adapter = adapter;
    }

    /**
     * If provided, attempt to resuse the provided view's allocated space.
     */
    public Builder fromView(View reusableView) {
      // A reused view must be a MagazinesOutlineStrip. Clearing it keeps children from its
      // previous use ahead of the new spacer out of the strip.
      view = (MagazinesOutlineStrip) reusableView;
      if (view == null) {
        view = new MagazinesOutlineStrip(context);
      }
      view.removeAllViews();
      return this;
    }

    public Builder setMargin(int margin) {
      this.margin = margin;
      return this;
    }

    public Builder setTotalStripCount(int totalStripCount) {
      this.totalStripCount = totalStripCount;
      return this;
    }

    public Builder setStripPosition(int stripPosition) {
      this.stripPosition = stripPosition;
      return this;
    }

    public Builder setTopHeight(int topHeight) {
      this.topHeight = topHeight;
      return this;
    }

    public Builder setScreenHeight(int screenHeight) {
      this.screenHeight = screenHeight;
      return this;
    }

    /**
     * Specify the scroll position in terms of children pages, allow fractions for those
     * intermediate moments when we're in between two.
     */
    public Builder setPageFraction(float pageFraction) {
      // Only the lower bound is clamped, so a negative fraction acts as the first page.
      this.pageFraction = Math.max(pageFraction, 0f);
      return this;
    }

    public Builder setLayoutHorizontally(boolean layoutHorizontally) {
      this.layoutHorizontally = layoutHorizontally;
      return this;
    }

    public Builder addView(View child, Dimensions dimensions) {
      children.add(child);
      this.dimensions.put(child, dimensions);
      return this;
    }

    public View build() {
      // One listener serves every child, so any click reports the strip position, not which child
      // was hit.
      View.OnClickListener onClickListner = new StripOnClickListener(adapter, stripPosition);

      if (view == null || margin < 0) {
        throw new RuntimeException("failed to set some fields before building");
      }

      view.setTag(tag);

      // first and last don't need margins, set to 0 or half the margin
      // margins are convenient for peeking on each side, but the extreme edges aren't peeking on
      // anything.
      int leftMargin = (stripPosition == 0) ? 0 : margin / 2;
      // With a single strip both margins are 0. An odd margin truncates: margin 5 gives 2 on each
      // inner side.
      int rightMargin = (stripPosition == totalStripCount - 1) ? 0 : margin / 2;

      // leading spacer of the top height, ahead of the post children.
      addEmptyView(view, topHeight);

      // number of pages to scroll down through, in order to reach the view specified by
      // pageFraction.
      int scrolledToChild = Math.round((children.size() - 1) * pageFraction);

      // accummuate the heights of the scrolled past pages.
      int scrolledToChildY = 0;

      for (int i = 0; i < children.size(); i++) {
        View child = children.get(i);
        child.setOnClickListener(onClickListner);

        // Every child has dimensions here because addView records both together. Adding the same
        // child twice keeps the later dimensions.
        Dimensions dim = dimensions.get(child);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim.width,
            dim.height);
        layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
        view.addView(child, layoutParams);
        child.setBackgroundColor(Color.DKGRAY);

        // With 5 children and pageFraction 0.6, round(4 * 0.6) = 2, so the heights of the first
        // two children are summed. The top spacer isn't included, so the target child sits
        // topHeight below the scrolled top edge.
        if (i < scrolledToChild) {
          scrolledToChildY += dim.height;
        }
      }
      // offset by screen height, so that scrolling to the last view will position the bottom of the
      // view at the bottom of the screen.
      addEmptyView(view, screenHeight);
      view.setOrientation(layoutHorizontally ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

      if (layoutHorizontally) {
        // Horizontal strips ignore pageFraction and always start at the origin.
        view.scrollTo(0, 0);
      } else {
        // scrolling down to the appropriate child view within this strip.
        view.scrollTo(0, scrolledToChildY);
      }

      return view;
    }

    private void addEmptyView(ViewGroup view, int height) {
      DotsSpace dotsSpace = new DotsSpace(context).setDimensions(0, height);
      view.addView(dotsSpace);
    }
  }

  public static class StripOnClickListener implements View.OnClickListener {
    private final MagazinesOutlineModePostArrayAdapter adapter;
    private final int position;

    public StripOnClickListener(MagazinesOutlineModePostArrayAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
    }

    @Override
    public void onClick(View v) {
      adapter.onItemClick(position);
    }
  }
}
