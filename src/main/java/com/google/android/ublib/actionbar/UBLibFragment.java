package com.google.android.ublib.actionbar;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * A specialized fragment that helps to synchronize the state between an
 * activity's abstract class and the fragment.
 */
public class UBLibFragment extends Fragment {
    private boolean mHasOptionsMenu;

    /**
     * Calls setHasOptionsMenu for the fragment and keeps the local data in sync
     * with the fragment.
     *
     * @see {@link Fragment#setHasOptionsMenu(boolean)}
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        // Kept locally so the action bar helper can ask whether this fragment contributes menu
        // items.
        mHasOptionsMenu = hasMenu;
        super.setHasOptionsMenu(hasMenu);
        invalidateOptionsMenu();
    }

    private void invalidateOptionsMenu() {
        final Activity activity = getActivity();
        // Only a UBLibActivity owns the helper; while detached there is no activity and nothing
        // happens.
        if (activity instanceof UBLibActivity) {
            final UBLibActivity ublibActivity = (UBLibActivity) activity;
            ublibActivity.getActionBarHelper().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Rebuilds the action bar whenever the fragment adds its own menu items.
        invalidateOptionsMenu();
    }

    boolean getHasOptionsMenu() {
        return mHasOptionsMenu;
    }
}
