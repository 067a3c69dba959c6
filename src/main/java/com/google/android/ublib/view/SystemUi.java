package com.google.android.ublib.view;

/**
 * Compatibility layer for HoneyComb & Gingerbread&apos;s SystemUi API.
 */
public interface SystemUi {

    /**
     * @see android.view.View#setOnSystemUiVisibilityChangeListener(OnSystemUiVisibilityChangeListener)
     */
    void setOnSystemUiVisibilityChangeListener(VisibilityListener listener);

    /**
     * @see android.view.View#getSystemUiVisibility()
     */
    boolean getSystemUiVisibility();

    /**
     * @see android.view.View#setSystemUiVisibility(int)
     */
    void setSystemUiVisible(boolean visible);

    /**
     * @see android.view.View.OnSystemUiVisibilityChangeListener
     */
    public interface VisibilityListener {
        /**
         * isVisible is true only when the view reports no system UI flags, or, before API 11,
         * after setSystemUiVisible(true).
         */
        void onSystemUiVisibilityChanged(boolean isVisible);
    }
}
