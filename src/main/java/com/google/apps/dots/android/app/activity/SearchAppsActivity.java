/*
 * Searches apps in two parallel requests, an uncategorized query and a WEB-category query, and
 * merges both into one list. Whichever response arrives first creates the adapter. Later general
 * results go to the top and later web results go to the bottom. The progress view is hidden and
 * the empty view chosen only after both calls have returned. A failed call shows one error toast
 * and counts as an empty result, so the count still reaches two.
 */
package com.google.apps.dots.android.app.activity;

import android.view.View;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.ApplicationResult;
import com.google.protos.dots.DotsShared.ApplicationResults;
import com.google.protos.dots.DotsShared.Category;

import java.util.List;

/**
 * Search apps.
 */
public class SearchAppsActivity extends SearchBaseActivity {

  private AppRowAdapter adapter;
  /**
   * Counts finished calls for the current search. Both counters are reset at the start of each
   * doSearch.
   */
  private int callsReturned = 0;
  private boolean notifiedError;

  @Override
  protected void doSearch() {
    // Offline searches are not attempted: a toast is shown and the screen closes.
    if (!isDeviceOnline()) {
      Toast.makeText(this, R.string.search_offline, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    callsReturned = 0;
    notifiedError = false;
    // Cleared so the first response of this search builds a fresh adapter instead of merging into
    // an earlier search's results.
    adapter = null;
    store.searchApps(query, null, new UiThreadErrorHandledCallback<ApplicationResults>(this) {
      @Override
      public void onSuccessUi(ApplicationResults response) {
        setupList(response, false);
      }

      @Override
      public void onExceptionUi(Throwable e) {
        searchError();
        setupList(ApplicationResults.newBuilder().build(), false);
      }
    });
    store.searchApps(query, Category.WEB.toString(),
        new UiThreadErrorHandledCallback<ApplicationResults>(this) {
          @Override
          public void onSuccessUi(ApplicationResults response) {
            setupList(response, true);
          }

          @Override
          public void onExceptionUi(Throwable e) {
            searchError();
            setupList(ApplicationResults.newBuilder().build(), true);
          }
        });
  }

  @Override
  public boolean onSearchRequested() {
    return navigator.showSearchApps(this);
  }

  private void searchError() {
    // Shows the error toast only once per search, even when both requests fail.
    if (!notifiedError) {
      Toast.makeText(this, R.string.default_error, Toast.LENGTH_SHORT).show();
      notifiedError = true;
    }
  }

  /**
   * Synchronized because the two callbacks both update the counter and the adapter.
   */
  private synchronized void setupList(ApplicationResults response, boolean isWeb) {
    callsReturned++;
    if (adapter == null) {
      adapter = new AppRowAdapter(this, response.getApplicationList(), true);
      listView.setAdapter(adapter);
    } else {
      if (isWeb) {
        for (ApplicationResult ar : response.getApplicationList()) {
          adapter.add(ar);
        }
      } else {
        List<ApplicationResult> ars = Lists.newArrayList();
        ars.addAll(response.getApplicationList());
        // Insert in reverse so the results keep their order at the top.
        ars = Lists.reverse(ars);
        for (ApplicationResult ar : ars) {
          adapter.insert(ar, 0);
        }
      }
    }
    // After both calls, the progress view is hidden and the empty view is shown only if the merged
    // list has no entries.
    if (callsReturned > 1) {
      int size = adapter.getCount();
      searchingView.setVisibility(View.GONE);
      if (size == 0) {
        emptyView.setVisibility(View.VISIBLE);
      } else {
        emptyView.setVisibility(View.GONE);
      }
    }
  }
}
