package com.google.android.ublib.view;

import android.view.View;

/**
 * Compatibility layer for ICS&apos;s SystemUi API.
 */
public class FroyoSystemUi implements SystemUi {

    private VisibilityListener mListener;
    private final View mView;
    /**
     * Starts visible. This class only tracks the state; it never changes the real system UI.
     */
    private boolean mVisible = true;

    public FroyoSystemUi(View view) {
        mView = view; // Hold on to this to be able to post callbacks
    }

    public void setOnSystemUiVisibilityChangeListener(VisibilityListener listener) {
        mListener = listener;
    }

    public boolean getSystemUiVisibility() {
        return mVisible;
    }

    public void setSystemUiVisible(final boolean visible) {
        // True only when the requested state differs, so repeated calls with the same value notify
        // nothing.
        boolean originallyVisible = visible != mVisible;
        if (originallyVisible) {
            mVisible = visible;
            // Notify the listener asynchronously.
            mView.post(new Runnable() {
                // mListener is read when the callback runs, so a listener set after the call but
                // before the post runs still gets the event.
                public void run() {
                    if (mListener != null) {
                        mListener.onSystemUiVisibilityChanged(visible);
                    }
                }
            });
        }
    }
}
