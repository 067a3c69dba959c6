package com.google.apps.dots.android.dotslib.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;

import java.util.Set;

/**
 * Dialog which shows a list of sections from which the user can select which ones they want to
 * watch.
 */
public class PreferredSectionsDialog extends DotsDialogFragment {

  // true when the list has changed and the user expects it to be committed
  private boolean dirty;

  /**
   * The application context, used for saving in onDismiss instead of the activity.
   */
  private Context appContext;
  private ListView sectionListView;
  private PreferredSectionAdapter adapter;
  private DataSetObserver observer;

  // Argument Keys
  private static final String KEY_APP_ID = "appId";
  private static final String KEY_EDITION_NAME = "editionName";

  // Arguments
  private String appId;
  private String editionName;

  /**
   * Null until the adapter's data has loaded; clicks and saving are ignored until then.
   */
  private Set<String> preferredSectionIds;

  /**
   * appName is stored under the edition-name key and becomes the dialog title.
   */
  public static PreferredSectionsDialog newInstance(String appId, String appName) {
    PreferredSectionsDialog dialog = new PreferredSectionsDialog();

    Bundle args = new Bundle();
    args.putString(KEY_APP_ID, appId);
    args.putString(KEY_EDITION_NAME, appName);
    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    appContext = getActivity().getApplicationContext();

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    final View view = inflater.inflate(R.layout.preferred_sections_dialog, null);

    sectionListView = (ListView) view.findViewById(R.id.section_list);

    // Extract arguments
    Bundle args = getArguments();
    appId = args.getString(KEY_APP_ID);
    editionName = args.getString(KEY_EDITION_NAME);

    // Listen for clicks to update selection.
    sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleSectionSelection(position);
      }
    });

    // Listen for loading completion to update the ListView selection.
    observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        // A content change and an invalidation both reload the checked states; the reload is
        // posted rather than run inside the observer callback.
        onInvalidated();
      }

      @Override
      public void onInvalidated() {
        asyncHelper.post(new Runnable() {
          public void run() {
            loadCheckedStates();
          }
        });
      }
    };

    // Create the adapter to populate the list
    adapter = PreferredSectionAdapter.get(appId, getActivity());
    sectionListView.setAdapter(adapter);
    adapter.registerDataSetObserver(observer);

    // If the adapter already holds data, the checked states are loaded now instead of waiting for
    // a change event.
    if (adapter.hasQueriedOnce()) {
      loadCheckedStates();
    }

    return new AlertDialog.Builder(getActivity())
    .setTitle(editionName)
    .setView(view)
    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dismiss();
      }
    })
    .create();
  }

  private void handleSectionSelection(int position) {
    if (preferredSectionIds != null) {
      String sectionId = adapter.getSectionId(position);

      boolean selected = preferredSectionIds.contains(sectionId);
      boolean isTOC = "toc".equals(sectionId);

      // The ToC is not counted unless it is the section being toggled.
      int numPreferredSections;
      // Example: with {toc, a}, tapping a counts 1, so a stays selected; tapping toc counts 2, so
      // toc can be removed.
      if (!isTOC && preferredSectionIds.contains("toc")) {
        numPreferredSections = preferredSectionIds.size() - 1;
      } else {
        numPreferredSections = preferredSectionIds.size();
      }

      if (selected) {
        // There should always be at least one preferred section.
        if (numPreferredSections > 1) {
          preferredSectionIds.remove(sectionId);
          selected = false;
        }
      } else {
        preferredSectionIds.add(sectionId);
        selected = true;
      }
      sectionListView.setItemChecked(position, selected);
      dirty = true; // triggers a commit
    }
  }

  private void loadCheckedStates() {
    // Each reload takes the adapter's current set, replacing toggles made so far in this dialog.
    preferredSectionIds = adapter.getPreferredSectionIdSet();
    for (int i = 0; i < adapter.getCount(); i++) {
      sectionListView.setItemChecked(i, adapter.isPreferred(i));
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Saved only when the user toggled a section and the set had loaded.
    if (dirty && preferredSectionIds != null) {
      SubscriptionUtil.savePreferredSectionIds(appContext, appId, preferredSectionIds, true);
    }
    super.onDismiss(dialog);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering stops adapter changes from posting reloads to this destroyed dialog.
    adapter.unregisterDataSetObserver(observer);
    // Clear the adapter ref for Garbage Collection
    sectionListView.setAdapter(null);
  }
}
