package com.google.apps.dots.android.dotslib.util;

import java.util.BitSet;

/**
 * Class that is used to track the reading activity of the user for the reading flow. It tracks the
 * number of pages that the user has read.
 */
public class ReadingActivityTracker {

  private static final Logd LOGD = Logd.get(ReadingActivityTracker.class);

  private int pagesRead;
  /**
   * Holds each page index already counted; BitSet grows past 20 as needed, and it stays separate
   * from pagesRead so each can be reset on its own.
   */
  private BitSet currentPages = new BitSet(20);

  public ReadingActivityTracker() {
  }

  public int getPagesRead() {
    return pagesRead;
  }

  public void resetPagesRead() {
    pagesRead = 0;
  }

  public void resetCurrentPages() {
    currentPages.clear();
  }

  /**
   * Each non-negative index adds to pagesRead only once until the set is cleared; a negative index
   * clears the set but keeps pagesRead.
   */
  public void onViewPage(int index) {
    if (index < 0) {
      // A negative index resets the set of pages seen so far.
      resetCurrentPages();
    } else {
      if (!currentPages.get(index)) {
        pagesRead++;
        currentPages.set(index);
      }
    }
    LOGD.d("onViewPage(%d); pagesRead: %d", index, pagesRead);
  }
}
