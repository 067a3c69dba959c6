/*
 * Forwards tree data-set callbacks to an observer held only through a weak reference, so the
 * wrapper does not keep it alive. Once the observer is collected, each callback just logs a
 * warning. Equality and hash follow the wrapped observer, so a wrapper matches another wrapper
 * holding the same observer, or that observer itself.
 */
package com.google.apps.dots.android.dotslib.edition;

import com.google.apps.dots.android.dotslib.edition.TreeAdapter.TreeDataSetObserver;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

public class WeakTreeDataSetObserver implements TreeDataSetObserver {
  private static final Logd LOGD = Logd.get(WeakTreeDataSetObserver.class);

  private final WeakReference<TreeDataSetObserver> ref;

  public WeakTreeDataSetObserver(TreeDataSetObserver wrappedObserver) {
    this.ref = new WeakReference<TreeDataSetObserver>(wrappedObserver);
  }

  @Override
  public void onGroupCountChange() {
    TreeDataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onGroupCountChange();
    } else {
      LOGD.w("onGroupCountChange reference gone");
    }
  }

  @Override
  public void onGroupChanged(int groupIndex) {
    TreeDataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onGroupChanged(groupIndex);
    } else {
      LOGD.w("onGroupChanged reference gone");
    }
  }

  @Override
  public void onGroupInvalidated(int groupIndex) {
    TreeDataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onGroupInvalidated(groupIndex);
    } else {
      LOGD.w("onGroupInvalidated reference gone");
    }
  }

  @Override
  public boolean equals(Object obj) {
    TreeDataSetObserver observer = ref.get();
    // Another wrapper is unwrapped before comparing, so two wrappers whose observers are both
    // collected compare equal, since both references yield null.
    return Objects.equal(observer, obj instanceof WeakTreeDataSetObserver ? ((WeakTreeDataSetObserver) obj).ref.get()
        : obj);
  }

  @Override
  public int hashCode() {
    TreeDataSetObserver observer = ref.get();
    // After collection the identity hash is used, so the hash can change during the wrapper's
    // lifetime.
    return observer == null ? super.hashCode() : observer.hashCode();
  }

}
