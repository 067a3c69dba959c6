/*
 * Base frame for one pager page that keeps paused and active flags and turns pause, resume and
 * setActive into the onPause, onResume and onActiveChanged hooks, calling each hook only when its
 * flag actually changes. Subclasses supply the page and the current section, page and post;
 * notifyOnSectionPageViewed passes these to the event handler unless the page is paused.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;

/**
 * Base view which displays one home page.
 */
public abstract class CurrentsHomePageViewBase<T extends CurrentsHomeStoryPagerAdapter.Page>
    extends FrameLayout {
  private static final Logd LOGD = Logd.get(CurrentsHomePageViewBase.class);

  /**
   * Both start false, so a new page counts as resumed and inactive.
   */
  private boolean isPaused;
  private boolean isActive;

  private EventHandler eventHandler;

  public CurrentsHomePageViewBase(Context context) {
    this(context, null);
  }

  public CurrentsHomePageViewBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CurrentsHomePageViewBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public abstract T getPage();

  public abstract void updatePage(T page);

  public void setEventHandler (EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  public void notifyOnSectionPageViewed() {
    // Does nothing when there is no handler or the page is paused.
    if (eventHandler != null && !isPaused) {
      eventHandler.onSectionPageViewed(getCurrentSectionId(), getCurrentSectionPage(),
          getCurrentPostId());
    }
  }

  /**
   * The defaults here return null or 0 until a subclass overrides them.
   */
  public DotsShared.ApplicationDesign getAppDesign() {
    return null;
  }

  public String getCurrentSectionId() {
    return null;
  }

  public int getCurrentSectionPage() {
    return 0;
  }

  public String getCurrentPostId() {
    return null;
  }

  public void setDesiredState(CurrentsHomeState desiredState) {
    // Base class does nothing.
  }

  protected void onPause() {
  }

  protected void onResume() {
  }

  protected void onActiveChanged(boolean isActive) {

  }

  /**
   * Repeated pause calls run onPause once. Logging calls toString on getPage, so a page must be
   * set first.
   */
  public void pause() {
    if (!isPaused) {
      isPaused = true;
      LOGD.i("Page %s is now %s", getPage().toString(), isPaused ? "PAUSED" : "RESUMED");
      onPause();
    }
  }

  public void resume() {
    if (isPaused) {
      isPaused = false;
      LOGD.i("Page %s is now %s", getPage().toString(), isPaused ? "PAUSED" : "RESUMED");
      onResume();
    }
  }

  /**
   * The hook runs only on a real change, and it receives the new value.
   */
  public void setActive(boolean isActive) {
    if (this.isActive != isActive) {
      this.isActive = isActive;
      LOGD.i("Page %s is now %s", getPage().toString(), isActive ? "ACTIVE" : "INACTIVE");
      onActiveChanged(isActive);
    }
  }

  public boolean isActive() {
    return isActive;
  }

  // Pages always report themselves as opaque.
  @Override
  public boolean isOpaque() {
    return true;
  }

  /**
   * Receives the section, section page and post each time a section page view is reported.
   */
  public interface EventHandler {
    public void onSectionPageViewed(String sectionId, int sectionPage, String postId);
  }
}
