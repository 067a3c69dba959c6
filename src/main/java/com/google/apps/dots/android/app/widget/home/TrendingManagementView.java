/*
 * Lists every trending category with Add and Remove buttons, backed by the trending subscriptions
 * content provider. The constructor inflates the layout, shows a loading adapter and starts a
 * background task. That task reads stored subscriptions, adds any missing categories as
 * unsubscribed, and then installs the real row adapter. A button click changes the row's model,
 * which writes the new state back through an asynchronous insert and sets saveWhenDone. When the
 * view is detached, save() asks for a full sync only if some button was clicked.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.SimpleAsyncTask;
import com.google.apps.dots.android.app.constants.TrendingCategory;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.widget.LoadingListAdapter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Manages what top level trending stories feeds are being subscribed to
 */
public class TrendingManagementView extends LinearLayout {
  /**
   * Set to true by either button's click handler and never reset here; save() reads it to decide
   * whether to sync.
   */
  private boolean saveWhenDone;
  private final SyncUtil syncUtil = DotsDepend.getInstance(SyncUtil.class);
  private final LayoutInflater layoutInflater;
  private ListView trendingList;

  public TrendingManagementView(Context context) {
    this(context, null /* attrs */);
  }

  public TrendingManagementView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.trending_management, this, true);

    trendingList = (ListView) findViewById(R.id.trending_category_list);
    // Placeholder until updateSubscriptionsAsync swaps in a TrendingAppRowAdapter.
    trendingList.setAdapter(new LoadingListAdapter());

    updateSubscriptionsAsync();
  }

  private void updateSubscriptionsAsync() {
    new DotsAsyncTask<Void, Void, List<TrendingSubscription>>(1, DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected List<TrendingSubscription> doInBackground(Void... params) {
        // The database read and the list expansion both run on the DATABASE_READ queue; only the
        // finished list is handed to onPostExecute.
        return expandSubscriptionList(getSubscriptionsFromDb());
      }

      @Override
      protected void onPostExecute(List<TrendingSubscription> result) {
        trendingList.setAdapter(new TrendingAppRowAdapter(TrendingManagementView.this.getContext(), result));
      }
    }.execute();
  }

  @Override
  public void onDetachedFromWindow() {
    // Runs save() before the superclass detach, so leaving the screen triggers the sync check.
    save();
    super.onDetachedFromWindow();
  }

  public void save() {
    // Do a full sync if there was a change to subscriptions.
    if (saveWhenDone) {
      // The context must be a DotsActivity; any other context fails this cast when a sync is
      // needed.
      syncUtil.requestFullSync(false, ((DotsActivity) getContext()).makeDefaultResultReceiver());
    }
  }

  private List<TrendingSubscription> getSubscriptionsFromDb() {
    String[] projection = {"trendingCategory", "syncState"};
    ContentResolver resolver = getContext().getContentResolver();
    Cursor cursor = resolver.query(DotsContentUris.TRENDING_SUBSCRIPTIONS, projection, null, null, null);
    List<TrendingSubscription> fromDb = Lists.newArrayListWithCapacity(cursor.getCount());
    while (cursor.moveToNext()) {
      String code = cursor.getString(cursor.getColumnIndex("trendingCategory"));
      long state = cursor.getLong(cursor.getColumnIndex("syncState"));
      TrendingCategory category = TrendingCategory.getCategoryForTrendingCode(code);
      // Rows whose code maps to no category are dropped here.
      if (category != null) {
        fromDb.add(new TrendingSubscription(category, state));
      }
    }
    cursor.close();
    return fromDb;
  }

  /**
   * Fills out the subscription list with entries for all of the possible Trending categories, for cases where
   * there is no subscription entry in the database
   */
  private List<TrendingSubscription> expandSubscriptionList(List<TrendingSubscription> subList) {
    // Indexes stored rows by code; if two rows share a code, the later one wins.
    Map<String, TrendingSubscription> subMap = Maps.newHashMapWithExpectedSize(subList.size());
    for (TrendingSubscription sub : subList) {
      subMap.put(sub.category.trendingCode, sub);
    }

    // Output has one entry per TrendingCategory constant, in declaration order. Example: if only
    // one category is stored, with state 1, it shows as subscribed and every other category is
    // created with state 2.
    List<TrendingSubscription> complete = Lists.newArrayListWithCapacity(TrendingCategory.values().length);
    for (TrendingCategory tc : TrendingCategory.values()) {
      TrendingSubscription sub = subMap.get(tc.trendingCode);
      if (sub == null) {
        // Categories with no stored row default to state 2, so they show the Add button.
        sub = new TrendingSubscription(tc, 2L);
      }
      complete.add(sub);
    }

    return complete;
  }

  /**
   * Model class for trending subscription entries, saves any update to database asynchronously
   */
  private class TrendingSubscription {
    private final TrendingCategory category;
    private long state;

    public TrendingSubscription(TrendingCategory category, long state) {
      this.category = category;
      this.state = state;
    }

    public TrendingCategory getCategory() {
      return category;
    }

    // State 2 means unsubscribed.
    public boolean isSubscribed() {
      return state != 2L;
    }

    /**
     * Writes only on an actual change; a second subscribe on an already subscribed row does
     * nothing.
     */
    public void subscribe() {
      if (!isSubscribed()) {
        setState(1L);
      }
    }

    public void unsubscribe() {
      if (isSubscribed()) {
        setState(2L);
      }
    }

    /**
     * The in-memory state changes at once so the row reflects it, while the database insert runs
     * later on the DATABASE_WRITE queue using the value captured here.
     */
    private void setState(final long state) {
      this.state = state;
      new SimpleAsyncTask(1, DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          ContentValues cv = new ContentValues();
          cv.put("trendingCategory", category.trendingCode);
          cv.put("syncState", Long.valueOf(state));
          TrendingManagementView.this.getContext().getContentResolver().insert(DotsContentUris.TRENDING_SUBSCRIPTIONS, cv);
        }
      }.execute();
    }
  }

  /**
   * Adapter that renders one row per TrendingCategory and translates button clicks to subscription changes.
   */
  protected class TrendingAppRowAdapter extends ArrayAdapter<TrendingSubscription> {
    public TrendingAppRowAdapter(Context context, List<TrendingSubscription> prefList) {
      // Passes 0 as the resource id; rows are built in getView instead of from an ArrayAdapter
      // layout.
      super(context, 0, prefList);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      final TrendingSubscription item = getItem(i);
      // A row is built only when no recycled view is passed in; the per-item setup below runs on
      // every call, new or recycled.
      if (view == null) {
        view = new RelativeLayout(getContext());
        layoutInflater.inflate(R.layout.add_more_edition_row, (RelativeLayout) view, true /* attachToRoot */);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT));
        // Minimum height is 80% of the dimension, e.g. 100 px gives 80.
        view.setMinimumHeight((int) (0.8f * getContext().getResources().getDimensionPixelSize(R.dimen.add_more_edition_height)));

        view.findViewById(R.id.thumbnail_wrapper).setVisibility(View.GONE);

        View textGroup = view.findViewById(R.id.textGroup);
        // Halves the top padding and removes side and bottom padding from the text group.
        textGroup.setPadding(0, textGroup.getPaddingTop() / 2, 0, 0);
      }
      TextView title = (TextView) view.findViewById(R.id.title);
      TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

      title.setText(item.getCategory().titleResource);
      subtitle.setText(item.getCategory().subtitleResource);
      RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) subtitle.getLayoutParams();
      rlp.addRule(RelativeLayout.LEFT_OF, R.id.widgetGroup);
      subtitle.setPadding(0, 0, 0, 0);

      final Button subscribeButton = (Button) view.findViewById(R.id.subscribe);
      final TextView subscribers = (TextView) view.findViewById(R.id.subscribers);
      final Button alreadySubscribed = (Button) view.findViewById(R.id.unsubscribe);

      subscribers.setVisibility(View.GONE);
      subscribeButton.setText(R.string.add);
      int buttonWidth = getContext().getResources().getDimensionPixelSize(R.dimen.add_more_subscribe_button_width);
      subscribeButton.setMinimumWidth(buttonWidth);
      alreadySubscribed.setMinimumWidth(buttonWidth);

      // Listeners are reattached on every bind, so a recycled row acts on its current item rather
      // than an earlier one.
      subscribeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          subscribeButton.setVisibility(View.GONE);
          alreadySubscribed.setVisibility(View.VISIBLE);
          item.subscribe();
          saveWhenDone = true;
        }
      });
      alreadySubscribed.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          subscribeButton.setVisibility(View.VISIBLE);
          alreadySubscribed.setVisibility(View.GONE);
          item.unsubscribe();
          saveWhenDone = true;
        }
      });

      // Button visibility is taken from the model each time, because a recycled row may still show
      // the previous item's buttons.
      if (item.isSubscribed()) {
        subscribeButton.setVisibility(View.GONE);
        alreadySubscribed.setVisibility(View.VISIBLE);
      } else {
        subscribeButton.setVisibility(View.VISIBLE);
        alreadySubscribed.setVisibility(View.GONE);
      }

      return view;
    }
  }
}
