/*
 * Keeps track of the selected Google account and its cached auth token, both held in
 * LocalPreferences, and gets tokens from AccountManager. getAuthToken returns the cached token or
 * fetches one with a blocking call and caches it. It first checks that the stored account is still
 * on the device, and if it is not, clears the account and the token. setAccount switches accounts
 * and wipes caches and sync state. maybeSelectSingleAccount picks the device's only Google account
 * if a token for it can be had without user action. Its synchronous form blocks on the callback's
 * monitor until a result arrives or the wait times out.
 */
package com.google.apps.dots.android.app.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.CacheBase;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.app.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;

public class AuthHelper {

  private static final Logd LOGD = Logd.get(AuthHelper.class);

  private final AccountManager accountManager;
  private final LocalPreferences prefs;
  private final String authTokenType;

  public AuthHelper(AccountManager accountManager, LocalPreferences prefs) {
    this.accountManager = accountManager;
    this.prefs = prefs;
    this.authTokenType = getAuthTokenType();
  }

  private String getAuthTokenType() {
    return DotsAuthConstants.AUTH_TOKEN_TYPE;
  }

  /**
   * Returns null when no account is stored. A cached token is returned without asking
   * AccountManager. Otherwise the fetched token, which may be null, is written back so that later
   * calls skip the blocking fetch.
   */
  public String getAuthToken() throws AuthTokenRetrievalException {
    // The result is ignored; the call is made so that an account removed from the device is
    // cleared, along with its token, before the cache is read.
    validateAccount();
    String authToken = prefs.getAuthToken();
    if (authToken == null) {
      Account account = prefs.getAccount();
      if (account == null) {
        // Leave authToken null.
      } else {
        authToken = getAuthTokenFromManager(account);
        prefs.setAuthToken(authToken);
      }
    }
    return authToken;
  }

  public boolean hasAuthToken() {
    String authToken = prefs.getAuthToken();
    return !Strings.isNullOrEmpty(authToken);
  }

  /**
   * Returns the stored account only if AccountManager still lists it. Otherwise it drops the
   * account, flags that account selection must be shown, and invalidates the cached token, so a
   * stale token is never used for a missing account.
   */
  private Account getValidatedAccount() {
    Account account = prefs.getAccount();
    if (!validateAccount(account)) {
      prefs.setAccount(null);
      prefs.setBoolean("showAccountSelection", true);
      invalidateToken();
      account = null;
    }
    return account;
  }

  private boolean validateAccount() {
    return getValidatedAccount() != null;
  }

  /**
   * Compares by Account.equals, so both name and type must match an installed account of the
   * Google type. A null account is treated as not valid.
   */
  private boolean validateAccount(Account account) {
    if (account != null) {
      for (Account installedAccount : accountManager.getAccountsByType(DotsAuthConstants.ACCOUNT_TYPE)) {
        if (installedAccount.equals(account)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Clears the cached copy first, then tells AccountManager to drop it, so the next getAuthToken
   * fetches a new token. It does nothing if no token is cached.
   */
  public void invalidateToken() {
    String authToken = prefs.getAuthToken();
    if (authToken != null) {
      prefs.setAuthToken(null);
      accountManager.invalidateAuthToken(DotsAuthConstants.ACCOUNT_TYPE, authToken);
    }
  }

  /**
   * Pending saved-post changes are committed while the old account is still current. The check
   * then throws IllegalStateException for an account not on the device, but only after that
   * commit.
   */
  public void setAccount(Account account) {
    SavedPostCache savedPostCache = DotsDepend.getInstance(SavedPostCache.class);
    savedPostCache.commitDirtyValues(false, false);
    Preconditions.checkState(validateAccount(account));
    // Preference caches are cleared before the new account is stored, so no data from the previous
    // account carries over.
    prefs.clearCache();

    prefs.setAccount(account);
    prefs.setBoolean("showAccountSelection", false);

    // Clear sync manager global and app states
    DotsDepend.getInstance(SyncManager.class).clearGlobalAndAppStates();

    // Clear authToken
    invalidateToken();

    // Shared content caches and UI state are dropped. The saved-post cache then reloads for the
    // new account as the last step.
    CacheBase.clearAllCaches();
    PreferredSectionAdapter.clearCache();
    CurrentsHomeActivity.clearState();

    savedPostCache.reload(false);
  }

  private String getAuthTokenFromManager(Account account) throws AuthTokenRetrievalException {
    return getAuthTokenFromManager(account, authTokenType);
  }

  private String getAuthTokenFromManager(Account account, String authTokenType)
      throws AuthTokenRetrievalException {
    // notifyAuthFailure is false, so a token that needs user consent gives no notification.
    // getResult blocks until the authenticator answers, so this path must not run on the main
    // thread.
    AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, authTokenType, false, null, null);
    try {
      // Gives null if the result bundle has no token entry.
      String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
      return authToken;
    } catch (OperationCanceledException e) {
      LOGD.e("OperationCanceledException while retrieving auth token: %s", e.getMessage());
      throw AuthTokenRetrievalException.create(e);
    } catch (AuthenticatorException e) {
      LOGD.w("AuthenticatorException while retrieving auth token: %s", e.getMessage());
      throw AuthTokenRetrievalException.create(e);
    } catch (IOException e) {
      LOGD.w("IOException while retrieving auth token: %s", e.getMessage());
      throw AuthTokenRetrievalException.create(e);
    }
  }

  public Account[] getAllGoogleAccounts() {
    // Null entries are dropped from the list of accounts of the Google type.
    return AndroidUtil.filterNonNull(Account.class,
        accountManager.getAccountsByType(DotsAuthConstants.ACCOUNT_TYPE));
  }

  public void addAccount(Activity activity, boolean allowSkip,
      AccountManagerCallback<Bundle> callback) {
    Bundle options = new Bundle();
    // The allowSkip option is added only when true, so an absent key means skipping is not
    // allowed.
    if (allowSkip) {
      options.putBoolean("allowSkip", allowSkip);
    }
    accountManager.addAccount(DotsAuthConstants.ACCOUNT_TYPE, authTokenType, null, options,
        activity, callback, null);
  }

  public void getAuthTokenForeground(Activity activity, final Account account,
      AccountManagerCallback<Bundle> callback, final Handler handler) throws AuthenticatorException {
    String authTokenType = this.authTokenType;
    Bundle options = new Bundle();
    // Passing the activity lets AccountManager start any consent or credential screen itself. The
    // result goes to the callback on the handler's thread.
    AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, authTokenType,
        options, activity, callback, handler);
    if (future == null) {
      throw new AuthenticatorException("Received null auth token.");
    }
  }

  @SuppressLint("NewApi")
  public void getAuthTokenBackground(final Account account,
 final AccountManagerCallback<Bundle> callback,
      final Handler handler) {
    String authTokenType = this.authTokenType;
    // The options-bundle overload exists only from Ice Cream Sandwich on; older releases use the
    // older overload. Both pass notifyAuthFailure=false, so no prompt is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Bundle options = new Bundle();
      accountManager.getAuthToken(account, authTokenType, options, false, callback, handler);
    } else {
      accountManager.getAuthToken(account, authTokenType, false, callback, handler);
    }
  }

  /**
   * Checks if a new account needs to be selected and if not, checks if there's a single
   * account on the device that the user can authenticate without any action. If so, sets it as
   * current account.
   */
  public void maybeSelectSingleAccount(final ErrorHandledCallback<Boolean> callback) {
    LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
    Account account = prefs.getAccount();
    // An account is already selected, so none is picked, and false is reported.
    if (account != null) {
      callback.onSuccess(false);
    } else {
      LOGD.d("No account currently selected");
      final Account[] accounts = getAllGoogleAccounts();
      // Only a device with exactly one Google account qualifies. Zero accounts or several report
      // false at once.
      if (accounts != null && accounts.length == 1) {
        LOGD.d("Exactly one account available, checking if we're authorized to use it without " +
            "manual user action");
        getAuthTokenBackground(accounts[0], new AccountManagerCallback<Bundle>() {
          @Override
          public void run(AccountManagerFuture<Bundle> future) {
            try {
              if (future != null && future.getResult() != null) {
                // A token in the result means the account can be used without user action, so it
                // is selected. A missing token leaves the selection unchanged.
                if (future.getResult().get(AccountManager.KEY_AUTHTOKEN) != null) {
                  LOGD.d("Authentication succeeded, automatically setting account");
                  setAccount(accounts[0]);
                  callback.onSuccess(true);
                } else {
                  LOGD.w("Authentication failed, will not set an account");
                  callback.onSuccess(false);
                }
              }
            } catch (AuthenticatorException e) {
              LOGD.e(e, "getAuthToken failed with AuthenticatorException");
              callback.onSuccess(false);
            } catch (OperationCanceledException e) {
              LOGD.e(e, "getAuthToken failed with OperationCanceledException");
              callback.onSuccess(false);
            } catch (IOException e) {
              LOGD.e(e, "getAuthToken failed with IOException");
              callback.onSuccess(false);
            }
          }
        }, null);
      } else {
        callback.onSuccess(false);
      }
    }
  }

  /**
   * Returns true only if an account was selected within timeoutMs. A timeout or an interrupt
   * leaves the default false. The callback runs on its own monitor, the same one the caller holds,
   * so notify reaches this wait.
   */
  public boolean maybeSelectSingleAccountSynchronous(int timeoutMs) {
    final boolean returnValue[] = new boolean[1];
    // Set once the callback has fired, so we don't wait for a notification that already happened.
    final boolean done[] = new boolean[1];
    final ErrorHandledCallback<Boolean> callback = new ErrorHandledCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean result) {
        synchronized (this) {
          returnValue[0] = result;
          done[0] = true;
          notify();
        }
      }
    };
    synchronized (callback) {
      maybeSelectSingleAccount(callback);
      try {
        if (!done[0]) {
          // wait releases the monitor, so the callback, running on another thread, can enter
          // onSuccess and notify.
          callback.wait((long) timeoutMs);
        }
      } catch (InterruptedException e) {

      }
    }
    return returnValue[0];
  }

  public boolean maybeSelectSingleAccountSynchronous() {
    // Waits at most 5000 ms.
    return maybeSelectSingleAccountSynchronous(5000);
  }
}
