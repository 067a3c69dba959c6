/*
 * Base fragment that logs each lifecycle callback at info level and owns an AsyncHelper for
 * subclasses, destroyed when the fragment is destroyed.
 */
package com.google.apps.dots.android.dotslib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * An Application Fragment.
 */
public class DotsFragment extends Fragment {
  private static final Logd LOGD = Logd.get(DotsFragment.class);

  /**
   * Public so subclasses can post work through it; its destroy runs only in onDestroy.
   */
  public final AsyncHelper asyncHelper = new AsyncHelper();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // getClass() returns the runtime subclass, so one logger tag still names the concrete
    // fragment.
    LOGD.i("onCreate: %s", getClass().getSimpleName());
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    LOGD.i("onStart: %s", getClass().getSimpleName());
    super.onStart();
  }

  @Override
  public void onResume() {
    LOGD.i("onResume: %s", getClass().getSimpleName());
    super.onResume();
  }

  @Override
  public void onPause() {
    LOGD.i("onPause: %s", getClass().getSimpleName());
    super.onPause();
  }

  @Override
  public void onStop() {
    LOGD.i("onStop: %s", getClass().getSimpleName());
    super.onStop();
  }

  @Override
  public void onDestroy() {
    LOGD.i("onDestroy()");
    super.onDestroy();
    // Runs after super.onDestroy(), so the helper is still live during the superclass teardown.
    asyncHelper.destroy();
  }
}
