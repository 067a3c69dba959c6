/*
 * Draws icon widgets that each open one edition. onUpdate redraws every given widget through
 * updateAppWidget, which IconAppWidgetConfigure also calls after a choice. updateAppWidget looks
 * up the app id saved for the widget and fetches that app's design from the cache. It then sets
 * the title, the icon and a tap intent that opens EditionActivity on the table of contents.
 */
package com.google.apps.dots.android.app.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Provides an appwidget for a single edition.
 */
public class IconAppWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      updateAppWidget(context, appWidgetId);
    }
  }

  static void updateAppWidget(Context context, int appWidgetId) {
    LocalPreferences prefs = DotsDepend.prefs();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    String appId = prefs.getString("appWidgetAppIds" + appWidgetId);
    if (Strings.isNullOrEmpty(appId)) {
      // Nothing is saved in shared prefs for this widget.
      return;
    }

    DotsShared.ApplicationDesign currentDesign = DotsDepend.appDesignCache().get(appId);
    // With no saved id or no cached design, the widget is left unchanged until a later update
    // finds one.
    if (currentDesign == null) {
      return;
    }
    DotsShared.Application application = currentDesign.getApplication();

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appicon);
    views.setTextViewText(R.id.title, application.getName());
    views.setImageViewBitmap(R.id.thumbnail,
        AttachmentUtil.getIcon(application.getAppId(), application.getIconAttachmentId()));

    // Create an intent to edition activity.
    Intent intent = new Intent(context, EditionActivity.class);
    intent.putExtra("appId", appId);
    intent.putExtra("entryType", EntryAdapter.EntryType.TOC.toString());
    intent.putExtra("syncIfStale", true);
    // Putting the intent's own URI into its data makes intents for different app ids distinct.
    // Without it, request code 0 and FLAG_UPDATE_CURRENT would make one widget's PendingIntent
    // overwrite another's extras.
    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

    views.setOnClickPendingIntent(R.id.frame, PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT));

    appWidgetManager.updateAppWidget(appWidgetId, views);
  }
}
