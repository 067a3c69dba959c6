/*
 * Lets the user choose which subscribed edition an icon home-screen widget opens. onCreate reads
 * the widget id from the launching intent, sets a canceled result up front, and shows a list fed
 * by an adapter that queries subscriptions joined with editions. Tapping a row stores that row's
 * app id in local preferences under a key built from the widget id. It then asks
 * IconAppWidgetProvider to redraw the widget and returns RESULT_OK with the same id. onDestroy
 * closes the adapter.
 */
package com.google.apps.dots.android.app.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.SubscriptionAdapter;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.common.base.Strings;

/**
 * The configuration screen for the {@link IconAppWidgetProvider IconAppWidgetProvider} AppWidget.
 * This activity is called when an appwidget is created.
 */
public class IconAppWidgetConfigure extends Activity {

  /**
   * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id; it also forms the
   * preference key that IconAppWidgetProvider reads.
   */
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  private SubscriptionAndDesignAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.appicon_configure);

    // Find the widget id from the intent.
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      appWidgetId =
          extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
              AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    // If they gave us an intent without the widget id, just bail.
    final Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Setting RESULT_CANCELED first means that leaving without a choice reports a cancel for this
    // widget id.
    setResult(RESULT_CANCELED, resultValue);
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // finish() does not return from onCreate, so the list below is still set up even for an
      // invalid id.
      finish();
    }

    ListView editionList = (ListView) findViewById(R.id.items);
    adapter = new SubscriptionAndDesignAdapter(this);
    editionList.setAdapter(adapter);
    // Starts loading rows; the close call in onDestroy is what ends the adapter's queries.
    adapter.startAutoQuery();
    editionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocalPreferences prefs = DotsDepend.prefs();
        // The key is "appWidgetAppIds" plus the widget id, for example appWidgetAppIds42 for
        // widget 42; updateAppWidget reads the same key, so the two must change together.
        prefs.setString("appWidgetAppIds" + appWidgetId,
            adapter.getAppId(position));
        // The id must be stored before this call, because updateAppWidget reads it back from
        // preferences and draws nothing if it is empty.
        IconAppWidgetProvider.updateAppWidget(IconAppWidgetConfigure.this, appWidgetId);

        // Make sure we pass back the original appWidgetId
        setResult(RESULT_OK, resultValue);
        finish();
      }
    });
  }

  @Override
  public void onDestroy() {
    // Closing the adapter stops its queries and releases its observers. The null check covers
    // destruction before onCreate assigned it.
    if (adapter != null) {
      adapter.close();
    }
    super.onDestroy();
  }

  /**
   * Subscription list adapter whose rows show each edition's icon, name and description in white,
   * with the subscriber count and subscribe controls hidden.
   */
  private static class SubscriptionAndDesignAdapter extends SubscriptionAdapter {

    public SubscriptionAndDesignAdapter(Context context) {
      super(context, null);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      // A new row is a RelativeLayout holding the inflated row layout; recycled rows are reused
      // and only their content is refreshed below.
      if (view == null) {
        view = new RelativeLayout(appContext);
        LayoutInflater layoutInflater = LayoutInflater.from(appContext);
        layoutInflater.inflate(R.layout.add_more_edition_row, (RelativeLayout) view, true);
        ViewManipulation.of(view)
            .setAbsListViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            .setMinimumHeight().toDimension(R.dimen.add_more_edition_height)
            .setPaddingHorizontal().toDimension(R.dimen.home_outer_margin);
      }

      CacheableAttachmentView thumbnail = (CacheableAttachmentView) view.findViewById(R.id.thumbnail);
      String iconId = getAppIconId(position);
      int iconSize = appContext.getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
      // Rows with an icon id load it at the square icon size and clear the placeholder background.
      // Rows without one clear any attachment left from a recycled row and show a dashed
      // placeholder.
      if (!Strings.isNullOrEmpty(iconId)) {
        Transform iconTransform =
            new Transform.Builder().dimensions(iconSize, iconSize).build();
        thumbnail.setAttachmentIdPx(iconId, iconTransform);
        thumbnail.setBackgroundDrawable(null);
      } else {
        thumbnail.setAttachmentIdPx(null, null);
        thumbnail.setBackgroundResource(R.drawable.dashed_icon_background);
      }

      TextView title = (TextView) view.findViewById(R.id.title);
      TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
      title.setText(getAppName(position));
      subtitle.setText(getDescription(position));
      title.setTextColor(Color.WHITE);
      subtitle.setTextColor(Color.WHITE);
      view.findViewById(R.id.subscribers).setVisibility(View.GONE);
      view.findViewById(R.id.subscribe).setVisibility(View.GONE);
      return view;
    }

    /**
     * These getters read columns of the createQuery result by name, so the names must match its
     * SELECT list.
     */
    public String getAppIconId(int position) {
      return getContentValues(position).getAsString("appIconId");
    }

    public String getAppName(int position) {
      return getContentValues(position).getAsString("appName");
    }

    public String getDescription(int position) {
      return getContentValues(position).getAsString("appDescription");
    }

    @Override
    protected ContentQuery createQuery() {
      // Lists subscriptions whose syncState is not 2, in their saved position order, each joined
      // with its edition's name, id, icon and description.
      return new ContentQuery(
          "SELECT "
              + "subscriptions.appFamilyId, subscriptions.position, "
              + "editions.appName, editions.appId, editions.appIconId, "
              + "editions.appDescription "
              + "FROM subscriptions "
              + "INNER JOIN editions "
              + "ON subscriptions.appFamilyId = editions.appFamilyId "
              + "WHERE (subscriptions.syncState != 2) "
              + "ORDER BY subscriptions.position ASC", null, DotsContentUris.subscriptions());
    }
  }
}
