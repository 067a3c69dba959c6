/*
 * A frame layout for outline mode that fills two child containers found by id: it places a text
 * metadata view once inflation finishes, and on request it places a horizontal thumbnail list with
 * spacer ends. It then hands both views, the seek bar, the spacers and the post adapter to a
 * scroll controller, which is set up in addThumbnailsView and torn down on detach. getMiddleIndex
 * reads from that controller. The hosting context must be a DotsActivity.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.widget.DotsSpace;
import com.google.apps.dots.android.dotslib.widget.HorizontalListView;
import com.google.protos.dots.DotsShared;

/**
 * View for containing the scroll controller components when in outline mode.
 */
public class MagazinesOutlineModeView extends FrameLayout {

  private final DotsActivity dotsActivity;
  private HorizontalListView thumbnailsView;
  private MagazinesOutlineModeTextMetadataView textMetadataView;

  private MagazinesOutlineModeScrollController controller;

  public MagazinesOutlineModeView(Context context) {
    this(context, null);
  }

  public MagazinesOutlineModeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesOutlineModeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The cast throws ClassCastException for any other context; the activity is later passed to
    // the post adapter.
    this.dotsActivity = (DotsActivity) context;
  }

  @Override
  public void onFinishInflate() {
    // Must run before addThumbnailsView, because the controller is given this metadata view.
    textMetadataView = new MagazinesOutlineModeTextMetadataView(getContext());
    setView(R.id.outline_mode_text_metadata, textMetadataView, null);
  }

  /**
   * Replaces whatever the container with this id holds, so repeated calls never stack children;
   * null params falls back to addView's defaults. The id must resolve to a ViewGroup.
   */
  private void setView(int id, View toChild, ViewGroup.LayoutParams params) {
    findViewGroupById(id).removeAllViews();
    if (params == null) {
      findViewGroupById(id).addView(toChild);
    } else {
      findViewGroupById(id).addView(toChild, params);
    }
  }

  private ViewGroup findViewGroupById(int id) {
    return (ViewGroup) findViewById(id);
  }

  // Add Thumbnails widget.
  public void addThumbnailsView(String appId,
      DotsShared.Section section, int initialPosition) {
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    thumbnailsView = new HorizontalListView(getContext());
    // A zero divider leaves no gap between adjacent thumbnails.
    thumbnailsView.getWrappedListView().setDividerHeight(0);
    setView(R.id.outline_mode_thumbnails, thumbnailsView, params);

    MagazinesOutlineModePostArrayAdapter adapter = new MagazinesOutlineModePostArrayAdapter(
        appId, section, dotsActivity);
    // Add 'spacers' to left and right ends.
    DotsSpace header = new DotsSpace(getContext());
    DotsSpace footer = new DotsSpace(getContext());
    // The spacers are attached before the adapter is set, and the same instances are then given to
    // the controller.
    thumbnailsView.getWrappedListView().addHeaderView(header);
    thumbnailsView.getWrappedListView().addFooterView(footer);
    thumbnailsView.setAdapter(adapter);
    controller = new MagazinesOutlineModeScrollController(getContext(),
        textMetadataView, thumbnailsView, (SeekBar) findViewById(R.id.outline_mode_seekbar),
        header, footer, adapter, initialPosition);
    // The controller is only usable after init.
    controller.init();
  }

  /**
   * Nulls both fields after release, so a second detach does nothing and getMiddleIndex falls back
   * to -1.
   */
  private void removeThumbnailsView() {
    if (thumbnailsView != null) {
      removeView(thumbnailsView);
      thumbnailsView = null;
    }
    if (controller != null) {
      controller.destroy();
      controller = null;
    }
  }

  /**
   * Gets the magazine post position of the page in the middle of the screen in outline mode.
   */
  public int getMiddleIndex() {
    // -1 when thumbnails were never added or the view has been detached.
    return (controller != null) ? controller.getMiddleIndex() : -1;
  }

  @Override
  public void onDetachedFromWindow() {
    removeThumbnailsView();
    super.onDetachedFromWindow();
  }

}
