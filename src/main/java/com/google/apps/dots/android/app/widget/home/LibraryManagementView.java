/*
 * Hosts the edition catalogue: a category navigation list and a results pane that lists editions
 * with subscribe controls. On small portrait devices the two share space, so choosing a category
 * hides the list and shows results, and back reverses that; otherwise the selected row is
 * highlighted. init must run first to build the nav adapter, which calls showCategorySearch
 * whenever a category is chosen. That method starts an asynchronous store search and keeps its
 * Future so a newer search can cancel it. It fills results only if the category is still current.
 * Subscribing from a row sets wasEditionAdded, which save turns into a full sync.
 */
package com.google.apps.dots.android.app.widget.home;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.SimpleAsyncTask;
import com.google.apps.dots.android.app.constants.Category;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.app.sync.OfflineSyncException;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.BundleUtil;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ViewManipulation;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.shared.Orientation;
import com.google.protos.dots.DotsShared;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Custom view to handle browsing, searching, and subscribing to 
 * Editions. This class implements much of the logic needed to display the nav list and search results
 * for Editions.
 */
public class LibraryManagementView extends RelativeLayout {

  protected Navigator navigator;
  protected AndroidUtil util;
  protected ListView navList;
  private LibraryManagementNavAdapter navAdapter;
  protected FrameLayout resultWrapper;
  private final LayoutInflater layoutInflater;
  private boolean isTooSmall;
  /**
   * Pending category search. It is null when none is running or once its results were shown, and
   * it is cancelled before a new search starts.
   */
  private Future<DotsShared.ApplicationResults> currentSearch;
  /**
   * Set when any row's subscribe button is clicked and reset by init; save only syncs when it is
   * true.
   */
  private boolean wasEditionAdded;
  /**
   * Only created in small mode; in large mode it stays null, so callers must check isTooSmall
   * first.
   */
  private View.OnClickListener jumpBackListener;
  protected BundleUtil bundleUtil;
  protected LocalPreferences prefs;
  protected SyncUtil syncUtil;
  
  private void dotsDepend() {
    navigator = DotsDepend.getInstance(Navigator.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
    bundleUtil = DotsDepend.getInstance(BundleUtil.class);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
  }

  public LibraryManagementView(Context context) {
    this(context, null, 0);
  }

  public LibraryManagementView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LibraryManagementView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dotsDepend();
    layoutInflater = LayoutInflater.from(context);
    // Small mode means a non-tablet device held in portrait. The context must be an Activity,
    // since it is cast here and to DotsActivity elsewhere.
    isTooSmall = !util.getDeviceCategory().isNormalTablet() && util.getOrientation((Activity) 
        getContext()) == Orientation.PORTRAIT;
    if (isTooSmall) {
      layoutInflater.inflate(R.layout.add_more_small, this, true);
      jumpBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          navList.setVisibility(VISIBLE);
          resultWrapper.setVisibility(GONE);
          ((DotsActivity) getContext()).getActionBarHelper().setTitle(getContext().getString(
              R.string.add_to_library));
        }

      };
    } else {
      layoutInflater.inflate(R.layout.add_more, this, true);
    }
    navList = (ListView) findViewById(R.id.add_more_nav_list);
    resultWrapper = (FrameLayout) findViewById(R.id.add_more_result_wrapper);

  }
  
  /**
   * Returns the current selected category, for example, Featured.
   */
  public Category getCurrentItem() {
    return navAdapter != null ? navAdapter.getCurrentItem(): null; 
  }

  /**
   * Init method. This method must be called before anything else is done.
   */
  public void init(Category defaultCategory) {
    // Highlighting is enabled only when not in small mode. Building the adapter may already call
    // showCategorySearch for the default category.
    navAdapter = new LibraryManagementNavAdapter(getContext(), !isTooSmall, this, defaultCategory);
    // The blank header is added only once, so calling init again does not stack extra headers
    // above the categories.
    if (navList.getHeaderViewsCount() == 0) {
      navList.addHeaderView(new View(getContext()));
    }
    navList.setAdapter(navAdapter);
    navList.setDivider(getResources().getDrawable(R.drawable.divider));
    navList.setHeaderDividersEnabled(true);
    if (defaultCategory != null) {
      // The adapter has already started the default's search if that category is mapped; this only
      // moves the list selection.
      navList.setSelection(navAdapter.getSelectedIndex());
    } else {
      // With no default, the large layout opens on Featured, while the small layout shows the
      // category list and hides the results pane.
      if (!isTooSmall) {
        navAdapter.showCategory(Category.FEATURED);
      } else {
        navList.setVisibility(View.VISIBLE);
        resultWrapper.setVisibility(View.GONE);
      }
    }
    wasEditionAdded = false;
  }

  /**
   * Handles the back button. In the case that we have in small mode, i.e., search and nav list 
   * together, and we are selecting a new Edition to subscribe to, we go back to the nav list so
   * the user can select another Edition. Otherwise, the press is left unhandled.
   */
  public boolean handleBackPress() {
    // Consumes back only while the small layout is showing results. jumpBackListener ignores its
    // View argument, so null is passed.
    if (isTooSmall && navList.getVisibility() != View.VISIBLE) {
      jumpBackListener.onClick(null);
      return true;
    }
    return false;
  }

  /**
   * Refreshes the library, syncing the new edition if one has been subscribed to.
   */
  public void save() {
    // The sync runs on the database-write queue, off the UI thread, and reports through the
    // activity's default result receiver.
    if (wasEditionAdded) {
      final ResultReceiver receiver = ((DotsActivity) getContext()).makeDefaultResultReceiver();
      new SimpleAsyncTask(5, DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          syncUtil.requestFullSync(false, receiver);
        }
      }.execute();
    }
  }

  /**
   * Determines whether an Edition has been subscribed to in this View.
   */
  public boolean wasEditionAdded() {
    return wasEditionAdded;
  }

  private void populateResults(int title) {
    // In small mode, switching to results hides the nav list and titles the action bar with the
    // given string resource; the large layout is left unchanged.
    if (isTooSmall) {
      navList.setVisibility(GONE);
      resultWrapper.setVisibility(VISIBLE);
      ((DotsActivity) getContext()).getActionBarHelper().setTitle(getContext().getString(title));
    }
  }

  /**
   * Shows results for a Edition title search.
   */
  public void showSearch() {
    // Cancelling first stops a pending category search from repopulating the results pane after
    // navigating to title search.
    cancelSearchIfNeeded();         
    navigator.showSearchApps(getContext());
  }

  private void cancelSearchIfNeeded() {
    if (currentSearch != null) {
      currentSearch.cancel(true);
      currentSearch = null;
    }
  }

  /**
   * Shows results for a category search, e.g., Featured.
   */
  public void showCategorySearch(final Category category) {
    // The results pane is reset to an empty, blank-message state before the request, so editions
    // from the previous category are not shown while loading.
    populateResults(category.titleResource);
    populateCategorySearchResultsList(true, null);
    cancelSearchIfNeeded();
    // Any earlier request is cancelled before this one is stored, so at most one search is
    // tracked. The store is queried with the category's string form.
    currentSearch = ((DotsActivity) getContext()).getStore().searchApps(category.toString(),
        new UiThreadErrorHandledCallback<DotsShared.ApplicationResults>(getContext()) {
      @Override
      public void onSuccessUi(DotsShared.ApplicationResults response) {
        // Responses for a category the user has since left are dropped. For example, if News is
        // picked and then Sports, a late News result is ignored because the current item is
        // Sports.
        if (category.equals(navAdapter.getCurrentItem())) {
          populateCategorySearchResultsList(false, response.getApplicationList());
          currentSearch = null;
        }
      }

      @Override
      public void onExceptionUi(Throwable exception) {
        // Failures only show a toast, with one message for offline errors and another for any
        // other error; the pane keeps its loading state.
        if (exception instanceof OfflineSyncException) {
          Toast.makeText(getContext(), R.string.edition_search_offline,
              Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getContext(), R.string.edition_search_unknown_error,
              Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * The result list layout is reinflated on every call, then looked up from this view's tree. When
   * searchInProgress is true the list may be null, because the short-circuit skips isEmpty.
   */
  private void populateCategorySearchResultsList(boolean searchInProgress, 
      List<DotsShared.ApplicationResult> applications) {
    resultWrapper.removeAllViews();
    layoutInflater.inflate(R.layout.add_more_edition_list, resultWrapper, true);
    ListView resultList = (ListView) findViewById(R.id.add_more_edition_list);
    TextView noResults = (TextView) findViewById(R.id.no_results);
    resultList.setAdapter(new ExpandedHomeAppRowAdapter((DotsActivity) getContext(), applications));
    // While loading, the message is blank, and a finished search with zero editions shows the
    // no-results text. Only a non-empty list makes the ListView visible.
    if (searchInProgress || applications.isEmpty()) {
      resultList.setVisibility(GONE);
      if (searchInProgress) {
        noResults.setText(null);
      } else {
        noResults.setText(R.string.no_app_results);
      }
      noResults.setVisibility(VISIBLE);
    } else {
      noResults.setVisibility(GONE);
      resultList.setVisibility(VISIBLE);
    }
  }

  /**
   * {@link AppRowAdapter} implementation to handle rendering various attributes of an Edition in 
   * the results pane.
   */
  protected class ExpandedHomeAppRowAdapter extends AppRowAdapter {

    /**
     * Locale-aware formatter for subscriber counts; for example, 12345 becomes 12,345 in a US
     * locale.
     */
    private final NumberFormat format = NumberFormat.getNumberInstance();

    public ExpandedHomeAppRowAdapter(DotsActivity context, List<DotsShared.ApplicationResult>
        applications) {
      super(context, applications, false);
    }

    @Override
    public View getView(int i, View reusableView, ViewGroup viewGroup) {
      @SuppressWarnings("cast")
      final DotsShared.ApplicationResult result = (DotsShared.ApplicationResult) getItem(i);
      final DotsShared.Application app = result.getApplication();
      View view;
      // Recycled rows keep their inflated layout and sizing; only content, buttons and listeners
      // are refreshed below.
      if (reusableView == null) {
        // Inflate the layout and measure items
        view = new RelativeLayout(getContext());
        layoutInflater.inflate(R.layout.add_more_edition_row, (RelativeLayout) view,
            true);
        ViewManipulation.of(view)
            .setAbsListViewLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .setMinimumHeight().toDimension(R.dimen.add_more_edition_height)
            .setPaddingHorizontal().toDimension(R.dimen.home_outer_margin);
      } else {
        view = reusableView;
      }
      final CacheableAttachmentView thumbnail =
          (CacheableAttachmentView) view.findViewById(R.id.thumbnail);
      setupThumbnail(thumbnail, app);
      TextView title = (TextView) view.findViewById(R.id.title);
      TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
      title.setText(app.getName());
      subtitle.setText(app.getDescription());
      final Button subscribeButton = (Button) view.findViewById(R.id.subscribe);
      TextView subscriberNumber = (TextView) view.findViewById(R.id.subscribers);
      final Button alreadySubscribed = (Button) view.findViewById(R.id.subscribed);
      int width = getContext().getResources().
          getDimensionPixelSize(R.dimen.add_more_subscribe_button_width);
      subscribeButton.setMinimumWidth(width);
      alreadySubscribed.setMinimumWidth(width);
      // Each level of the message is checked before the count is read. The formatted count fills
      // the text, while the count narrowed to int only picks the plural form.
      if (result.hasApplication() && result.getApplication().hasMetadata() && 
          result.getApplication().getMetadata().hasTotalSubscribers()) {
        String totalSubscribers = format.format(result.getApplication().getMetadata().
            getTotalSubscribers());
        subscriberNumber.setText(getContext().getResources().getQuantityString(
            R.plurals.subscribers,
            (int) result.getApplication().getMetadata().getTotalSubscribers(),
            totalSubscribers));
      } else {
        subscriberNumber.setText(getContext().getResources().getQuantityString(
            R.plurals.subscribers, 0, 0));
      }

      // userHasAppFamily decides which button shows: already subscribed editions get a button that
      // calls navigator.showToc, and the others get subscribe.
      if (userHasAppFamily(app.getAppFamilyId())) {
        subscribeButton.setVisibility(GONE);
        alreadySubscribed.setVisibility(VISIBLE);
        alreadySubscribed.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            navigator.showToc(getContext(), app.getAppId(), true);
          }
        });
      } else {
        subscribeButton.setVisibility(VISIBLE);
        alreadySubscribed.setVisibility(GONE);
        subscribeButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // After subscribing, the flag makes save run a sync, and the buttons are swapped in
            // place without rebuilding the row.
            addSubscription(app);
            wasEditionAdded = true;
            subscribeButton.setVisibility(GONE);
            alreadySubscribed.setVisibility(VISIBLE);
          }
        });
      }

      setupSubscribeButton(subscribeButton);
      return view;
    }
  }
}
