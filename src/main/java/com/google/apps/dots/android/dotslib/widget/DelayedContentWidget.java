package com.google.apps.dots.android.dotslib.widget;

/**
 * Interface that represents a ContentWidget that can have non-essential elements (such as views off
 * the screen or far down the feed) defer by loading any <code>ContentWidgetFactories</code>,
 * setting the content, or showing animations.
 */
public interface DelayedContentWidget {
  /**
   * Keeps track of if the delayed portion of the ContentView has been loaded.
   */
  public enum DelayedLoadState {
    /**
     * Not loaded yet.
     */
    NOT_LOADED,
    /**
     * Loading of the delayed portion has started and not yet finished.
     */
    LOADING,
    /**
     * The delayed portion has finished loading.
     */
    LOADED
  }

  /**
   * Load the delayed portion of the ContentView
   *
   * @param callback the callback that is run on completion
   */
  public void loadDelayedContents(Runnable callback);

  /**
   * @return the current state of the delayed load
   */
  public DelayedLoadState getDelayedLoadingState();
}
