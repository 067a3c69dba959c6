package com.google.android.ublib.view;

import android.view.View;

/**
 * Unlike the platform's View.OnLayoutChangeListener, the callback here receives only the new
 * bounds, not the old ones.
 */
public class ViewCompat {
    /**
     * Interface definition for a callback to be invoked when the layout changes
     */
    public interface OnLayoutChangeListener {

        /**
         * Called when the layout bounds of a View changes due to layout processing.
         *
         * @param view   The View which has changed layout bounds.
         * @param left   The new value of the view's left property.
         * @param top    The new value of the view's top property.
         * @param right  The new value of the view's right property.
         * @param bottom The new value of the view's bottom property.
         */
        void onLayoutChange(View view, int left, int top, int right, int bottom);
    }
}
