/*
 * Lists edition search results as rows with a subscribe control, loading the set of subscribed app
 * families in the background and redrawing once it arrives. Until that set is loaded, rows hide
 * both buttons, and with filtering on every result is still listed. The background read merges
 * normal subscriptions with the families of subscribed breaking-story categories, then
 * updateApplications rebuilds the list and the views refresh. A subscribe click stores the
 * subscription, adds the family to the in-memory set, shows a toast and notifies the EventHandler.
 */
package com.google.apps.dots.android.app.activity.adapter;

import android.content.ContentValues;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.ViewManipulation;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResult;

import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

/**
 * Adapter for {@link com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResult}.
 */
public class AppRowAdapter extends ArrayAdapter<EditionSearchResult> {
  private static final Logd LOGD = Logd.get(AppRowAdapter.class);
  /**
   * Search response the rows come from; null leaves the adapter empty.
   */
  private final EditionSearchResponse applications;
  protected final LayoutInflater layoutInflater;
  protected final AndroidUtil util;
  protected final SyncUtil syncUtil;
  protected final Navigator navigator;
  protected final LiveContentUtil liveContentUtil;
  private final EventHandler eventHandler;
  /**
   * When true, results whose family is already subscribed are left out of the list once the
   * subscribed set is known.
   */
  private final boolean filterSubscribedFamilies;
  /**
   * Default-locale number format, used to group subscriber counts.
   */
  private final NumberFormat format;
  protected final DotsActivity activity;

  /**
   * Null until the background read completes; after that, addSubscription also adds to it in place
   * so later rows show as subscribed.
   */
  private Set<String> subscribedAppFamilies;
  /**
   * Return values of isSubscribed; UNKNOWN means the subscribed set has not loaded yet.
   */
  protected static final int SUBSCRIBED_UNKNOWN = 0;
  protected static final int SUBSCRIBED = 1;
  protected static final int UNSUBSCRIBED = 2;

  /**
   * Callback given the app ID of each edition the user subscribes to from a row.
   */
  public interface EventHandler {
    void onNewEditionSubscription(String appId);
  }

  /**
   * Same as the four-argument constructor with filtering off.
   */
  public AppRowAdapter(DotsActivity context, EditionSearchResponse applications,
      EventHandler eventHandler) {
    this(context, applications, eventHandler, false);
  }

  public AppRowAdapter(final DotsActivity context, EditionSearchResponse applications,
      EventHandler eventHandler, boolean filterSubscribedFamilies) {
    // Resource ID 0 is passed because getView builds its own rows and never uses the
    // ArrayAdapter's default layout.
    super(context, 0);
    this.applications = applications;
    this.eventHandler = eventHandler;
    this.filterSubscribedFamilies = filterSubscribedFamilies;
    // Fills the list at once; subscribedAppFamilies is still null here, so no result is filtered
    // out yet.
    updateApplications();

    layoutInflater = LayoutInflater.from(context);
    util = DotsDepend.getInstance(AndroidUtil.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
    navigator = DotsDepend.getInstance(Navigator.class);
    liveContentUtil = DotsDepend.getInstance(LiveContentUtil.class);
    format = NumberFormat.getNumberInstance();
    activity = context;

      // Async update on the subscribed app families.
      new ResultAsyncTask<Set<String>>(DotsAsyncTask.Queue.DATABASE_READ) {
        @Override
        protected Set<String> doInBackground() {
          Set<String> appFamilyIds = Sets.newHashSet(SubscriptionUtil.getAllSubscribedAppFamilies(context));
          List<ContentValues> breaking = SubscriptionUtil.getBreakingStorySubscriptions(context, false);
          // Each breaking-story subscription row stores a category name, which is mapped to that
          // category's app family ID so those families count as subscribed too.
          for (ContentValues cv : breaking) {
            try {
              appFamilyIds.add(liveContentUtil.getAppFamilyId(DotsCategory.valueOf(
                  cv.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name))));
            } catch (Exception e) {
              LOGD.e("Error trying to convert Category %s, ignoring",
                  cv.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
            }
          }
          return appFamilyIds;
        }

      @Override
      protected void onPostExecute(Set<String> result) {
        subscribedAppFamilies = result;
        // Rebuilding here applies the family filter now that the set is known, and
        // notifyDataSetChanged makes visible rows redraw their buttons.
        updateApplications();
        notifyDataSetChanged();
      }
    }.execute(activity.asyncHelper);
  }

  /**
   * Clears and re-adds results in response order. Example with filtering on: results for families
   * A, B and C with A subscribed; before the read all three are listed because their status is
   * UNKNOWN, after it only B and C.
   */
  private void updateApplications() {
    clear();
    if (applications != null) {
      if (filterSubscribedFamilies) {
        for (EditionSearchResult result : applications.getResultList()) {
          if (isSubscribed(result.getAppFamilyId()) != SUBSCRIBED) {
            add(result);
          }
        }
      } else {
        for (EditionSearchResult result : applications.getResultList()) {
          add(result);
        }
      }
    }
  }

  /**
   * We can't assume that subscribedAppFamilies is non-null unless we check to make sure
   * that the async task to check which appFamilies we're subbed to started and returned
   * first.
   */
  protected int isSubscribed(String appFamilyId) {
    return (subscribedAppFamilies == null) ?
        SUBSCRIBED_UNKNOWN :
        subscribedAppFamilies.contains(appFamilyId) ?
            SUBSCRIBED :
            UNSUBSCRIBED;
  }

  /**
   * Records the family in subscribedAppFamilies right away, before the background write finishes.
   * Only reached from the subscribe button, which is shown only when the status is UNSUBSCRIBED,
   * so the set is non-null by then.
   */
  protected void addSubscription(final EditionSearchResult app) {
    // Breaking-story families are subscribed through their category rather than by family ID.
    if (LiveContentUtil.isBreakingStoryFamily(app.getAppFamilyId())) {
      SubscriptionUtil.addBreakingStorySubscription(getContext(),
          DotsCategory.getCategory(app.getCategory()), true);
    } else {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          // The app ID is searched for an embedded APP_FAMILY ID; if it differs from the result's
          // family ID, only the family subscription is stored, otherwise an app summary with name
          // and icon is stored with it.
          boolean isFakeAppId = !Objects.equal(app.getAppFamilyId(),
              ObjectId.tryFindIdOfType(
                  app.getAppId(), DotsShared.ObjectIdProto.Type.APP_FAMILY));
          if (isFakeAppId) {
            SubscriptionUtil.addSubscription(getContext(), app.getAppFamilyId(), false);
          } else {
            SubscriptionUtil.addSubscriptionAndAppSummary(getContext(), app.getAppFamilyId(),
                app.getAppId(), app.getName(), app.getIconAttachmentId(), false);
          }
        }
      }.execute();
    }
    // Updating the set now lets rows redrawn later show the subscribed button without another
    // database read.
    subscribedAppFamilies.add(app.getAppFamilyId());
  }

  /**
   * Picks the icon from app ID, category and icon attachment ID, sized to the app grid icon
   * dimension.
   */
  protected void setupThumbnail(CacheableAttachmentView thumbnail, EditionSearchResult app) {
    String iconAttachmendId = app.getIconAttachmentId();
    int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
    String appId = app.getAppId();
    DotsCategory category = DotsCategory.getCategory(app.getCategory());
    IconId iconId = IconId.getAppIconId(appId, category, iconAttachmendId);
    iconId.apply(thumbnail, iconSize);
  }

  @Override
  public View getView(final int position, View view, ViewGroup viewGroup) {
    final EditionSearchResult result = getItem(position);
    // Only new rows are built here; recycled views already carry the inflated layout, background
    // and padding, and all per-item state below is set again on every call.
    if (view == null) {
      view = new RelativeLayout(getContext());
      layoutInflater.inflate(R.layout.add_more_edition_row, (RelativeLayout) view, true);
      view.setBackgroundResource(R.drawable.currents_app_row_background);
      ViewManipulation.of(view)
          .setAbsListViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT)
          .setPadding().toDimension(R.dimen.add_more_edition_padding)
          .setPaddingBottom().toDimension(R.dimen.add_more_edition_bottom_padding);
    }
    CacheableAttachmentView thumbnail = (CacheableAttachmentView) view.findViewById(R.id.thumbnail);
    setupThumbnail(thumbnail, result);

    TextView title = (TextView) view.findViewById(R.id.title);
    TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
    title.setText(result.getName());
    subtitle.setText(result.getDescription());
    final Button subscribeButton = (Button) view.findViewById(R.id.subscribe);
    final TextView subscriberNumber = (TextView) view.findViewById(R.id.subscribers);
    final Button alreadySubscribed = (Button) view.findViewById(R.id.subscribed);

    int buttonWidth = getContext().getResources().getDimensionPixelSize(
        R.dimen.add_more_subscribe_button_width);
    subscribeButton.setMinimumWidth(buttonWidth);
    alreadySubscribed.setMinimumWidth(buttonWidth);

    // The plural form is chosen from the count cast to int, while the text shows the full
    // formatted number; for example 1234 subscribers reads "1,234" in a US English locale. With no
    // count, zero is used for both.
    if (result.hasSubscribers()) {
      String totalSubs = format.format(result.getSubscribers());
      subscriberNumber.setText(getContext().getResources().getQuantityString(
          R.plurals.subscribers, (int) result.getSubscribers(), totalSubs));
    } else {
      subscriberNumber.setText(getContext().getResources().getQuantityString(
          R.plurals.subscribers, 0, 0));
    }
    // Every case sets both buttons' visibility, so a recycled row never keeps the state of the
    // item it showed before.
    switch(isSubscribed(result.getAppFamilyId())) {
      case SUBSCRIBED_UNKNOWN:
        // We should have the initialScan of all of the subscribed items soon. Until then,
        // we shouldn't show either button so no misclicks.
        subscribeButton.setVisibility(View.GONE);
        alreadySubscribed.setVisibility(View.GONE);
        break;
      case SUBSCRIBED:
        subscribeButton.setVisibility(View.GONE);
        alreadySubscribed.setVisibility(View.VISIBLE);
        alreadySubscribed.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            navigator.showToc(getContext(), result.getAppId(), true);
          }
        });
        break;
      case UNSUBSCRIBED:
        subscribeButton.setVisibility(View.VISIBLE);
        alreadySubscribed.setVisibility(View.GONE);
        // Set even though the button starts hidden, because the subscribe click below reveals it
        // and it must then open the edition.
        alreadySubscribed.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            navigator.showToc(getContext(), result.getAppId(), true);
          }
        });
        // The click updates this row's buttons directly for immediate feedback; other rows pick up
        // the change from subscribedAppFamilies when redrawn.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            addSubscription(result);
            toastSubscriptionAdded(result);
            eventHandler.onNewEditionSubscription(result.getAppId());
            subscribeButton.setVisibility(View.GONE);
            alreadySubscribed.setVisibility(View.VISIBLE);
          }
        });
        break;
    }
    // Applied to every row, whatever its status.
    setupSubscribeButton(subscribeButton);

    // INVISIBLE keeps the subtitle and count space in the layout for breaking-story rows; other
    // rows must set VISIBLE again because views are recycled.
    if (LiveContentUtil.isBreakingStory(result.getAppId())) {
      subtitle.setVisibility(View.INVISIBLE);
      subscriberNumber.setVisibility(View.INVISIBLE);
    } else {
      subtitle.setVisibility(View.VISIBLE);
      subscriberNumber.setVisibility(View.VISIBLE);
    }

    return view;
  }

  /**
   * For breaking-story families the edition name is replaced by the Breaking Stories title; the
   * message then names the edition and the result's category.
   */
  private void toastSubscriptionAdded(EditionSearchResult result) {
      String name = result.getName();
      if (LiveContentUtil.isBreakingStoryFamily(result.getAppFamilyId())) {
        name = getContext().getResources().getString(DotsCategory.BREAKING_STORIES.titleResource);
      }
    // Provide feedback to the user that the edition was added.
    DotsCategory category = DotsCategory.getCategory(result.getCategory());
    Resources resources = getContext().getResources();
    String message = resources.getString(R.string.subscription_added_in_category, name,
        resources.getString(category.titleResource));
    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * On phones in portrait the label becomes the shorter add string; otherwise the button text is
   * left as it is.
   */
  protected void setupSubscribeButton(Button subscribeButton) {
    if (util.getDeviceCategory() == DeviceCategory.PHONE
        && AndroidUtil.getOrientation(activity) == Orientation.PORTRAIT) {
      subscribeButton.setText(R.string.add);
    }
  }
}
