/*
 * Shows one category's subscriptions as draggable rows that the user can reorder or remove, plus
 * an optional fixed breaking-stories row, and writes the differences to the database when the
 * activity pauses. onCreate resolves the category, starts a background read that sets
 * hasBreakingStory, builds the scroll view and list, then creates the adapter; the adapter's
 * observer rebuilds every row through refreshEditLibrary. The adapter auto-queries between
 * onResume and onPause. On pause, save calls getModifications to compare the list's order with the
 * adapter's stored positions. It then applies deletes and updates in one provider transaction on
 * the write queue and requests a full sync.
 */
package com.google.apps.dots.android.app.activity;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.SubscriptionAdapter;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.ViewManipulation;
import com.google.apps.dots.android.app.widget.home.DraggableSubscriptionRow;
import com.google.apps.dots.android.app.widget.home.DraggableSubscriptionRowsListView;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Activity for managing the users library subscription editions. It allows the user to reorder and
 * remove configured editions.
 */
public class ContentManagementActivity extends DotsActivity {
  /**
   * Key used both for the launching intent extra and for saved state; it holds the category's enum
   * constant name, which onCreate turns back into a DotsCategory with valueOf.
   */
  public static final String CATEGORY = "Category";

  /**
   * Supplies the rows and their stored positions; getModifications treats the adapter as the
   * pre-edit state and compares the dragged order against it.
   */
  private SubscriptionAdapter adapter;
  /**
   * Created by showEditLibrary and refilled by refreshEditLibrary; the null checks in
   * refreshEditLibrary and getModifications cover the time before it exists.
   */
  private DraggableSubscriptionRowsListView editionList;

  private DotsCategory filteredCategory;

  private LiveContentUtil liveContentUtil;
  /**
   * Written on the database-read queue and read on the UI thread when rows are rebuilt; the
   * breaking row's click listener clears it.
   */
  private boolean hasBreakingStory;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // Saved state takes priority over the intent, so a recreated activity keeps the category it
      // was showing; valueOf throws if the string names no constant.
      filteredCategory = DotsCategory.valueOf(savedInstanceState.getString(CATEGORY));
    } else {
      filteredCategory = DotsCategory.valueOf(getIntent().getExtras().getString(CATEGORY));
    }
    Preconditions.checkNotNull(filteredCategory);
    Preconditions.checkNotNull(filteredCategory.protoCategory);

    liveContentUtil = DotsDepend.getInstance(LiveContentUtil.class);

    // The read finishes independently of the adapter, so onPostExecute rebuilds the rows to add
    // the breaking row once the flag is known; refreshEditLibrary skips the rebuild if the adapter
    // is not yet assigned.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected void doInBackground() {
        List<ContentValues> subscriptionsListValues =
            SubscriptionUtil.getBreakingStorySubscriptions(ContentManagementActivity.this, false);

        for (ContentValues values : subscriptionsListValues) {
          // Any breaking-story subscription whose category matches sets the flag; nothing here
          // sets it back to false.
          if (filteredCategory == DotsCategory.valueOf(values
              .getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name))) {
            hasBreakingStory = true;
          }
        }
      }

      @Override
      protected void onPostExecute() {
        refreshEditLibrary();
      }
    }.execute(null, new Handler());

    // The list is built before the adapter exists, so any refresh triggered by the observer or the
    // background read has a view to fill.
    showEditLibrary();

    adapter = new SubscriptionAdapter(this, filteredCategory);
    // Invalidation is handled like a change: either one discards and rebuilds all rows.
    DataSetObserver observer = new DataSetObserver() {

      @Override
      public void onChanged() {
        refreshEditLibrary();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    adapter.registerDataSetObserver(observer);
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    getSupportActionBar().setTitle(
        getString(R.string.customize_category, getString(filteredCategory.titleResource)));
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return 15;
  }

  @Override
  protected int onVisibility() {
    return 256;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.content_management_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as handled; only items other than home and add-edition fall through to the base
    // class.
    boolean consumed = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.menu_add_edition) {
      navigator.showLibraryManagement(this, filteredCategory);
    } else {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  public void showEditLibrary() {
    ScrollView scrollView = new ScrollView(this);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setHorizontalScrollBarEnabled(false);

    editionList = new DraggableSubscriptionRowsListView(this, scrollView);
    // The scroll view is passed to the list so the list has a reference to its scrolling parent.
    editionList.setDragHandleTouchablePadding(60, -1);

    // Top padding equals the action bar's default height, which leaves that much space above the
    // first row.
    editionList.setPadding(0, getResources().getDimensionPixelSize(R.dimen.action_bar_default_height), 0, 0);

    scrollView.addView(editionList, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    setContentView(scrollView);
  }

  private void refreshEditLibrary() {
    if (editionList != null && adapter != null) {
      // Each refresh clears the list and re-adds a row per adapter item, so repeated calls do not
      // duplicate rows.
      editionList.removeAllViews();

      // Loop over each edition in the adapter and add it to the list.
      for (int i = 0, len = adapter.getCount(); i < len; i++) {
        DraggableSubscriptionRow editionItem =  new DraggableSubscriptionRow(this);

        String appFamilyId = adapter.getAppFamilyId(i);
        String appId = adapter.getAppId(i);
        String title = adapter.getAppName(i);
        String iconId = adapter.getAppIconId(i);

        editionItem.setCategory(filteredCategory);
        editionItem.setData(appFamilyId, appId, title, iconId);
        setupRowLayout(editionItem);

        editionList.addDraggableRow(editionItem);
      }

      // The breaking row is added as a fixed row after the draggable ones, has no pin, and uses
      // the category's breaking-story family and app ids from LiveContentUtil.
      if (hasBreakingStory) {
        DraggableSubscriptionRow breakingStoryView = new DraggableSubscriptionRow(this);
        breakingStoryView.setCategory(filteredCategory);
        breakingStoryView.showPin(false);
        breakingStoryView.setData(liveContentUtil.getAppFamilyId(filteredCategory),
            liveContentUtil.getAppId(filteredCategory), getString(R.string.breaking_stories), null,
            new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                // The flag is cleared before the subscription is removed, so the next rebuild
                // leaves this row out.
                hasBreakingStory = false;
                SubscriptionUtil.removeBreakingStorySubscription(getApplicationContext(), filteredCategory, true);
              }
            });
        setupRowLayout(breakingStoryView);

        editionList.addFixedRow(breakingStoryView);
      }
    }
  }

  private void setupRowLayout(DraggableSubscriptionRow row) {
    ViewManipulation.of(row)
                    .setRelativeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setPadding()
                    .toDimension(R.dimen.add_more_edition_padding)
                    .enableDrawingCache();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Querying stops before save reads the adapter's positions.
    adapter.stopAutoQuery();
    save();
  }

  @Override
  public void onResume() {
    super.onResume();
    adapter.startAutoQuery();
  }

  @Override
  public void onDestroy() {
    // The adapter is closed before the base class finishes destroying the activity.
    adapter.close();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(CATEGORY, filteredCategory.toString());
  }

  /**
   * Collects the edits on the calling thread, then does nothing if there are none; otherwise the
   * deletes and updates run on the database-write queue, and a sync is requested after the commit.
   */
  public void save() {
    final List<ContentValues> updates = Lists.newArrayList();
    final List<String> deletes = Lists.newArrayList();
    getModifications(updates, deletes);

    if (!(updates.isEmpty() && deletes.isEmpty())) {
      final ResultReceiver receiver = makeDefaultResultReceiver();
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        @SuppressWarnings("synthetic-access")
        protected void doInBackground() {
          // One transaction wraps every delete and the update batch, so they are committed
          // together before the sync is requested.
          DotsContentProvider.startTransaction(ContentManagementActivity.this);
          for (String appFamilyId : deletes) {
            SubscriptionUtil.removeSubscription(ContentManagementActivity.this, appFamilyId, false);
          }
          if (!updates.isEmpty()) {
            SubscriptionUtil.updateSubscriptions(ContentManagementActivity.this, updates, false);
          }
          DotsContentProvider.commitTransaction(ContentManagementActivity.this);
          // Ask the sync service to do a sync to push the changes back to the server
          syncUtil.requestFullSync(false, receiver);
        }
      }.execute();
    }
  }

  /**
   * Worked example: the list holds [A, C] and the adapter holds A at 0, B at 1 and C at 2. The new
   * map is {A:0, C:1} and the old map is {A:0, B:1, C:2}. A is unchanged, C gets an update to
   * position 1, and B is left only in the old map, so it is deleted. Index i counts every entry of
   * getData, including skipped breaking-story ids.
   */
  private void getModifications(List<ContentValues> updates, List<String> deletes) {
    // Build a set of modifications by reviewing the list for any state changes or removed titles.
    if (editionList != null && editionList.isModified()) {
      List<String> reorderedSubscriptions = editionList.getData();

      // This constructs a map containing all the user subscriptions following the reorder.
      // The map keys correspond to the appFamily ID, the value corresponds to the updated position.
      Map<String, Long> newPositions = Maps.newHashMap();
      for (int i = 0; i < reorderedSubscriptions.size(); i++) {
        String appFamilyId = reorderedSubscriptions.get(i);

        // Don't put the breaking news subscription in the new positions map.
        if (!LiveContentUtil.isBreakingStoryFamily(appFamilyId)) {
          newPositions.put(appFamilyId, (long) i);
        }
      }

      Map<String, Long> oldPositions = Maps.newHashMapWithExpectedSize(adapter.getCount());
      for (int i = 0; i < adapter.getCount(); i++) {
        String appFamilyId = adapter.getAppFamilyId(i);
        long position = adapter.getSubscriptionPosition(i);
        oldPositions.put(appFamilyId, position);
      }
      for (String appFamilyId : newPositions.keySet()) {
        // Removing each matched id means oldPositions ends up holding only the ids that are absent
        // from the reordered list.
        long oldPosition = oldPositions.remove(appFamilyId);
        long newPosition = newPositions.get(appFamilyId);
        if (oldPosition != newPosition) {
          // Item Position has been modified
          ContentValues update = new ContentValues();
          update.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
          update.put(Columns.SYNC_STATE_COLUMN.name, 1L);
          update.put(Columns.POSITION_COLUMN.name, newPosition);
          updates.add(update);
        }
      }
      for (String appFamilyId : oldPositions.keySet()) {
        if (!newPositions.containsKey(appFamilyId)) {
          // Item was removed
          deletes.add(appFamilyId);
        }
      }
      // Clearing the flag means a second save with no new edits finds nothing to write.
      editionList.clearModified();
    }
  }

}
