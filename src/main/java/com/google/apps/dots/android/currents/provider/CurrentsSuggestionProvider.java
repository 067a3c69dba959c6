package com.google.apps.dots.android.currents.provider;

import com.google.apps.dots.android.dotslib.provider.SuggestionProvider;

/**
 * The app's search suggestion provider.
 */
public class CurrentsSuggestionProvider extends SuggestionProvider {
}
