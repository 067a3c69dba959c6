/*
 * Hosts the magazines outline mode. Inflation first places a text metadata view into its
 * container. addThumbnailsView then builds a horizontal list that wraps the post adapter between
 * spacer header and footer views, and wires a scroll controller to that list, the seekbar and the
 * text view. addThumbnailsView must run after inflation, because the controller is given the text
 * view that onFinishInflate creates. Detaching from the window drops the list and stops the
 * controller from observing the adapter.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.edition.SectionPostEntryAdapter;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.widget.DotsSpace;
import com.google.apps.dots.android.app.widget.HorizontalListView;

/**
 * Container for the outline mode strips view.
 */
public class MagazinesOutlineModeView extends FrameLayout {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeView.class);
  private final DotsActivity dotsActivity;
  private HorizontalListView thumbnailsView;
  private MagazinesOutlineModeTextMetadataView textMetadataView;
  private MagazinesOutlineModePostArrayAdapter postsArrayAdapter;
  private MagazinesOutlineModeScrollController controller;

  public MagazinesOutlineModeView(Context context) {
    this(context, null);
  }

  public MagazinesOutlineModeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesOutlineModeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The cast requires a DotsActivity as context; any other context throws a ClassCastException
    // here.
    this.dotsActivity = (DotsActivity) context;
  }

  @Override
  public void onFinishInflate() {
    textMetadataView = new MagazinesOutlineModeTextMetadataView(getContext());
    setView(R.id.outline_mode_text_metadata, textMetadataView, null);
  }

  /**
   * Sets a view into a child ViewGroup denoted by containerId, overriding the existing child view.
   */
  private void setView(int containerId, View child, ViewGroup.LayoutParams layoutParams) {
    // Clearing first leaves each container with exactly one child, so a second call for the same
    // container replaces the view instead of stacking another one.
    findViewGroupById(containerId).removeAllViews();
    if (layoutParams == null) {
      findViewGroupById(containerId).addView(child);
    } else {
      findViewGroupById(containerId).addView(child, layoutParams);
    }
  }

  private ViewGroup findViewGroupById(int id) {
    return (ViewGroup) findViewById(id);
  }

  /**
   * Creates a thumbnails view using a custom wrapped ListView and configures it to use the provided
   * sectionAdapter. Additionally, the scroll controller is configured and set to initialPosition.
   */
  public void addThumbnailsView(final String appId, SectionPostEntryAdapter sectionAdapter,
      int initialPosition) {
    // Fill the container.
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    thumbnailsView = new HorizontalListView(getContext());
    // No dividers between the strips.
    thumbnailsView.getWrappedListView().setDividerHeight(0);
    setView(R.id.outline_mode_thumbnails, thumbnailsView, layoutParams);

    MagazinesOutlineModePostArrayAdapter adapter = new MagazinesOutlineModePostArrayAdapter(appId,
        sectionAdapter, dotsActivity);
    final DotsSpace headerView = new DotsSpace(getContext());
    final DotsSpace footerView = new DotsSpace(getContext());
    // The header and footer take list positions 0 and count + 1. This is why the controller and
    // adapter shift by one between list positions and adapter indexes, for example list position 3
    // is strip index 2.
    thumbnailsView.getWrappedListView().addHeaderView(headerView);
    thumbnailsView.getWrappedListView().addFooterView(footerView);
    thumbnailsView.setAdapter(adapter);

    // init sizes the spacers and the adapter's thumbnail width, so it must come before
    // setInitialPosition. An initial position that is not yet valid is kept until the adapter's
    // data changes.
    controller = new MagazinesOutlineModeScrollController(getContext(), textMetadataView,
        thumbnailsView, (SeekBar) findViewById(R.id.outline_mode_seekbar),
        headerView, footerView, adapter);
    controller.init();
    controller.setInitialPosition(initialPosition);
  }

  private void removeThumbnailsView() {
    if (thumbnailsView != null) {
      removeView(thumbnailsView);
      thumbnailsView = null;
    }
    if (postsArrayAdapter != null) {
      postsArrayAdapter = null;
    }
    if (controller != null) {
      // destroy unregisters the controller's observer, which reaches the section adapter through
      // the post adapter.
      controller.destroy();
      controller = null;
    }
  }

  public int getMiddleIndex() {
    if (controller != null) {
      return controller.getMiddleIndex();
    }

    // Returns -1 when no thumbnail list exists, the same value the controller uses when no strip
    // sits under the pointer.
    return -1;
  }

  @Override
  public void onDetachedFromWindow() {
    removeThumbnailsView();
    super.onDetachedFromWindow();
  }
}
