package com.google.apps.dots.android.dotslib.auth;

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

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;

/**
 * Helper class for dealing with authentication via the
 * {@link AccountManager}.
 *
 */
public class AuthHelper {

  private static final Logd LOGD = Logd.get(AuthHelper.class);

  private final AccountManager accountManager;
  private final LocalPreferences prefs;
  private final SyncManager syncManager;
  private final String authTokenType;

  public AuthHelper(AccountManager accountManager, LocalPreferences prefs, SyncManager syncManager) {
    this.accountManager = accountManager;
    this.prefs = prefs;
    this.syncManager = syncManager;
    // authTokenType is fixed at construction, and every token request and addAccount call here
    // uses this same type.
    this.authTokenType = getAuthTokenType();
  }

  private String getAuthTokenType() {
    return "print";
  }

  public String getAuthToken() throws AuthTokenRetrievalException {
    // If the stored account is no longer installed, this clears it and the cached token. The
    // lookups below then find null, and the method returns null without asking AccountManager.
    validateAccount();
    String authToken = prefs.getAuthToken();
    // A cached token is returned as is. Only when none is stored is AccountManager asked, and its
    // result is cached even when that result is null.
    if (authToken == null) {
      Account account = prefs.getAccount();
      if (account != null) {
        authToken = getAuthTokenFromManager(account);
        prefs.setAuthToken(authToken);
      }
    }
    return authToken;
  }

  public boolean hasAuthToken() {
    String authToken = prefs.getAuthToken();
    // A stored empty string counts as having no token.
    return !Strings.isNullOrEmpty(authToken);
  }

  /** Checks that the account authorized in the preferences is installed on the device. */
  private Account getValidatedAccount() {
    Account account = prefs.getAccount();
    // A missing or uninstalled account resets the selection: the account is cleared, the account
    // picker is flagged to show, and the cached token is invalidated.
    if (!validateAccount(account)) {
      prefs.setAccount(null);
      prefs.setBoolean("showAccountSelection", true);
      invalidateToken();
      account = null;
    }
    return account;
  }

  /**
   * Checks that the account authorized in the preferences is installed on the device,
   * @return true if valid, false otherwise.
   */
  private boolean validateAccount() {
    return getValidatedAccount() != null;
  }

  /** Returns true if the input account is installed on the device. */
  private boolean validateAccount(Account account) {
    boolean valid = false;
    if (account != null) {
      // The comparison uses Account.equals, which matches on both name and type.
      Account[] accounts = accountManager.getAccountsByType("com.google");
      for (Account installedAccount : accounts) {
        if (installedAccount.equals(account)) {
          return true;
        }
      }
    }
    return valid;
  }

  public void invalidateToken() {
    String authToken = prefs.getAuthToken();
    if (authToken != null) {
      // The local copy is cleared first. Invalidating in AccountManager also drops its cached
      // copy, so the next request returns a fresh token instead of the same one.
      prefs.setAuthToken(null);
      accountManager.invalidateAuthToken("com.google", authToken);
    }
  }

  /** Call this to initialize a user account. Removes all data associated with the
   * previous account. Use {@link #validateAccount(Account)} to check if the account exists.
   *
   * @param account - Must be valid account or else throws {@link IllegalStateException}.
   */
  public void setAccount(Account account) {
    // Throws IllegalStateException before anything is cleared, so a rejected account leaves the
    // previous state intact.
    Preconditions.checkState(validateAccount(account));
    // Clear any previous account related preferences.
    prefs.clearCache();
    prefs.setAccount(account);
    prefs.setBoolean("showAccountSelection", false);

    syncManager.clearGlobalAndAppStates();
    // The old token belongs to the previous account. Dropping it makes the next getAuthToken fetch
    // one for the new account.
    invalidateToken();
    DotsDepend.clearCaches();
  }

  private String getAuthTokenFromManager(Account account) throws AuthTokenRetrievalException {
    return getAuthTokenFromManager(account, authTokenType);
  }

  /**
   * Blocking call to retrieve an authentication token from the {@link AccountManager}.
   * Don't call from a main thread.
   */
  private String getAuthTokenFromManager(Account account, String authTokenType) throws AuthTokenRetrievalException {
    // notifyAuthFailure is false, so nothing is posted when the user must grant access. The result
    // bundle then has no "authtoken" and null is returned. getResult blocks until AccountManager
    // answers.
    AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, authTokenType,
        false, null, null);
    String authToken;
    try {
      authToken = future.getResult().getString("authtoken");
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
    return authToken;
  }

  /**
   * Returns all Google accounts configured on this android device.
   */
  public Account[] getAllGoogleAccounts() {
    Account[] accounts = accountManager.getAccountsByType("com.google");
    return AndroidUtil.filterNonNull(Account.class, accounts);
  }

  /**
   * Starts the flow to add a new Google account.
   */
  public void addAccount(Activity activity, boolean allowSkip,
      AccountManagerCallback<Bundle> callback) {
    Bundle options = new Bundle();
    if (allowSkip) {
      // The key is added only when true and is otherwise absent from options.
      options.putBoolean("allowSkip", allowSkip);
    }
    accountManager.addAccount("com.google", authTokenType, null /* requiredFeatures */,
        options, activity, callback, null /* handler */);
  }

  /**
   * Non-blocking call to retrieve an authentication token from the {@link AccountManager}.
   * This call MAY open a dialog in the clients UI, and should only be called from the UI thread
   * of an Activity, not from any background threads or processes.
   */
  public void getAuthTokenForeground(Activity activity, Account account,
      AccountManagerCallback<Bundle> callback, Handler handler) throws AuthenticatorException {
    String authTokenType = this.authTokenType;
    Bundle options = new Bundle();
    // Passing the activity lets AccountManager start any needed permission prompt itself.
    AccountManagerFuture<Bundle> future =
        accountManager.getAuthToken(account, authTokenType, options, activity, callback, handler);
    if (future == null) {
      throw new AuthenticatorException("Received null auth token.");
    }
  }

  /**
   * Non-blocking call to retrieve an authentication token from the {@link AccountManager}.
   * This call can safely be run on a background thread.
   */
  @SuppressLint("NewApi")
  public void getAuthTokenBackground(Account account, AccountManagerCallback<Bundle> callback,
      Handler handler) {
    String authTokenType = this.authTokenType;
    // The overload taking an options Bundle exists only from Ice Cream Sandwich, hence the NewApi
    // suppression. Older releases use the overload without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Bundle options = new Bundle();
      accountManager.getAuthToken(account, authTokenType, options, false /* notifyAuthFailure */,
          callback, handler);
    } else {
      accountManager.getAuthToken(account, authTokenType, false, callback, handler);
    }
  }

  /**
   * Selects the sole Google account available on this device if no account is selected yet
   * and a token can be obtained for it without user interaction.
   * The callback receives true if an account was automatically selected.
   */
  public void maybeSelectSingleAccount(final ErrorHandledCallback<Boolean> callback) {
    Account account = prefs.getAccount();
    // An existing selection is left alone and reported as false.
    if (account != null) {
      callback.onSuccess(false);
    } else {
      LOGD.d("No account currently selected");
      final Account[] accounts = getAllGoogleAccounts();
      // With zero or several accounts the user has to choose, so nothing is selected.
      if ((accounts != null) && (accounts.length == 1)) {
        LOGD.d("Exactly one account available, checking if we're "
               + "authorized to use it without manual user action");
        this.getAuthTokenBackground(accounts[0], new AccountManagerCallback<Bundle>() {

          // Async callback from AccountManager#getAuthToken.
          @Override
          public void run(AccountManagerFuture<Bundle> bundleFuture) {
            try {
              // If we got a token, we're authorized and can auto-select their one account.
              if ((bundleFuture != null) && (bundleFuture.getResult() != null)) {
                if (bundleFuture.getResult().get("authtoken") != null) {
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
        }, null /* handler */);
      } else {
        callback.onSuccess(false);
      }
    }
  }

  /**
   * Synchronous version of {@link #maybeSelectSingleAccount(ErrorHandledCallback)} with custom timeout.
   */
  public boolean maybeSelectSingleAccountSynchronous(int timeoutMS) {
    final boolean[] returnValue = new boolean[1];
    final boolean[] done = new boolean[1];
    ErrorHandledCallback<Boolean> callback = new ErrorHandledCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
          // Synchronizes on the callback object, the same monitor the waiting thread holds.
          synchronized (this) {
            returnValue[0] = result;
            done[0] = true;
            this.notify();
          }
        }
      };

    // The lock is held while the request starts. A callback on another thread therefore blocks
    // until wait releases the monitor, so its notify cannot be lost.
    synchronized (callback) {
      maybeSelectSingleAccount(callback);
      try {
        // The callback may already have run on this thread.
        if (!done[0]) {
          // A timeoutMS of 0 waits with no limit, as Object.wait does. A negative value makes wait
          // throw IllegalArgumentException.
          callback.wait(timeoutMS);
        }
      } catch (InterruptedException e) {
        // Return whatever result has been recorded so far.
      }
    }
    // Returns false when the timeout passes or the thread is interrupted before a result arrives.
    return returnValue[0];
  }

  /**
   * Synchronous version of {@link #maybeSelectSingleAccount(ErrorHandledCallback)}.
   */
  public boolean maybeSelectSingleAccountSynchronous() {
    return maybeSelectSingleAccountSynchronous(5000);
  }
}
