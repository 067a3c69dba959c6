/*
 * Lights-on variant of the chrome bar: it uses the lights-on icon drawables and can insert a
 * horizontal thumbnail scrubber behind the icons when a section's form asks for one.
 * updateScrubberView reads the section's chrome style, recording the folio outline mode and adding
 * or removing the scrubber. scrollNumber acts as a generation counter shared by scroll requests
 * and removeScrubber, so any newer request or a removal cancels a pending scroll. Detaching from
 * the window always removes the scrubber.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.protos.dots.DotsShared;

/**
 * Chrome bar shown in lights-on mode; can host a horizontal thumbnail scrubber.
 */
public class ChromeBarLightsOn extends ChromeBarBase {

  private Scrubber scrubber;
  private HorizontalListView scrubberView;
  private OnTouchListener thumbnailScrubberOnTouchListener;
  private int scrollNumber = 0;
  private boolean hasMagazineOutlineMode;
  private boolean shouldShowFullContent;

  public ChromeBarLightsOn(Context context) {
    this(context, null);
  }

  public ChromeBarLightsOn(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarLightsOn(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getIconResource(Icon icon) {
    return icon.lightsOnIconResId;
  }

  public void setShouldShowFullContent(boolean shouldShowFullContent) {
    this.shouldShowFullContent = shouldShowFullContent;
    progressDots.setFillProgress(shouldShowFullContent);
  }

  public boolean shouldShowFullContent() {
    return shouldShowFullContent;
  }

  public void scrollThumbnailScrubberTo(final int index) {
    if (scrubberView != null && scrubber != null) {
      // Each request takes a new number; the posted runnable acts only while its number is still
      // the latest, so a later scroll or removeScrubber silently stops it.
      final int scrollCallNumber = ++scrollNumber;
      post(new Runnable() {

        // Runs at most 20 times: the first immediately, then up to 19 retries at 100 ms apart,
        // about 1.9 s, while the list has no more than index items. For example, index 5 with a
        // count of 3 keeps retrying until the count exceeds 5 or the attempts run out.
        int maxcalls = 20;

        @Override
        public void run() {
          if (maxcalls-- > 0 && scrollCallNumber == scrollNumber && scrubberView != null) {
            if (scrubberView.getWrappedListView().getCount() > index) {
              scrubberView.getWrappedListView().smoothScrollToPosition(index);
            } else {
              // Retry if adapter has not yet been populated.
              postDelayed(this, 100);
            }
          }
        }
      });
    }
  }

  private View addScrubber(DotsActivity context, String appId, String sectionId) {
    removeScrubber();

    addScrubberView();

    // Any earlier scrubber was already collapsed by removeScrubber above; the new one is handed
    // the icon bar and the activity context.
    scrubber = new Scrubber(appId, sectionId, iconBar, context);
    scrubber.getView(0, null, scrubberView);
    scrubberView.setAdapter(scrubber);
    scrubberView.getWrappedListView().setOnItemClickListener(scrubber);

    return scrubberView;
  }

  public void setScrubberViewOnTouchListener(OnTouchListener onTouchListener) {
    thumbnailScrubberOnTouchListener = onTouchListener;
  }

  private void addScrubberView() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
    params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    scrubberView = new HorizontalListView(getContext());
    // The listener is read only when the view is created, so setScrubberViewOnTouchListener must
    // be called before the scrubber is added to affect it.
    scrubberView.getWrappedListView().setOnTouchListener(thumbnailScrubberOnTouchListener);
    scrubberView.getWrappedListView().setDividerHeight(0);
    // Inserted at index 0 so it is drawn beneath the icons already in the icon bar, with a bottom
    // margin of the action bar height.
    iconBar.addView(scrubberView, 0, params);
  }

  public void removeScrubber() {
    // Bumping the counter cancels any pending scroll runnable even when there is no scrubber to
    // remove.
    scrollNumber++;
    if (scrubber != null) {
      scrubber.collapse();
    }
    if (scrubberView != null) {
      iconBar.removeView(scrubberView);
      scrubberView = null;
    }
  }

  public boolean shouldShow() {
    return hasScrubberView() || getHasMagazineOutlineMode();
  }

  public boolean hasScrubberView() {
    return scrubberView != null;
  }

  public boolean getHasMagazineOutlineMode() {
    return this.hasMagazineOutlineMode;
  }

  /**
   * Updates the scrubber for the new section.
   * 
   * @return True if this section has a horizontal scrubber, else false.
   */
  public boolean updateScrubberView(String appId, String sectionId) {
    // Reset first so a section without a form or with missing ids reports no outline mode.
    hasMagazineOutlineMode = false;
    if (appId != null && sectionId != null) {
      DotsShared.Form form = DotsDepend.appDesignCache().getFormForSection(appId, sectionId);
      if (form != null) {
        DotsShared.DisplayTemplate.Template.ChromeStyle chromeStyle =
            form.getPostTemplate().getMainTemplate().getChromeStyle();
        hasMagazineOutlineMode = chromeStyle == DotsShared.DisplayTemplate.Template.ChromeStyle.FOLIO;
        if (chromeStyle == DotsShared.DisplayTemplate.Template.ChromeStyle.SCRUBBER) {
          // The cast requires this bar to live in a DotsActivity whenever a section uses the
          // scrubber style.
          addScrubber((DotsActivity) getContext(), appId, sectionId);
          return true;
        }
      }
    }
    // Every path other than the scrubber style, including null ids, a missing form or the folio
    // style, ends here with the scrubber removed.
    removeScrubber();
    return false;
  }

  @Override
  public void onDetachedFromWindow() {
    removeScrubber();
    super.onDetachedFromWindow();
  }
}
