package com.google.apps.dots.android.dotslib.async;

/**
 * Base abstraction for an AsyncTask-like class that uses a ThreadPoolExecutor, does not deal
 * with publishing progress, but returns a result.
 */
public abstract class ResultAsyncTask<Result> extends DotsAsyncTask<Void, Void, Result> {

  public ResultAsyncTask(Queue queue) {
    super(queue);
  }

  /**
   * Params are always ignored; this adapts the varargs form to the no-argument one.
   */
  @Override
  protected Result doInBackground(Void... params) {
    return doInBackground();
  }

  protected abstract Result doInBackground();
}
