/*
 * Collects the results of several asynchronous requests into one ordered list and fires a single
 * completion callback once every issued callback has reported. Each createCallback call reserves a
 * slot and raises the pending count, and its callback later fills that slot and lowers the count.
 * checkIfDone fires the completion callback when the count is zero and a callback is set, so it
 * can be set before or after results arrive.
 */
package com.google.apps.dots.android.app.async;

import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.common.collect.Lists;

import java.util.List;

public class MultiRequestResult {
  private final List<Object> results = Lists.newArrayList();
  private int resultsLeft;
  private DotsSimpleCallback<MultiRequestResult> callback;

  private void checkIfDone() {
    if (callback != null && resultsLeft == 0) {
      callback.onResult(this);
    }
  }

  private void setResult(int resultIndex, Object result) {
    synchronized (this) {
      results.set(resultIndex, result);
      resultsLeft--;
      checkIfDone();
    }
  }

  public <T> DotsSimpleCallback<T> createCallback(Class<T> type) {
    final int finalResultIndex;
    synchronized (this) {
      finalResultIndex = results.size();
      results.add(null);
      resultsLeft++;
    }
    return new DotsSimpleCallback<T>() {
      @Override
      public void onResult(T result) {
        setResult(finalResultIndex, result);
      }
    };
  }

  /**
   * If every created callback has already reported, or none were created, the completion callback
   * fires right here.
   */
  public void setCallback(DotsSimpleCallback<MultiRequestResult> callback) {
    synchronized (this) {
      this.callback = callback;
      checkIfDone();
    }
  }
  
  public <T> T getResult(int i, Class<T> type) {
    Object result = results.get(i);
    return type.cast(result);
  }
}
