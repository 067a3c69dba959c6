/*
 * Shows the subscriptions of one category as draggable rows, lets the user reorder or remove them,
 * and writes the changes back to the database. The category comes from the intent extra or from
 * saved state under CATEGORY. onCreate builds the empty scrolling list first, then an adapter
 * whose change notifications rebuild every row through refreshEditLibrary. When the category
 * supports breaking stories, a background read sets the starting state of a fixed checkbox row and
 * then triggers a rebuild. On pause, save compares the on-screen order with the adapter's stored
 * positions, then commits position updates and unsubscribes in one transaction before requesting a
 * full sync.
 */
package com.google.apps.dots.android.currents.activity;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.widget.DraggableSubscriptionRow;
import com.google.apps.dots.android.currents.widget.DraggableSubscriptionRowsListView;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SubscriptionAdapter;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Activity for reordering and removing the subscriptions within a category.
 */
public class ContentManagementActivity extends DotsActivity {

  /**
   * Key for both the intent extra and the saved bundle; its value is the name of a DotsCategory
   * constant, which is parsed back with valueOf.
   */
  public static final String CATEGORY = "Category";

  private SubscriptionAdapter adapter;
  private DraggableSubscriptionRowsListView editionList;
  private DotsCategory filteredCategory;
  /**
   * Whether the user is subscribed to breaking stories for this category. It is set by the startup
   * database read and by the checkbox, and read whenever the fixed row is built.
   */
  private boolean hasBreakingStory;
  /**
   * True only when prefs list this category as one with breaking stories; it decides whether the
   * fixed row is built at all.
   */
  private boolean supportsBreakingStory;
  private LiveContentUtil liveContentUtil;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restored state takes priority over the intent, so a recreated activity uses the value
    // written in onSaveInstanceState; valueOf throws if the string is not a constant name.
    if (savedInstanceState != null) {
      filteredCategory = DotsCategory.valueOf(savedInstanceState.getString(CATEGORY));
    } else {
      filteredCategory = DotsCategory.valueOf(getIntent().getExtras().getString(CATEGORY));
    }
    Preconditions.checkNotNull(filteredCategory);
    Preconditions.checkNotNull(filteredCategory.protoCategory);

    supportsBreakingStory = DotsDepend.prefs().getAvailableBreakingStoryCategories()
        .contains(filteredCategory);
    liveContentUtil = CurrentsDepend.liveContentUtil();

    if (supportsBreakingStory) {
      // Initialize this value before refreshEditLibrary() happens.
      // We must check the DB to see if the user has subscribed to the breaking story
      // category.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
        @Override
        protected void doInBackground() {
          List<ContentValues> breakingStory = SubscriptionUtil.getBreakingStorySubscriptions(
              ContentManagementActivity.this, false);
          // A single matching row is enough, and the loop never sets the flag back to false, so it
          // relies on the field's default of false.
          for (ContentValues cv : breakingStory) {
            if (filteredCategory == DotsCategory
                .valueOf(cv.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name))) {
              hasBreakingStory = true;
            }
          }
        }

        @Override
        protected void onPostExecute() {
          // Rebuilds the rows with the checkbox state that is now known; while adapter is still
          // null, refreshEditLibrary returns early and a later observer callback does the rebuild
          // instead.
          refreshEditLibrary();
        }
      }.execute(null, new Handler());
    }
    // The list view must exist before the adapter is attached, because refreshEditLibrary does
    // nothing while editionList is null.
    showEditLibrary();
    adapter = new SubscriptionAdapter(this, filteredCategory);
    // Any data change or invalidation discards all rows and rebuilds them from the adapter's
    // current contents.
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
    return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO
        | ActionBar.DISPLAY_SHOW_TITLE;
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.content_management_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home (up) behaves like back, so onPause still saves. Add-edition opens library management
    // for this same category, and every other item goes to super.
    boolean handled = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.menu_add_edition) {
      CurrentsDepend.currentsNavigator().showLibraryManagement(this, filteredCategory);
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the scroll container and an empty draggable list, passes the scroll view to the list,
   * and sets the container as the content view; rows are added later by refreshEditLibrary.
   */
  public void showEditLibrary() {
    // Allow for vertical scrolling down long lists of editions.
    ScrollView scrollView = new ScrollView(this);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setHorizontalScrollBarEnabled(false);

    editionList = new DraggableSubscriptionRowsListView(this, scrollView);

    // Make it a little easier to touch-target the drag-handles.
    editionList.setDragHandleTouchablePadding(60, -1);

    // Pad the top to not let things hide under the action bar.
    editionList.setPadding(0, getResources()
        .getDimensionPixelSize(R.dimen.action_bar_default_height), 0, 0);

    scrollView.addView(editionList, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT));

    setContentView(scrollView);
  }

  /** Clears and reinitialize the displayed list of editions. */
  private void refreshEditLibrary() {
    // Guards calls that arrive before onCreate has created both the list and the adapter, such as
    // the breaking-story read finishing early.
    if (editionList == null || adapter == null) {
      return;
    }

    editionList.removeAllViews();
    // Adds one draggable row per adapter entry, in adapter order, so row i matches adapter index i
    // at build time.
    for (int i = 0; i < adapter.getCount(); i++) {
      DraggableSubscriptionRow row = new DraggableSubscriptionRow(this);
      String appFamilyId = adapter.getAppFamilyId(i);
      String appId = adapter.getAppId(i);
      String appName = adapter.getAppName(i);
      String iconId = adapter.getAppIconId(i);
      row.setCategory(filteredCategory);
      row.setData(appFamilyId, appId, appName, iconId);
      setupRowLayout(row);
      editionList.addDraggableRow(row);
    }
    // The breaking-story row goes last as a fixed row. Its checkbox writes the subscription change
    // immediately instead of waiting for save.
    if (supportsBreakingStory) {
      // This is an unmovable row.
      DraggableSubscriptionRow row = new DraggableSubscriptionRow(this);
      row.setCategory(filteredCategory);
      row.showPin(false);
      row.setCheckboxMode(hasBreakingStory, new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Keeps the field in step with the checkbox so the next rebuild shows the same state.
          hasBreakingStory = isChecked;
          if (isChecked) {
            SubscriptionUtil.addBreakingStorySubscription(getApplicationContext(),
                filteredCategory, true);
          } else {
            SubscriptionUtil.removeBreakingStorySubscription(getApplicationContext(),
                filteredCategory, true);
          }
        }
      });
      // Uses the five-argument setData with a null icon and a null last argument, and takes the
      // family and app ids from liveContentUtil rather than the adapter.
      row.setData(liveContentUtil.getAppFamilyId(filteredCategory),
          liveContentUtil.getAppId(filteredCategory), getString(R.string.breaking_stories), null,
          null);
      setupRowLayout(row);
      editionList.addFixedRow(row);
    }
  }

  private void setupRowLayout(DraggableSubscriptionRow row) {
    ViewManipulation.of(row)
      .setRelativeLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      .setPadding()
      .toDimension(R.dimen.add_more_edition_padding)
      .enableDrawingCache();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Auto-querying is stopped here and restarted in onResume; save then writes whatever order is
    // on screen at this moment.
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
    adapter.close();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored so that onCreate can read it back with valueOf after recreation.
    outState.putString(CATEGORY, filteredCategory.toString());
  }

  /**
   * Persists the current state of the draggable list in DB.
   */
  public void save() {
    // When getModifications finds no change, nothing is written, so pausing without edits starts
    // no transaction and no sync.
    final List<ContentValues> updates = Lists.newArrayList();
    final List<String> deletes = Lists.newArrayList();

    getModifications(updates, deletes);

    if (!(updates.isEmpty() && deletes.isEmpty())) {
      final ResultReceiver receiver = makeDefaultResultReceiver();
      // Write the changed positions to DB in a background thread.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          // Deletes and position updates share one transaction, which is committed before the full
          // sync is requested.
          DotsContentProvider.startTransaction(ContentManagementActivity.this);
          for (String appFamilyId : deletes) {
            SubscriptionUtil.removeSubscription(ContentManagementActivity.this, appFamilyId, false);
          }
          if (!updates.isEmpty()) {
            SubscriptionUtil.updateSubscriptions(ContentManagementActivity.this, updates, false);
          }
          DotsContentProvider.commitTransaction(ContentManagementActivity.this);
          syncUtil.requestFullSync(false, receiver);
        }
      }.execute();
    }
  }

  /**
   * Puts into updates every family whose position changed, and into deletes every family that is
   * no longer in the list. Example: stored A=0, B=1, C=2 and on-screen [A, C] gives an update
   * setting C to 1 and a delete for B; on-screen [A, C, B] gives updates C to 1 and B to 2.
   */
  private void getModifications(List<ContentValues> updates, final List<String> deletes) {
    // Returns with both lists empty when nothing has been dragged or removed since the last
    // clearModified.
    if (editionList == null || !editionList.isModified()) {
      return;
    }
    List<String> reorderedSubscriptions = editionList.getData();
    Map<String, Long> newPositions = Maps.newHashMap();
    for (int i = 0; i < reorderedSubscriptions.size(); ++i) {
      final String appFamilyId = reorderedSubscriptions.get(i);
      // Breaking story is not serialized absolutely in the positions of real
      // subscriptions.
      if (!LiveContentUtil.isBreakingStoryFamily(appFamilyId)) {
        // Breaking-story families are skipped, but i still advances past them, so each new
        // position is the row's index in the full list.
        newPositions.put(appFamilyId, Long.valueOf(i));
      }
    }
    // Old values are the stored subscription positions, which can differ from the adapter indexes.
    Map<String, Long> oldPositions = Maps.newHashMapWithExpectedSize(adapter.getCount());
    for (int i = 0; i < adapter.getCount(); ++i) {
      final String appFamilyId = adapter.getAppFamilyId(i);
      final long position = adapter.getSubscriptionPosition(i);
      oldPositions.put(appFamilyId, Long.valueOf(position));
    }

    for (String appFamilyId : newPositions.keySet()) {
      // Removing matched keys leaves only families that disappeared from the list in oldPositions,
      // and the delete loop below reads those.
      long oldPosition = oldPositions.remove(appFamilyId).longValue();
      long newPosition = newPositions.get(appFamilyId).longValue();
      if (oldPosition != newPosition) {
        ContentValues update = new ContentValues();
        update.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        // Each update holds the family id as its key, a sync-state value of 1 and the new index.
        update.put(Columns.SYNC_STATE_COLUMN.name, Long.valueOf(1L));
        update.put(Columns.POSITION_COLUMN.name, Long.valueOf(newPosition));
        updates.add(update);
      }
    }
    for (String appFamilyId : oldPositions.keySet()) {
      if (!newPositions.containsKey(appFamilyId)) {
        // Unsubscribe from anything which is no longer rendered.
        deletes.add(appFamilyId);
      }
    }

    // Clearing the flag means a later pause with no further edits writes nothing.
    editionList.clearModified();
  }
}
