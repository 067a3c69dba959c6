/*
 * Switches the signed-in account and resets the saved-post, preferred-section and home screen
 * state tied to the old one. Pending saved-post changes are committed first, then the base helper
 * changes account, and only then are the caches cleared and the saved posts reloaded.
 */
package com.google.apps.dots.android.currents.auth;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.SyncManager;

/**
 * Auth helper that also resets saved posts, preferred sections and home state when the account
 * changes.
 */
public class CurrentsAuthHelper extends AuthHelper {
  protected final SavedPostCache savedPostCache;

  public CurrentsAuthHelper(AccountManager accountManager, LocalPreferences localPreferences,
      SyncManager syncManager, SavedPostCache savedPostCache) {
    super(accountManager, localPreferences, syncManager);
    this.savedPostCache = savedPostCache;
  }

  @Override
  public void setAccount(Account account) {
    // This runs before the account changes so that pending saved-post edits are written while the
    // old account is still current.
    savedPostCache.commitDirtyValues(false, false);
    super.setAccount(account);
    // Both caches are cleared after the switch, so nothing read under the old account is shown
    // under the new one.
    PreferredSectionAdapter.clearCache();
    CurrentsHomeActivity.clearState();
    // The reload comes last so it reads under the new account.
    savedPostCache.reload(false);
  }
}
