package com.google.apps.dots.android.app.content;

import android.database.DataSetObserver;

import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

/**
 * A data set observer wrapper that holds a weak reference to the data set observer being wrapped.
 * This allows containers of data set observers (e.g. adapters) to hold references to data set
 * observers without causing memory leaks.
 */
public class WeakDataSetObserver extends DataSetObserver {

  private final WeakReference<DataSetObserver> ref;

  public WeakDataSetObserver(DataSetObserver wrappedObserver) {
    ref = new WeakReference<DataSetObserver>(wrappedObserver);
  }

  @Override
  public void onChanged() {
    // Once the wrapped observer has been collected, notifications are silently dropped.
    DataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onChanged();
    }
  }

  @Override
  public void onInvalidated() {
    DataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onInvalidated();
    }
  }

  @Override
  public boolean equals(Object o) {
    // Get our data set observer
    DataSetObserver observer = ref.get();

    // Unwrap if we're comparing with another weak data set observer. This ensures we properly
    // compare the inner data set observers.
    o = o instanceof WeakDataSetObserver ? ((WeakDataSetObserver) o).ref.get() : o;
    // A wrapper matches its own observer, whether that observer is given raw or wrapped, so
    // unregistering works with either form.
    return Objects.equal(observer, o);
  }

  @Override
  public int hashCode() {
    // Get our data set observer
    DataSetObserver observer = ref.get();
    // Hashes as the wrapped observer so that it stays consistent with equals while the referent is
    // alive.
    return observer == null ? super.hashCode() : observer.hashCode();
  }
}
