/*
 * Counts distinct pages viewed. onViewPage adds to pagesRead only the first time a position is
 * seen since the last resetCurrentPages, and a negative position clears the seen set. The counter
 * and the seen set are reset separately.
 */
package com.google.apps.dots.android.app.util;

import java.util.BitSet;

/**
 * Helper class for tracking number of pages read.
 */
public class ReadingActivityTracker {
  private static final Logd LOGD = Logd.get(ReadingActivityTracker.class);
  
  private BitSet currentPages = new BitSet(20);
  private int pagesRead;
  
  public int getPagesRead() {
    return pagesRead;
  }
  
  public void resetPagesRead() {
    this.pagesRead = 0;
  }
  
  public void resetCurrentPages() {
    currentPages.clear();
  }

  
  public void onViewPage(int viewPosition) {
    if (viewPosition < 0) {
      resetCurrentPages();
    } else {
      if (!currentPages.get(viewPosition)) {
        pagesRead++;
        currentPages.set(viewPosition);
      }
    }
    LOGD.d("onViewPage(%d); pagesRead: %d", viewPosition, pagesRead);
  }
}
