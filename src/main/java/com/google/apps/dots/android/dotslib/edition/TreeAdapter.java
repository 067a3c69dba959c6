package com.google.apps.dots.android.dotslib.edition;

/**
 * {@link android.widget.Adapter}-like interface that exposes items in a hierarchical structure. There are groups and
 * children in each group. Use {@link #registerDataSetObserver(TreeDataSetObserver)} to receive updates that
 * a data set has become invalidated and you need to reload.
 */
public interface TreeAdapter {
  /**
   * Interface allowing clients to respond to data changes that require reloading the entire dataSet.
   */
  public interface TreeDataSetObserver {
    /**
     * Called when there is a change to the number of groups reported by {@link TreeAdapter#getGroupCount()}.
     */
    void onGroupCountChange();
    
    /**
     * Called with the index of one group whose contents changed.
     */
    void onGroupChanged(int groupIndex);
    
    /**
     * Called with the index of one group whose data must be reloaded.
     */
    void onGroupInvalidated(int groupIndex);
  }
  
  int getGroupCount();
  
  String getGroupId(int index);
  
  /**
   * Get child items by index.
   */
  Object getChildItem(int groupIndex, int childIndex);

  String getChildId(int groupIndex, int childIndex);
  
  int getChildCount(int groupIndex);
  
  /**
   * Registered observers receive the callbacks above.
   */
  void registerDataSetObserver(TreeDataSetObserver tdso);
  void unregisterDataSetObserver(TreeDataSetObserver tdso);
}
