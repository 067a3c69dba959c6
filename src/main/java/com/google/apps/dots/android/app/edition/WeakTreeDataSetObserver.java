/*
 * Forwards tree data-set events to an observer that is held only weakly, so registering it does
 * not keep that observer alive. Each callback is passed on only while the referent still exists,
 * and is dropped silently once it has been collected. equality and hashing follow the wrapped
 * observer, so a wrapper can be found using either the raw observer or another wrapper around it.
 */
package com.google.apps.dots.android.app.edition;

import com.google.apps.dots.android.app.edition.TreeAdapter.TreeDataSetObserver;
import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

public class WeakTreeDataSetObserver implements TreeDataSetObserver {
  private final WeakReference<TreeDataSetObserver> ref;

  public WeakTreeDataSetObserver(TreeDataSetObserver obs) {
    ref = new WeakReference<TreeAdapter.TreeDataSetObserver>(obs);
  }

  @Override
  public void onGroupCountChange() {
    // The referent is read into a local once, so a collection between the check and the call
    // cannot cause a null dereference.
    TreeDataSetObserver obs = ref.get();
    if (obs != null) {
      obs.onGroupCountChange();
    }
  }

  @Override
  public void onGroupChanged(int groupIndex) {
    TreeDataSetObserver obs = ref.get();
    if (obs != null) {
      obs.onGroupChanged(groupIndex);
    }
  }

  @Override
  public void onGroupInvalidated(int groupIndex) {
    TreeDataSetObserver obs = ref.get();
    if (obs != null) {
      obs.onGroupInvalidated(groupIndex);
    }
  }

  @Override
  public boolean equals(Object o) {
    TreeDataSetObserver obs = ref.get();
    // Unwraps another wrapper before comparing, so two wrappers around the same observer are
    // equal, and so are a wrapper and its raw observer.
    return Objects.equal(obs, o instanceof WeakTreeDataSetObserver ? ((WeakTreeDataSetObserver) o).ref.get() : o);
  }

  @Override
  public int hashCode() {
    TreeDataSetObserver obs = ref.get();
    // Uses the observer's hash while it is alive, so the hash matches equals. After collection it
    // falls back to the identity hash.
    return obs == null ? super.hashCode() : obs.hashCode();
  }
}
