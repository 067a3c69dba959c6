/*
 * Provides the bottom chrome bar that the lights-on and lights-out variants share. It inflates the
 * chrome_bar layout into itself and places ProgressDots in a centered container as the progress
 * row's center view. Subclasses and callers add image buttons on the left or right. Each added
 * button anchors the center view beside it and gets a larger touch area through a
 * TouchDelegateList. The constructor sets the center view before any icon is added, which the icon
 * methods need in order to attach their anchoring rules. Page state calls are passed straight to
 * ProgressDots, and subclasses choose each icon's drawable through getIconResource.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Navigator;

/**
 * Bottom chrome bar with progress dots and icon buttons.
 */
public abstract class ChromeBarBase extends FrameLayout {

  /**
   * Each constant carries the view id its button gets and one drawable for each chrome bar
   * variant.
   */
  public enum Icon {
    GOTO(R.id.chromeBarGotoButton, R.drawable.ic_menu_toc_dark, R.drawable.ic_menu_toc_dark_out),
    NEXT(R.id.chromeBarNextButton, R.drawable.btn_playback_ff_normal_holo_dark, R.drawable.btn_playback_ff_normal_holo_dark_out);

    public final int buttonId;
    public final int lightsOnIconResId;
    public final int lightsOutIconResId;

    Icon(int id, int lightsOnIconResId, int lightsOutIconResId) {
      this.buttonId = id;
      this.lightsOnIconResId = lightsOnIconResId;
      this.lightsOutIconResId = lightsOutIconResId;
    }

    public int getDescriptionResId() {
      int goto_button_description;
      // GOTO gets its own description, and every other constant falls back to the next-button
      // description.
      switch (this) {
        case GOTO:
          goto_button_description = R.string.goto_button_description;
          break;
        default:
          goto_button_description = R.string.next_button_description;
          break;
      }
      return goto_button_description;
    }
  }

  private final View rootView;
  protected final RelativeLayout iconBar;
  protected final RelativeLayout progressBar;
  /**
   * This list is installed as the progress row's touch delegate, so touches that land inside an
   * enlarged rectangle are sent to that icon.
   */
  private TouchDelegateList progressBarTouchDelegates;
  protected final ProgressDots progressDots;
  protected final Context context;
  private final Navigator navigator;
  private View centerView;

  public ChromeBarBase(Context context) {
    this(context, null, 0);
  }

  public ChromeBarBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    navigator = DotsDepend.getInstance(Navigator.class);

    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Passing this with attachToRoot true returns this FrameLayout, so later lookups search the
    // inflated children.
    rootView = layoutInflater.inflate(R.layout.chrome_bar, this, true);
    iconBar = (RelativeLayout) rootView.findViewById(R.id.chrome_bar_icons);
    progressBar = (RelativeLayout) rootView.findViewById(R.id.progressbar);

    progressBarTouchDelegates = new TouchDelegateList(progressBar);
    progressBar.setTouchDelegate(progressBarTouchDelegates);

    // The dots take the same attributes as the bar. They sit centered inside a container that
    // fills the progress row, and the container becomes the center view.
    progressDots = new ProgressDots(context, attrs);
    RelativeLayout.LayoutParams centerViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    centerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    RelativeLayout centerViewContainer = new RelativeLayout(context);

    centerViewContainer.addView(progressDots, centerViewParams);
    addCenterView(centerViewContainer, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Returning true consumes the long press, so the button's normal click does not also fire.
   */
  protected OnLongClickListener gotoLibrary() {
    return new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        navigator.showHome(context);
        return true;
      }
    };
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // The dots get the same visibility directly, not only through this parent.
    progressDots.setVisibility(visibility);
  }

  protected void addCenterView(View centerView, MarginLayoutParams params) {
      // Add a centerView to the progressBar.
      this.centerView = centerView;
      int iconSidePadding = getContext().getResources()
          .getDimensionPixelSize(R.dimen.chrome_bar_icon_side_padding);
      // The side padding is added to whatever margins the caller passed. For example, margins of 0
      // with a padding of 8px become 8px on each side.
      params.leftMargin += iconSidePadding;
      params.rightMargin += iconSidePadding;
      progressBar.addView(centerView, params);
  }

  abstract protected int getIconResource(Icon icon);



  private View createImageButton(Icon icon, OnClickListener onClick) {
    ImageButton button = new ImageButton(getContext());
    // The fixed id lets getButton find the button and lets the center view anchor to it.
    button.setId(icon.buttonId);
    button.setBackgroundResource(R.drawable.ontouch_highlight_background);
    button.setImageResource(getIconResource(icon));
    button.setOnClickListener(onClick);
    int iconSidePadding =
        getContext().getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_side_padding);
    button.setPadding(iconSidePadding, 0, iconSidePadding, 0);
    // Only GOTO gets the long-press shortcut to home, and only when the context is not a magazines
    // context.
    if (icon.equals(Icon.GOTO) && !AndroidUtil.isMagazinesFromContext(context)) {
      button.setOnLongClickListener(gotoLibrary());
    }
    button.setContentDescription(getResources().getText(icon.getDescriptionResId()));
    return button;
  }

  public View addLeftIcon(Icon icon, OnClickListener onClickListener) {
    // Place the icon at the left of progressBar. This requires that iconViewParams align the left
    // of container and center vertically.
    final View iconView = createImageButton(icon, onClickListener);
    RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    iconViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iconViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
    progressBar.addView(iconView, iconViewParams);
    // The touch area is enlarged after layout.
    increaseTouchAreaOfChild(progressBar, iconView);

    if (centerView != null) {
      RelativeLayout.LayoutParams centerViewParams =
          (RelativeLayout.LayoutParams) centerView.getLayoutParams();
      // A RelativeLayout keeps one RIGHT_OF anchor, so a later left icon replaces the earlier one
      // as the center view's anchor.
      centerViewParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
    }
    return iconView;
  }

  public View addRightIcon(Icon icon, OnClickListener onClickListener) {
    // Place the icon at the right of container. This requires that iconViewParams align the right
    // of container and center vertically.
    final View iconView = createImageButton(icon, onClickListener);
    RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    iconViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    iconViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

    if (centerView != null) {
      RelativeLayout.LayoutParams centerViewParams =
          (RelativeLayout.LayoutParams) centerView.getLayoutParams();
      // RelativeLayout resolves anchor ids when it lays out, so adding this rule before the button
      // joins the row still works.
      centerViewParams.addRule(RelativeLayout.LEFT_OF, iconView.getId());
    }
    progressBar.addView(iconView, iconViewParams);
    increaseTouchAreaOfChild(progressBar, iconView);

    return iconView;
  }

  public View getButton(Icon icon) {
    // Returns null for an icon that was never added.
    return rootView.findViewById(icon.buttonId);
  }

  public void setPageCountIsFinal(boolean isPageCountFinal) {
    progressDots.setPageCountIsFinal(isPageCountFinal);
  }

  public void setPageNumber(int pageNum) {
    progressDots.setPageNumber(pageNum);
  }

  public void setPageCount(int pageCount) {
    progressDots.setPageCount(pageCount);
  }

  private void increaseTouchAreaOfChild(final RelativeLayout container, final View iconView) {
    // The work is posted so it runs after layout; before layout the hit rect would not hold the
    // button's real bounds.
    container.post(new Runnable() {

      @Override
      public void run() {
        Rect rect = new Rect();
        iconView.getHitRect(rect);
        int paddingPixels = getContext().getResources()
            .getDimensionPixelSize(R.dimen.chrome_bar_icon_touch_padding);
        // The rectangle grows by the padding on every side. For example, bounds of 0,0 to 48,48
        // with a padding of 8 become -8,-8 to 56,56, in the progress row's coordinates.
        rect.top -= paddingPixels;
        rect.left -= paddingPixels;
        rect.bottom += paddingPixels;
        rect.right += paddingPixels;

        progressBarTouchDelegates.add(rect, iconView);
      }
    });
  }
}
