/*
 * Drives the post-list home screen widget. It builds each widget's RemoteViews, binds the stacked
 * list to PostListAppWidgetService, and wires the refresh button and the empty view to broadcasts
 * that come back to this same receiver. A REFRESH broadcast shows the active refresh icon and
 * starts a full sync; when the sync reports back, it restores the button and tells the list to
 * reload. An EMPTY broadcast, sent by the list factory when it finds no posts, changes the empty
 * view's text and makes it a refresh button. onReceive and updateAppWidget do nothing below
 * Honeycomb, and onUpdate is only reached through onReceive's call to super.
 */
package com.google.apps.dots.android.app.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * The widget responsible for displaying post listings.
 */
@TargetApi(14)
public class PostListAppWidgetProvider extends AppWidgetProvider {
  private static final Logd LOGD = Logd.get(PostListAppWidgetProvider.class);

  @Override
  public void onUpdate(final Context context, final AppWidgetManager manager,
                       final int[] appWidgetIds) {
    // The loop is wrapped in a Runnable, but the Runnable runs at once on the calling thread, so
    // each widget is rebuilt and its list told to reload before onUpdate returns.
    Runnable updateWidgetsRunnable = new Runnable() {
      @Override
      public void run() {
        for (int appWidgetId : appWidgetIds) {
          updateAppWidget(context, appWidgetId);
          // Notifying stack_items makes the list's factory run onDataSetChanged and query the
          // posts again.
          manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_items);
        }
      }
    };
    updateWidgetsRunnable.run();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      // A missing widget id reads as 0. Button intents from getButtonPendingIntent always carry
      // this extra.
      final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
      // This layout holds only the views changed below. partiallyUpdateAppWidget merges these
      // changes into the widget's current views rather than replacing them.
      final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.postlist);

      if (PostListAppWidgetProvider.UI_ACTION_REFRESH.equals(intent.getAction())) {
        // Show the active refresh icon while the sync runs.
        views.setViewVisibility(R.id.appwidget_refresh_inactive, View.INVISIBLE);
        views.setViewVisibility(R.id.appwidget_refresh_active, View.VISIBLE);
        manager.partiallyUpdateAppWidget(appWidgetId, views);

        final Context resultContext = context;
        final int resultAppWidgetId = appWidgetId;
        // A null Handler means the result is delivered on whatever thread sends it. The receiver
        // runs only after the sync reports back: it puts the idle refresh icon back and reloads
        // the list.
        ResultReceiver receiver = new ResultReceiver(null) {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            resetRefreshButton(resultContext, resultAppWidgetId);
            notifyWidgetDataChanged(resultContext, resultAppWidgetId);
          }
        };
        // The refresh icon stays in its active state until this receiver gets a result.
        DotsDepend.syncUtil().requestFullSync(true, receiver);
      } else if (PostListAppWidgetProvider.UI_ACTION_EMPTY.equals(intent.getAction())) {
        // Only a signed-in user gets the no-results text and a tap-to-refresh empty view. When
        // signed out, the sign-in prompt set by updateAppWidget is left in place.
        if (DotsDepend.prefs().getAccount() != null) {
          views.setTextViewText(R.id.widget_empty_text, 
              context.getResources().getString(R.string.search_empty));
          views.setViewVisibility(R.id.icon, View.GONE);
          views.setOnClickPendingIntent(R.id.empty_view, getButtonPendingIntent(context, appWidgetId, 
              UI_ACTION_REFRESH));
          manager.partiallyUpdateAppWidget(appWidgetId, views);
        }
      } else {
        // Other actions, such as the standard update and delete broadcasts, go to
        // AppWidgetProvider, which dispatches them to onUpdate or onDeleted.
        super.onReceive(context, intent);
      }
    }    
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);    
  }
  
  /**
   * Public so the list factory can ask for a reload after a sync ends. The factory's
   * onDataSetChanged then runs the query again.
   */
  public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_items);
  }
  
  /**
   * Undoes the visibility swap made when a refresh starts, using a partial update so the rest of
   * the widget is untouched.
   */
  private static void resetRefreshButton(Context context, int appWidgetId) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.postlist);
    views.setViewVisibility(R.id.appwidget_refresh_inactive, View.VISIBLE);
    views.setViewVisibility(R.id.appwidget_refresh_active, View.INVISIBLE);
    manager.partiallyUpdateAppWidget(appWidgetId, views);
  }

  /**
   * Builds the full layout from scratch and replaces the widget's views, unlike the partial
   * updates used elsewhere. Called for every id in onUpdate.
   */
  public static void updateAppWidget(Context context, int appWidgetId) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.postlist);
      remoteViews.setEmptyView(R.id.stack_items, R.id.empty_view);
      

      // Specifies the service which should be connected to the widget (PostListAppWidgetService).
      Intent intent = new Intent(context, PostListAppWidgetService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // Appending the widget id to the intent's own URI form makes each widget's intent differ
      // under Intent.filterEquals, which ignores extras. Each widget therefore gets its own list
      // binding.
      intent.setData(Uri.parse(intent.toUri(Intent.FILL_IN_ACTION) + appWidgetId));
      remoteViews.setRemoteAdapter(appWidgetId, R.id.stack_items, intent);        
      
      // Sets a pending intent template that will be targeted
      // when the user touches on one of the items on the list.
      intent = new Intent();
      // The template intent names no component. Each item's fill-in intent from the factory
      // supplies the activity class and the post extras when the item is tapped.
      intent.setData(Uri.parse(intent.toUri(Intent.FILL_IN_ACTION) + appWidgetId));
      PendingIntent pendingIntent = PendingIntent.getActivity(
          context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_COMPONENT | Intent.FILL_IN_DATA);
      remoteViews.setPendingIntentTemplate(R.id.stack_items, pendingIntent);

      // Assigns pending intents for click events to other buttons
      remoteViews.setOnClickPendingIntent(R.id.appwidget_refresh_inactive,
          getButtonPendingIntent(context, appWidgetId, PostListAppWidgetProvider.UI_ACTION_REFRESH));
      
      // The empty view depends on sign-in. When signed in, it shows loading text and a tap
      // refreshes. When signed out, it shows the not-signed-in text and the icon, and a tap opens
      // sign-in.
      if (DotsDepend.prefs().getAccount() != null) {
        remoteViews.setTextViewText(R.id.widget_empty_text, 
            context.getResources().getString(R.string.widget_loading));
        remoteViews.setViewVisibility(R.id.icon, View.GONE);
        remoteViews.setOnClickPendingIntent(R.id.empty_view, getButtonPendingIntent(context,
            appWidgetId, PostListAppWidgetProvider.UI_ACTION_REFRESH));
      } else {
        remoteViews.setTextViewText(R.id.widget_empty_text,
            context.getResources().getString(R.string.widget_not_signed_in));
        remoteViews.setViewVisibility(R.id.icon, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.empty_view,
            getSignInPendingIntent(context, appWidgetId));
      }

      manager.updateAppWidget(appWidgetId, remoteViews);
    }
  }

  /**
   * Used only by this class's own button PendingIntents and handled in onReceive.
   */
  private static final String UI_ACTION_REFRESH = 
      "com.google.apps.dots.android.app.appwidget.REFRESH";
  
  /**
   * Must equal the EMPTY action string in PostListRemoteViewsFactory, which broadcasts it to this
   * provider.
   */
  private static final String UI_ACTION_EMPTY =
      "com.google.apps.dots.android.app.appwidget.EMPTY";

  private static PendingIntent getButtonPendingIntent(Context context, int appWidgetId, 
      String action) {
    Intent intent = new Intent(context, PostListAppWidgetProvider.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    intent.setAction(action);
    // The per-widget data, together with the widget id used as the request code, keeps each
    // widget's refresh PendingIntent separate. FLAG_UPDATE_CURRENT replaces the extras of an
    // existing one.
    intent.setData(Uri.parse(AppWidgetManager.EXTRA_APPWIDGET_ID + appWidgetId));
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 
        PendingIntent.FLAG_UPDATE_CURRENT);
    return pendingIntent;
  }

  private static PendingIntent getSignInPendingIntent(Context context, int appWidgetId) {
    Intent intent = getStartActivityIntent(context, CurrentsStartActivity.class, appWidgetId);
    intent.putExtra("launchCurrents", false);
    // Every widget passes request code 0 and an intent with no data, so all widgets map to one
    // PendingIntent. Each call overwrites its widget id extra.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */,
        intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return pendingIntent;
  }

  private static Intent getStartActivityIntent(Context context, Class<?> cls, int appWidgetId) {
    Intent intent = new Intent();
    Context useContext = context;
    try {
      useContext = context.createPackageContext(context.getApplicationContext().getPackageName(),
          Context.CONTEXT_IGNORE_SECURITY);
    } catch (PackageManager.NameNotFoundException e) {
      // If the package context cannot be created, the error is logged and the caller's context is
      // used for the component instead.
      LOGD.e("Unable to create context to start activity.");
    }
    intent.setClass(useContext, cls);
    // NEW_TASK is required to start an activity from a non-activity context such as a widget
    // click.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    return intent;
  }
}
