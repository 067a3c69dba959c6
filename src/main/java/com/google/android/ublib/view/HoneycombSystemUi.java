/*
 * Adapts the platform's system UI visibility flags on one view to the boolean SystemUi interface.
 * A single inner wrapper is registered on the view only while a listener is set, and it reads the
 * current listener on each callback, so swapping listeners needs no re-registration.
 */
package com.google.android.ublib.view;

import android.view.View;

/**
 * Wraps ICS&apos;s SystemUi API.
 */
public class HoneycombSystemUi implements SystemUi {

    private VisibilityListener mListener;
    private final View mView;
    private class ListenerWrapper implements View.OnSystemUiVisibilityChangeListener {
        public void onSystemUiVisibilityChange(int visibility) {
            if (mListener != null) {
                // Only the exact visible value counts as visible; any other flag combination
                // reports hidden.
                mListener.onSystemUiVisibilityChanged(visibility == View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
    private final View.OnSystemUiVisibilityChangeListener mListenerWrapper = new ListenerWrapper();

    public HoneycombSystemUi(View view) {
        mView = view;
    }

    public void setOnSystemUiVisibilityChangeListener(VisibilityListener listener) {
        mListener = listener;
        mView.setOnSystemUiVisibilityChangeListener(mListener != null ? mListenerWrapper : null);
    }

    public boolean getSystemUiVisibility() {
        return mView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE;
    }

    public void setSystemUiVisible(boolean visible) {
        int flag = visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        mView.setSystemUiVisibility(flag);
    }
}
