/*
 * Builds a chrome bar by inflating the chrome_bar layout into this frame and filling its
 * progress-bar row with a centered wrapper around ProgressDots, then lets callers stack icon
 * buttons inward from the left and right edges. Each added icon is chained to the previous one on
 * its side, widens its touch area through the shared TouchDelegateList, and shifts the center
 * view's rules and margins so the dots stay visually balanced. Subclasses only decide which
 * drawable each Icon uses, through getIconResource. Page count, page number and visibility are
 * forwarded to the ProgressDots.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class ChromeBarBase extends FrameLayout {

  /**
   * Each constant ties a fixed view id, which createImageButton gives the button and getButton
   * looks up, to a drawable for each of the two bar variants.
   */
  public enum Icon {
    GOTO(R.id.chromeBarGotoButton, R.drawable.ic_menu_toc_dark, R.drawable.ic_menu_toc_dark_out),
    NEXT(R.id.chromeBarNextButton, R.drawable.btn_playback_ff_normal_holo_dark,
        R.drawable.btn_playback_ff_normal_holo_dark_out);

    public final int viewId;
    public final int lightsOnIconResId;
    public final int lightsOutIconResId;

    Icon(int i, int lightsOnIconResId, int lightsOutIconResId) {
      viewId = i;
      this.lightsOnIconResId = lightsOnIconResId;
      this.lightsOutIconResId = lightsOutIconResId;
    }

    public int getDescriptionResId() {
      switch (this) {
        case GOTO:
          return R.string.goto_button_description;
        // Every constant other than GOTO, which is only NEXT, falls through to the next-button
        // description.
        default:
          return R.string.next_button_description;
      }
    }
  }

  protected final ProgressDots progressDots;
  protected final RelativeLayout progressBar;
  protected final RelativeLayout iconBar;
  private final View rootView;
  private List<Integer> leftIconIds;
  private List<Integer> rightIconIds;
  private View centerView;
  private final int iconSize;
  /**
   * Installed as the progress bar's touch delegate, so enlarged hit rectangles added later route
   * touches to their icon.
   */
  private TouchDelegateList progressBarTouchDelegates;

  public ChromeBarBase(Context context) {
    this(context, null);
  }

  public ChromeBarBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater inflater = LayoutInflater.from(context);
    rootView = inflater.inflate(R.layout.chrome_bar, this, true);
    leftIconIds = Lists.newArrayList();
    rightIconIds = Lists.newArrayList();
    iconSize = context.getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_size);
    iconBar = (RelativeLayout) rootView.findViewById(R.id.chrome_bar_icons);
    progressBar = (RelativeLayout) rootView.findViewById(R.id.progressbar);
    progressBarTouchDelegates = new TouchDelegateList(progressBar);
    progressBar.setTouchDelegate(progressBarTouchDelegates);

    progressDots = new ProgressDots(context, attrs);

    // Center the progress dots inside a wrapper that fills the bar.
    RelativeLayout.LayoutParams progressDotsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    progressDotsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    RelativeLayout progressDotsPosition = new RelativeLayout(context);
    progressDotsPosition.addView(progressDots, progressDotsParams);
    // The constructor always sets a center view here, so centerView is non-null by the time any
    // icon is added and the center-adjusting branches of addLeftIcon and addRightIcon run.
    addCenterView(progressDotsPosition, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
  }

  protected OnLongClickListener gotoLibrary() {
    return new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        DotsDepend.navigator().showHome(getContext());
        // Returning true consumes the long press, so no ordinary click is delivered after the home
        // screen is shown.
        return true;
      }
    };
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // The dots are a child of the bar, but their own visibility is set as well so both stay in
    // sync.
    progressDots.setVisibility(visibility);
  }

  protected void addCenterView(View v, MarginLayoutParams params) {
    centerView = v;
    progressBar.addView(centerView, params);
  }

  protected abstract int getIconResource(Icon icon);

  private View createImageButton(Icon icon, OnClickListener onClick) {
    ImageButton button = new ImageButton(getContext());
    button.setId(icon.viewId);
    button.setBackgroundResource(R.drawable.ontouch_highlight_background);
    button.setImageResource(getIconResource(icon));
    button.setOnClickListener(onClick);
    // The long-press shortcut home is attached only to the GOTO button and only when not running
    // as Magazines.
    if (icon == Icon.GOTO && !DotsDepend.isMagazines()) {
      button.setOnLongClickListener(gotoLibrary());
    }
    button.setContentDescription(getResources().getText(icon.getDescriptionResId()));
    return button;
  }

  public View addLeftIcon(Icon icon, OnClickListener onClick) {
    View left = createImageButton(icon, onClick);
    return addLeftIcon(left);
  }

  public View addLeftIcon(View left) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
    int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_side_padding);
    params.setMargins(0, 0, sidePadding / 2, 0);
    // The first left icon is pinned to the parent's left edge; each later one is placed to the
    // right of the previous left icon, using the id recorded in leftIconIds, so a view added here
    // needs a usable id.
    if (leftIconIds.size() == 0) {
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    } else {
      params.addRule(RelativeLayout.RIGHT_OF, leftIconIds.get(leftIconIds.size() - 1));
    }
    leftIconIds.add(left.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    progressBar.addView(left, params);
    increaseTouchAreaOfChild(progressBar, left);
    if (centerView != null) {
      evaluateCenterMargins();
      RelativeLayout.LayoutParams progressDotsParams = (RelativeLayout.LayoutParams) centerView.getLayoutParams();
      // The center view is bounded on the left by the newest left icon, which is the innermost one
      // on that side.
      progressDotsParams.addRule(RelativeLayout.RIGHT_OF, left.getId());
    }

    return left;
  }

  public View addRightIcon(Icon icon, OnClickListener onClick) {
    View right = createImageButton(icon, onClick);
    return addRightIcon(right);
  }

  public View addRightIcon(View right) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
    int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_side_padding);
    params.setMargins(sidePadding / 2, 0, 0, 0);
    // Mirrors addLeftIcon: the first right icon is pinned to the right edge and each later one
    // sits left of the previous, so icons stack from the edge inward.
    if (rightIconIds.size() == 0) {
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    } else {
      params.addRule(RelativeLayout.LEFT_OF, rightIconIds.get(rightIconIds.size() - 1));
    }
    rightIconIds.add(right.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    progressBar.addView(right, params);
    increaseTouchAreaOfChild(progressBar, right);
    if (centerView != null) {
      evaluateCenterMargins();
      RelativeLayout.LayoutParams progressDotsParams = (RelativeLayout.LayoutParams) centerView.getLayoutParams();
      progressDotsParams.addRule(RelativeLayout.LEFT_OF, right.getId());
    }
    return right;
  }

  /**
   * Pushes the center view away from the side with fewer icons so it stays centered in the whole
   * bar. Example with sidePadding 8 and iconSize 48, one left icon and none on the right:
   * iconsLeft = 8 + 56 = 64, iconsRight = 8, difference 56, so rightMargin becomes 8 + 56 = 64.
   * Equal counts change neither margin, and a margin set earlier is not cleared.
   */
  private void evaluateCenterMargins() {
    if (centerView != null) {
      int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_side_padding);

      int iconsLeft = sidePadding + ((iconSize + sidePadding) * leftIconIds.size());
      int iconsRight = sidePadding + ((iconSize + sidePadding) * rightIconIds.size());

      MarginLayoutParams progressDotsParams = (MarginLayoutParams) centerView.getLayoutParams();
      int sidesDiff = Math.abs(iconsRight - iconsLeft);

      if (iconsRight > iconsLeft) {
        progressDotsParams.leftMargin = sidePadding + sidesDiff;
      } else if (iconsRight < iconsLeft) {
        progressDotsParams.rightMargin = sidePadding + sidesDiff;
      }
    }
  }

  public View getButton(Icon button) {
    return rootView.findViewById(button.viewId);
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

  /**
   * The hit rectangle is read inside a runnable posted to the parent, so it is taken later than
   * the add call rather than at once; it is captured only once, padded by the side padding on all
   * four sides, and not refreshed if the child later moves.
   */
  private void increaseTouchAreaOfChild(final RelativeLayout parent, final View child) {
    parent.post(new Runnable() {
      @Override
      public void run() {
        Rect r = new Rect();
        child.getHitRect(r);
        int touchPadding = getContext().getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_side_padding);
        r.top -= touchPadding;
        r.left -= touchPadding;
        r.bottom += touchPadding;
        r.right += touchPadding;
        progressBarTouchDelegates.add(r, child);
      }
    });
  }
}
