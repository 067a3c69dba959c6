/*
 * Holds one shared index object, updated through setIndex, and returns it as this view's context
 * menu info. A context menu handler can then read the index this view was last given.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.RelativeLayout;

public class AppGridIcon extends RelativeLayout {
  /**
   * One instance is reused for the view's lifetime, so a previously returned info object reflects
   * any later setIndex call.
   */
  IndexContextMenuInfo info = new IndexContextMenuInfo();

  public AppGridIcon(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AppGridIcon(Context context) {
    this(context, null);
  }

  public AppGridIcon(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  public ContextMenu.ContextMenuInfo getContextMenuInfo() {
    return info;
  }

  public void setIndex(int index){
    info.index = index;
  }

  public class IndexContextMenuInfo implements ContextMenu.ContextMenuInfo {
    public int index;
  }
}
