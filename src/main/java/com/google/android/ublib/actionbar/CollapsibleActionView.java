package com.google.android.ublib.actionbar;

/** When a View has been used as a MenuItem expanded view, it needs
 * special handling to deal with getting it to the app in the right
 * expanded/collapsed state. This interface provides a way for such
 * a view to be notified when its expanded/collapsed state has changed.
 */
public interface CollapsibleActionView {
    /**
     * Called when this view is expanded as an action view.
     */
    void onActionViewExpanded();

    /**
     * Called when this view is collapsed as an action view.
     */
    void onActionViewCollapsed();
}
