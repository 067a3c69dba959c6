/*
 * Records recent search queries and serves them as search suggestions under a fixed authority.
 */
package com.google.apps.dots.android.app.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Provides results for a recent-query-based search suggestion dropdown.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
  public final static String AUTHORITY =
      "com.google.apps.dots.android.app.provider.SuggestionProvider";
  public final static int MODE = DATABASE_MODE_QUERIES;

  public SuggestionProvider() {
    // Configured in the constructor, before any request arrives.
    setupSuggestions(AUTHORITY, MODE);
  }
}
