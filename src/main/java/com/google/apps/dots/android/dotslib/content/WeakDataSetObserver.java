/*
 * Forwards change and invalidation calls to an observer held by weak reference, so registering the
 * wrapper does not keep that observer alive; once it is collected, calls are dropped. Equality and
 * hash delegate to the wrapped observer, so a wrapper compares equal to its observer or to another
 * wrapper of it.
 */
package com.google.apps.dots.android.dotslib.content;

import android.database.DataSetObserver;

import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

/**
 * Wraps a contained {@link DataSetObserver} by weak reference.
 */
public class WeakDataSetObserver extends DataSetObserver {

  private final WeakReference<DataSetObserver> ref;

  public WeakDataSetObserver(DataSetObserver wrappedObserver) {
    ref = new WeakReference<>(wrappedObserver);
  }

  @Override
  public void onChanged() {
    DataSetObserver o = ref.get();
    if (o != null) {
      o.onChanged();
    }
  }

  @Override
  public void onInvalidated() {
    DataSetObserver o = ref.get();
    if (o != null) {
      o.onInvalidated();
    }
  }

  @Override
  public boolean equals(Object other) {
    DataSetObserver o = ref.get();
    // Two wrappers whose referents have both been cleared compare equal, since both sides are
    // null.
    return Objects.equal(o, other instanceof WeakDataSetObserver ?
        ((WeakDataSetObserver) other).ref.get() : other);
  }

  @Override
  public int hashCode() {
    DataSetObserver o = ref.get();
    // After the referent is cleared, the identity hash is used instead.
    return o == null ? super.hashCode() : o.hashCode();
  }
}
