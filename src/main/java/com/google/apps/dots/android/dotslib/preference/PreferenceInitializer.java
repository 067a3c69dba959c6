package com.google.apps.dots.android.dotslib.preference;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Disposable;

/**
 * Utility class for keeping a preference updated and writing changes back to the preferences DB.
 */
public abstract class PreferenceInitializer {

  protected final String prefKey;

  protected Disposable prefListenerHandler;

  public PreferenceInitializer(String prefKey) {
    this.prefKey = prefKey;
  }

  protected void initialize() {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        update();
      }
    };

    // Every change to prefKey re-runs update(). The returned handle is kept so the registration
    // can be disposed.
    prefListenerHandler = DotsDepend.prefs().registerListener(runnable, prefKey);
    // Loads the current value immediately rather than waiting for the first change.
    update();
  }

  protected abstract void update();
}
