/*
 * Stacks a fixed-height HtmlWidget header above a supplied main view in a relative layout. Widget
 * calls are forwarded to the main view when it implements the matching interface and are otherwise
 * dropped, except delayed loading. Delayed loading always loads the header as well: the callback
 * goes to the main view when it supports delayed content, and to the header otherwise.
 */
package com.google.apps.dots.android.app.widget;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.protos.dots.DotsShared;

/**
 * A very basic layout widget that contains a header at the top and main content beneath it.
 */
public class TemplateHeaderWidget extends RelativeLayout
        implements BackgroundColorSupport, DelayedContentWidget, DotsWidget {
  /**
   * Gives the header an id so the main view's BELOW rule can refer to it.
   */
  private static final int HEADER_ID = 5;
  public static final int DEFAULT_HEADER_HEIGHT_DIP = 60;

  private final HtmlWidget header;
  private final View mainView;
  private AndroidUtil util;

  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
  }

  public TemplateHeaderWidget(DotsActivity activity, View mainView,
                              DotsShared.DisplayTemplate.Template headerTemplate) {
    super(activity);
    // Must run before getHeaderPixelHeight, which reads util.
    dotsDepend();

    this.mainView = mainView;

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    header = new HtmlWidget(activity, headerTemplate, "",
                            activity.getCurrentAppId());
    header.setId(HEADER_ID);
    // Both children are given layout params before they are added, so the header height and the
    // BELOW rule are fixed at construction.
    header.setNavigationTouchpointsEnabled(false);

    int headerHeight = getHeaderPixelHeight(util, header);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
    header.setLayoutParams(params);
    addView(header);

    // Add main view below the header.
    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.BELOW, header.getId());
    mainView.setLayoutParams(params);
    addView(mainView);
  }

  public static int getHeaderPixelHeight(AndroidUtil util, HtmlWidget widget) {
    // Converts the fixed dip height to inches using the widget's viewport dpi, then to pixels
    // using the screen's horizontal dpi. For example, 60 / 160 = 0.375 in and 0.375 * 320 = 120
    // px; the int cast truncates any fraction.
    float actualHeightInches = (float) DEFAULT_HEADER_HEIGHT_DIP / widget.getDefaultViewportDpi();
    return (int) (actualHeightInches * util.getMetrics().xdpi);
  }

  @Override
  public Integer getBackgroundColor() {
    // Returns null when the main view has no background colour support.
    return mainView instanceof BackgroundColorSupport
        ? ((BackgroundColorSupport) mainView).getBackgroundColor() : null;
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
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
  public void scrollToEdge(boolean right) {
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).scrollToEdge(right);
    }
  }

  @Override
  public void loadDelayedContents(Runnable uiRunnable) {
    if (mainView instanceof DelayedContentWidget) {
      ((DelayedContentWidget) mainView).loadDelayedContents(uiRunnable);
      // The header gets a null runnable, so the callback is handed over only once, to the main
      // view.
      header.loadDelayedContents(null);
    } else {
      header.loadDelayedContents(uiRunnable);
    }
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    // The reported state follows whichever child received the callback in loadDelayedContents.
    return mainView instanceof DelayedContentWidget
        ? ((DelayedContentWidget) mainView).getDelayedLoadingState()
        : header.getDelayedLoadingState();
  }

  public HtmlWidget getHeader() {
    return header;
  }

  public View getMainView() {
    return mainView;
  }
}
