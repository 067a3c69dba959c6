package com.google.android.ublib.widget;

import android.view.View;

/**
 * Abstraction for creating views for tab content.
 */
public abstract class TabFactory {
    /**
     * Set once at construction and never changed.
     */
    private final int mTitleResourceId;

    /**
     * The id is stored as given; nothing here checks that it names a resource.
     */
    public TabFactory(int titleResourceId) {
        mTitleResourceId = titleResourceId;
    }

    /**
     * Creates a view that will be used as the content for the tab.
     * @param parent The parent view.
     * @return The view.
     */
    public abstract View createView(View parent);

    /**
     * Returns the resource ID to be used for the tab title.
     * @return The resource ID.
     */
    public int getTitleResourceId() {
        return mTitleResourceId;
    }
}
