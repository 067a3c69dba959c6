/*
 * Sets up Android's recent-search suggestions using an authority read from app resources. The
 * authority is kept in a static field so other code can fetch it through authority(). Calling
 * authority() before onCreate has run throws NullPointerException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.SearchRecentSuggestionsProvider;

import com.google.apps.dots.android.dotslib.R;
import com.google.common.base.Preconditions;

/**
 * Provides search suggestions from recently executed searches.
 */
public abstract class SuggestionProvider extends SearchRecentSuggestionsProvider {
  public final static int MODE = DATABASE_MODE_QUERIES;
  private static String authority;

  @Override public boolean onCreate() {
    authority = getContext().getString(R.string.search_suggestion_content_authority);
    // This must come before super.onCreate, which expects the authority and mode to be set
    // already.
    setupSuggestions(authority, MODE);
    return super.onCreate();
  }

  public static String authority() {
    Preconditions.checkNotNull(authority);
    return authority;
  }
}
