/*
 * Gives the widget's list a new PostListRemoteViewsFactory for each bind, built on the application
 * context; the intent is passed along, but the factory's constructor ignores it.
 */
package com.google.apps.dots.android.app.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

/**
 * Service for handling population of the {@link PostListRemoteViewsFactory}.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PostListAppWidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new PostListRemoteViewsFactory(getApplicationContext(), intent);
  }
}
