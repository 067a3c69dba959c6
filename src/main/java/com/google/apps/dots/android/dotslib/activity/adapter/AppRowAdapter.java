/*
 * Shows a list of edition search results, each row with an icon, name, description, subscriber
 * count and a subscribe or subscribed button. The constructor fills the adapter from the search
 * response at once, then reads the subscribed app family ids on a database-read queue, including
 * families mapped from breaking story category subscriptions. When that read finishes, the set is
 * stored, the items are re-added and the list redraws; until then isSubscribed reports unknown and
 * getView hides both buttons. Tapping subscribe writes the subscription, marks the family
 * subscribed in memory, shows a toast, tells the EventHandler and swaps the buttons in place.
 */
package com.google.apps.dots.android.dotslib.activity.adapter;

import android.content.ContentValues;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.IconId;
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
 * AppRowAdapter displays a list of App rows. Typically used on the add more screen
 */
public class AppRowAdapter extends ArrayAdapter<EditionSearchResult> {
  private static final Logd LOGD = Logd.get(AppRowAdapter.class);
  /**
   * The three answers of isSubscribed; SUBSCRIBED_UNKNOWN means the subscription set has not been
   * loaded yet.
   */
  protected static final int SUBSCRIBED_UNKNOWN = 0;
  protected static final int SUBSCRIBED = 1;
  protected static final int UNSUBSCRIBED = 2;

  private final EditionSearchResponse applications;  // The original applications response
  /**
   * Null until the background query started in the constructor delivers its result;
   * addSubscription also adds to it, so rows read as subscribed without requerying.
   */
  private Set<String> subscribedAppFamilies;   // The list of app families we're subscribed to
  /**
   * Locale number formatter for subscriber counts, e.g. 12345 becomes "12,345" in a US locale.
   */
  private final NumberFormat format;
  protected final LayoutInflater layoutInflater;
  private final EventHandler eventHandler;
  protected final DotsActivity activity;

  /**
   * Called after the user taps subscribe on a row, with that row's app id.
   */
  public static interface EventHandler {
    void onNewEditionSubscription(String appId);
  }

  public AppRowAdapter(
      final DotsActivity context,
      EditionSearchResponse applications,
      EventHandler eventHandler) {
    // Resource id 0 is never inflated by ArrayAdapter because getView is overridden and inflates
    // its own row layout.
    super(context, 0);
    this.applications = applications;
    this.eventHandler = eventHandler;
    // Rows appear right away; their buttons stay hidden until the subscription set arrives.
    updateApplications();
    layoutInflater = LayoutInflater.from(context);
    format = NumberFormat.getNumberInstance();
    activity = context;

    // Query the database for the current set of subscribed app families
    new ResultAsyncTask<Set<String>>(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected Set<String> doInBackground() {
        Set<String> appFamilyIds = Sets.newHashSet(SubscriptionUtil
            .getAllSubscribedAppFamilies(context));
        // Breaking story subscriptions are stored per category, so each category is turned into
        // its app family id to count as subscribed.
        List<ContentValues> breaking = SubscriptionUtil.getBreakingStorySubscriptions(context,
            false);
        for (ContentValues cv : breaking) {
          // A row whose category string matches no DotsCategory constant, or fails conversion, is
          // logged and skipped so the rest of the set is still returned.
          try {
            appFamilyIds.add(DotsDepend.liveContentUtil().getAppFamilyId(
                DotsCategory.valueOf(cv.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name))));
          } catch (Exception e) {
            LOGD.e("Error trying to convert Category %s, ignoring", cv
                .getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
          }

        }
        return appFamilyIds;
      }

      @Override
      protected void onPostExecute(Set<String> result) {
        // Once the set is stored, isSubscribed gives real answers; notifyDataSetChanged makes
        // visible rows redraw with the right button.
        subscribedAppFamilies = result;
        updateApplications();
        notifyDataSetChanged();
      };

    }.execute(activity.asyncHelper);
  }

  /**
   * Clears first so repeated calls do not duplicate rows, then adds results in response order; a
   * null response leaves the list empty.
   */
  private void updateApplications() {
    clear();
    if (applications != null) {
      for (EditionSearchResult result : applications.getResultList()) {
        add(result);
      }
    }
  }

  /**
   * Return whether we're subscribed to this app
   *
   * @return - one of SUBSCRIBED_UNKNOWN, SUBSCRIBED, UNSUBSCRIBED
   */
  protected int isSubscribed(String appFamilyId) {

    // Before the set loads every id gives SUBSCRIBED_UNKNOWN; with the set {"f1"}, "f1" gives
    // SUBSCRIBED and "f2" gives UNSUBSCRIBED.
    return (subscribedAppFamilies == null ? SUBSCRIBED_UNKNOWN : subscribedAppFamilies
        .contains(appFamilyId) ? SUBSCRIBED : UNSUBSCRIBED);
  }

  protected void addSubscription(final EditionSearchResult app) {
    // Breaking story families are subscribed by category rather than by family id.
    if (LiveContentUtil.isBreakingStoryFamily(app.getAppFamilyId())) {
      SubscriptionUtil.addBreakingStorySubscription(getContext(),
          DotsCategory.getCategory(app.getCategory()), true);
    } else {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          String appId = app.getAppId();
          // When the APP_FAMILY id found in the app id differs from the result's family id, only
          // the family subscription is written; otherwise the app summary (id, name, icon) is
          // stored with it.
          boolean isFakeAppId = !Objects.equal(app.getAppFamilyId(),
              ObjectId.tryFindIdOfType(appId, DotsShared.ObjectIdProto.Type.APP_FAMILY));
          if (isFakeAppId) {
            SubscriptionUtil.addSubscription(getContext(), app.getAppFamilyId(), false);
          } else {
            SubscriptionUtil.addSubscriptionAndAppSummary(getContext(), app.getAppFamilyId(),
                app.getAppId(), app.getName(), app.getIconAttachmentId(), false);
          }

        }
      }.execute();
    }
    // Marks the family subscribed immediately, before the background write finishes, so redraws
    // show the subscribed button.
    subscribedAppFamilies.add(app.getAppFamilyId());
  }

  protected void setupThumbnail(CacheableAttachmentView thumbnail, EditionSearchResult app) {
    String iconAttachmendId = app.getIconAttachmentId();
    Resources resources = getContext().getResources();
    // Pixel size from the app_grid_icon_size dimension, passed to IconId.apply for the thumbnail.
    int iconSize = resources.getDimensionPixelSize(R.dimen.app_grid_icon_size);

    // Pick the icon from the app id, its category and the attachment id
    String appId = app.getAppId();
    DotsCategory category = DotsCategory.getCategory(app.getCategory());
    IconId iconId = IconId.getAppIconId(appId, category, iconAttachmendId);
    iconId.apply(thumbnail, iconSize);
  }

  /**
   * Row height read from the same dimension resource the list layout uses, for callers sizing the
   * list.
   */
  static public int getRowHeightPixels(Resources resources) {
    return resources.getDimensionPixelSize(R.dimen.app_list_row_height);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    Object item = getItem(position);
    final EditionSearchResult result = (EditionSearchResult) item;

    // If we don't have a view yet, make one
    if (convertView == null) {
      // Inflates only when no recycled row is given; otherwise every field below is rebound on the
      // reused view.
      convertView = layoutInflater.inflate(R.layout.add_more_edition_row, null);
    }

    // Display the icon
    CacheableAttachmentView thumbnail = (CacheableAttachmentView) convertView
        .findViewById(R.id.thumbnail);
    setupThumbnail(thumbnail, result);

    // Set the title and description
    TextView title = (TextView) convertView.findViewById(R.id.title);
    TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
    title.setText(result.getName());
    subtitle.setText(result.getDescription());

    // Display the 'subscribe/subscribed' button and the subscriber count
    final Button subscribeButton = (Button) convertView.findViewById(R.id.subscribe);
    TextView subscriberNumber = (TextView) convertView.findViewById(R.id.subscribers);
    final Button alreadySubscribed = (Button) convertView.findViewById(R.id.subscribed);

    // Make sure the buttons are wide enough
    int buttonWidth = getContext().getResources().getDimensionPixelSize(
        R.dimen.add_more_subscribe_button_width);
    subscribeButton.setMinimumWidth(buttonWidth);
    alreadySubscribed.setMinimumWidth(buttonWidth);

    // The count picks the plural form and is cast to int, e.g. 1 selects the singular form with
    // "1"; a result with no count uses the zero form with 0.
    if (result.hasSubscribers()) {
      String totalSubs = format.format(result.getSubscribers());
      subscriberNumber.setText(getContext().getResources().getQuantityString(R.plurals.subscribers,
          (int) result.getSubscribers(), totalSubs));
    } else {
      subscriberNumber.setText(getContext().getResources().getQuantityString(R.plurals.subscribers,
          0, 0));
    }

    // Each branch sets both buttons' visibility because a recycled row may still show another
    // app's state.
    switch (isSubscribed(result.getAppFamilyId())) {
      case SUBSCRIBED_UNKNOWN:
        subscribeButton.setVisibility(View.GONE);
        alreadySubscribed.setVisibility(View.GONE);
        break;
      case SUBSCRIBED:
        subscribeButton.setVisibility(View.GONE);
        alreadySubscribed.setVisibility(View.VISIBLE);
        // The subscribed button opens this app's table of contents.
        alreadySubscribed.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            DotsDepend.navigator().showToc(getContext(), result.getAppId(), true);
          }
        });
        break;

      case UNSUBSCRIBED:
        subscribeButton.setVisibility(View.VISIBLE);
        alreadySubscribed.setVisibility(View.GONE);
        // Set here too so that after a subscribe tap flips this row, the now visible subscribed
        // button opens the app.
        alreadySubscribed.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            DotsDepend.navigator().showToc(getContext(), result.getAppId(), true);
          }
        });
        // Persists and marks the subscription, toasts, notifies the handler, then swaps the
        // buttons directly without waiting for a redraw.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Add it to our local list of subscribed apps
            addSubscription(result);
            // Show a toast saying we added it
            toastSubscriptionAdded(result);
            // Let our delegate know
            eventHandler.onNewEditionSubscription(result.getAppId());
            subscribeButton.setVisibility(View.GONE);
            alreadySubscribed.setVisibility(View.VISIBLE);
          }
        });
        break;
    }
    // Runs for every row, whichever button the switch left visible.
    setupSubscribeButton(subscribeButton);

    // Breaking story rows hide description and count with INVISIBLE, which keeps their space so
    // row heights match.
    if (LiveContentUtil.isBreakingStory(result.getAppId())) {
      subtitle.setVisibility(View.INVISIBLE);
      subscriberNumber.setVisibility(View.INVISIBLE);
    } else {
      subtitle.setVisibility(View.VISIBLE);
      subscriberNumber.setVisibility(View.VISIBLE);
    }

    return convertView;
  }

  /**
   * Breaking story families are named by the breaking stories title instead of the result name;
   * the message combines the name with the category title.
   */
  private void toastSubscriptionAdded(EditionSearchResult result) {
    String name = result.getName();
    if (LiveContentUtil.isBreakingStoryFamily(result.getAppFamilyId())) {
      name = getContext().getResources().getString(DotsCategory.BREAKING_STORIES.titleResource);
    }
    DotsCategory category = DotsCategory.getCategory(result.getCategory());
    Resources resources = getContext().getResources();
    String message = resources.getString(R.string.subscription_added_in_category, name,
        resources.getString(category.titleResource));
    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * On phones in portrait the label is replaced by the shorter add string; elsewhere the layout's
   * label stays.
   */
  protected void setupSubscribeButton(Button subscribeButton) {
    if (DotsDepend.util().getDeviceCategory() == DeviceCategory.PHONE
        && AndroidUtil.getOrientation(activity) == Orientation.PORTRAIT) {
      subscribeButton.setText(R.string.add);
    }
  }
}
