package com.google.apps.dots.android.dotslib.widget;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.protos.dots.DotsShared;

/**
 * Wraps a standard Dots widget and places a Dots template above it.
 */
public class TemplateHeaderWidget extends RelativeLayout
    implements BackgroundColorSupport, DelayedContentWidget, DotsWidget {
  private static final int HEADER_ID = 5;

  /** The default desired header height. */
  public static final int DEFAULT_HEADER_HEIGHT_DIP = 60;

  private final HtmlWidget header;
  private final View mainView;

  /**
   * @param context the activity hosting this widget
   * @param mainView the view to display below the template header
   * @param headerTemplate the template for the header
   */
  public TemplateHeaderWidget(DotsActivity context, View mainView,
      DotsShared.DisplayTemplate.Template headerTemplate) {
    super(context);
    this.mainView = mainView;

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Create header.
    header = new HtmlWidget(context, headerTemplate, "", context.getCurrentAppId());
    // The id lets the BELOW rule on the main view refer to the header.
    header.setId(HEADER_ID);
    header.setNavigationTouchpointsEnabled(false);
    int headerPixelHeight = getHeaderPixelHeight(header);
    header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, headerPixelHeight));
    addView(header);

    // Place main view below header.
    LayoutParams mainViewLayoutParams =
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    mainViewLayoutParams.addRule(RelativeLayout.BELOW, header.getId());
    mainView.setLayoutParams(mainViewLayoutParams);
    addView(mainView);
  }

  /**
   * Returns the desired header height in pixels
   */
  public static int getHeaderPixelHeight(HtmlWidget widget) {
    // The height is derived from the header's default viewport DPI.
    float viewportDesiredHeightInches = DEFAULT_HEADER_HEIGHT_DIP / widget.getDefaultViewportDpi();
    // Example: viewport DPI 60 gives 1 inch, so an X DPI of 320 gives 320 px. The cast rounds
    // down.
    return (int) (DotsDepend.util().getXDpi() * viewportDesiredHeightInches);
  }

  /**
   * The color defined by the main view.
   */
  @Override
  public Integer getBackgroundColor() {
    // Null when the main view has no color of its own.
    return (mainView instanceof BackgroundColorSupport)
        ? ((BackgroundColorSupport) mainView).getBackgroundColor()
        : null;
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
    // These calls go only to the main view. The header never gets them.
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).setStatusListener(statusListener);
    }
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).scrollToPageLocation(pageLocation);
    }
  }

  @Override
  public void scrollToEdge(boolean top) {
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).scrollToEdge(top);
    }
  }

  @Override
  public void loadDelayedContents(Runnable onContentsChanged) {
    // Only one view gets the callback, so a change is never reported twice.
    if (mainView instanceof DelayedContentWidget) {
      ((DelayedContentWidget) mainView).loadDelayedContents(onContentsChanged);
      // Only the main view reports content changes.
      header.loadDelayedContents(null);
    } else {
      // The header reports content changes.
      header.loadDelayedContents(onContentsChanged);
    }
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    // Follows whichever view was given the callback in loadDelayedContents.
    return (mainView instanceof DelayedContentWidget) ? ((DelayedContentWidget) mainView).getDelayedLoadingState() :
        header.getDelayedLoadingState();
  }

  public HtmlWidget getHeader() {
    return header;
  }

  public View getMainView() {
    return mainView;
  }
}
