package com.google.apps.dots.android.app.preference;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.Disposable;

/**
 * Preferences can be wired up to listen for values and update on change. These can be initialized
 * via a call to {@code initialize()}, and updated via a call to {@code update()}, though {@code
 * initialize()} should suffice in most cases since it will register a listener to call {@code
 * update()} as needed.
 */
public abstract class PreferenceInitializer {

  /**
   * Resolved during field initialization, before subclass constructors call initialize(), so prefs
   * is already available there.
   */
  protected final LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
  protected final String prefKey;
  protected Disposable prefListenerHandler;

  public PreferenceInitializer(String prefKey) {
    this.prefKey = prefKey;
  }

  /**
   * {@code update} should be overridden to update the desired preference.
   */
  protected abstract void update();

  /**
   * {@code initialize} may be overridden to set up the preference.
   */
  protected void initialize() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        update();
      }
    };
    // The handle is kept so the listener can be disposed later.
    prefListenerHandler = prefs.registerListener(runnable, prefKey);
    // Runs once now, so the preference shows its current value without waiting for a change.
    update();
  }
}
