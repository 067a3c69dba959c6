/*
 * Declares the search-field operations the app uses, with the same names and parameters as the
 * platform SearchView, so a subclass of it can implement them mostly by inheritance. The nested
 * listener types mirror the platform's but are separate types, so implementations must adapt them.
 */
package com.google.android.ublib.widget;

import android.view.View;
import android.widget.CursorAdapter;

/**
 * Encapsulates an interface that matches the SearchView widget in Honeycomb.
 */
public interface SearchViewInterface {
    /**
     * @see android.widget.SearchView#setOnQueryTextListener
     */
    interface OnQueryTextListener {
        /**
         * @see android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit
         */
        boolean onQueryTextSubmit(String query);
        /**
         * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange
         */
        boolean onQueryTextChange(String newText);
    }

    /**
     * @see android.widget.SearchView#setOnSuggestionListener(android.widget.SearchView.OnSuggestionListener)
     */
    interface OnSuggestionListener {
        /**
         * @see android.widget.SearchView.OnSuggestionListener#onSuggestionSelect(int)
         */
        boolean onSuggestionSelect(int position);
        /**
         * @see android.widget.SearchView.OnSuggestionListener#onSuggestionClick(int)
         */
        boolean onSuggestionClick(int position);
    }

    /**
     * @see android.widget.SearchView#setOnCloseListener
     */
    interface OnCloseListener {
        /**
         * @see android.widget.SearchView.OnCloseListener#onClose
         */
        boolean onClose();
    }

    /**
     * Returns the widget as a View so it can be placed in a layout.
     */
    View getView();

    void setIconifiedByDefault(boolean b);

    CharSequence getQuery();

    /**
     * When submit is true, the new text is also submitted as a query, as with the platform method.
     */
    void setQuery(CharSequence query, boolean submit);

    void setQueryHint(CharSequence hint);

    void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener listener);

    void setOnSearchClickListener(View.OnClickListener clickListener);

    void setOnCloseListener(OnCloseListener listener);

    void setSuggestionsAdapter(CursorAdapter adapter);

    void setOnSuggestionListener(OnSuggestionListener listener);

    void setOnQueryTextListener(OnQueryTextListener listener);

    /**
     * True collapses the widget to its icon; false expands the text field.
     */
    void setIconified(boolean iconfied);
}
