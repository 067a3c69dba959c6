/*
 * Platform SearchView subclass that satisfies SearchViewInterface. Most interface methods match
 * SearchView's own signatures and are inherited unchanged. The three listener setters take the
 * library's listener types, so each wraps its argument in a private adapter that forwards every
 * callback and returns the delegate's result to the platform view.
 */
package com.google.android.ublib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SearchView;

/**
 * @see SearchViewInterface
 */
public class SearchViewHoneycomb extends SearchView implements SearchViewInterface {
    public SearchViewHoneycomb(Context context) {
        super(context);
    }

    public SearchViewHoneycomb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView() {
        // The widget is itself the view, so it can be added to layouts directly.
        return this;
    }

    @Override
    public void setOnCloseListener(SearchViewInterface.OnCloseListener listener) {
        // A new wrapper is created on every call and replaces any listener set before.
        super.setOnCloseListener(new OnCloseListenerWrapper(listener));
    }

    @Override
    public void setOnSuggestionListener(SearchViewInterface.OnSuggestionListener listener) {
        super.setOnSuggestionListener(new OnSuggestionListenerWrapper(listener));
    }

    @Override
    public void setOnQueryTextListener(SearchViewInterface.OnQueryTextListener listener) {
        super.setOnQueryTextListener(new OnQueryTextListenerWrapper(listener));
    }

    /**
     * Wraps a SearchViewInterface.OnQueryTextListener so it can be passed to the superclass's
     * setOnQueryTextListener.
     */
    private static class OnQueryTextListenerWrapper implements SearchView.OnQueryTextListener {
        /**
         * Receives every text callback; its boolean return tells the platform view whether the
         * event was handled.
         */
        final SearchViewInterface.OnQueryTextListener mDelegate;

        OnQueryTextListenerWrapper(SearchViewInterface.OnQueryTextListener listener) {
            mDelegate = listener;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return mDelegate.onQueryTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return mDelegate.onQueryTextSubmit(query);
        }
    }

    /**
     * Wraps a SearchViewInterface.OnSuggestionListener so it can be passed to the
     * superclass's setOnSuggestionListener.
     */
    private static class OnSuggestionListenerWrapper implements SearchView.OnSuggestionListener {
        /**
         * Receives select and click events with the suggestion's position passed through
         * unchanged.
         */
        final SearchViewInterface.OnSuggestionListener mDelegate;

        OnSuggestionListenerWrapper(SearchViewInterface.OnSuggestionListener listener) {
            mDelegate = listener;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            return mDelegate.onSuggestionClick(position);
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            return mDelegate.onSuggestionSelect(position);
        }
    }

    /**
     * Wraps a SearchViewInterface.OnCloseListener so it can be passed to the
     * superclass's setOnCloseListener.
     */
    private static class OnCloseListenerWrapper implements SearchView.OnCloseListener {
        /**
         * Receives close events; the delegate's return value is handed straight back to the
         * platform view.
         */
        final SearchViewInterface.OnCloseListener mDelegate;

        OnCloseListenerWrapper(SearchViewInterface.OnCloseListener listener) {
            mDelegate = listener;
        }

        @Override
        public boolean onClose() {
            return mDelegate.onClose();
        }
    }
}
