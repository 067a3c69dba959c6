/*
 * Lets the user pick a Google account on the device, or add one, then authorizes it and opens the
 * start activity. Each onResume reloads the accounts; with none, it launches the add-account flow
 * and finishes. An account created through that flow is picked automatically once it appears in a
 * later refresh. Selecting an account requests an auth token in the foreground, with the callback
 * delivered through a UI-thread Handler. On success the account is stored; if it replaces a
 * different stored account, sync is cancelled and the database closed first, behind a progress
 * dialog.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseProvider;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Activity for displaying user accounts and allowing the user to add one.
 */
public class AccountSelectionActivity extends ListActivity {

  private static final Logd LOGD = Logd.get(AccountSelectionActivity.class);

  private static final int DIALOG_AUTHENTICATION_FAILURE = 0;
  private static final int DIALOG_NO_NETWORK = 1;
  private static final int DIALOG_PROGRESS = 2;
  /**
   * When true and exactly one Google account exists, onCreate selects it straight away and never
   * builds the list layout.
   */
  public static final String EXTRA_ALLOW_AUTO_SIGNIN = "allowAutoSignin";

  private LocalPreferences prefs;
  private Navigator navigator;
  private AuthHelper authHelper;
  private DatabaseProvider databaseProvider;

  private ListView accountList;
  private Button addAccountButton;
  private Handler handler;

  private Account[] accounts = new Account[0];

  /** Account added through the add-account flow, selected once it shows up in the list. */
  private String createdAccountName;
  private String createdAccountType;

  private AccountsAdapter accountListAdapter;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Get some references.
    prefs = DotsDepend.prefs();
    navigator = DotsDepend.navigator();
    authHelper = DotsDepend.authHelper();
    databaseProvider = DotsDepend.databaseProvider();

    handler = new Handler();

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Created before the auto-signin branch because onResume still calls refreshAccounts, which
    // fills this adapter, even when that branch returned early.
    accountListAdapter = new AccountsAdapter(this);

    if (getIntent().getBooleanExtra(EXTRA_ALLOW_AUTO_SIGNIN, false)) {
      accounts = authHelper.getAllGoogleAccounts();
      if (accounts.length == 1) {
        // If there is only one account, just log them in.
        selectAccount(accounts[0]);
        // Returning skips setContentView and all list setup; the rest of the flow runs in the
        // token callback.
        return;
      }
    }

    setContentView(R.layout.account_selection);

    // Make the listview background visible on Froyo and earlier.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
      findViewById(R.id.account_selection).setBackgroundColor(Color.BLACK);
    }

    addAccountButton = (Button) findViewById(R.id.add_account_button);
    addAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes true for showSetupSkip, while the zero-account path in refreshAccounts passes
        // false.
        addAccountClick(true);
      }
    });

    addAccountButton.setEnabled(true);
    accountList = getListView();

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View headerView = inflater.inflate(R.layout.account_selection_header, null);
    TextView body = (TextView) headerView.findViewById(R.id.description_text);
    body.setText(ResourceResolver.getAccountSelectionBody());
    // Non-selectable header holding the description. Headers count as list positions, which is why
    // onListItemClick reads the account from the row tag rather than from the position.
    accountList.addHeaderView(headerView, null, false);
    // Force list to show header even if there are a lot of items.
    accountList.addHeaderView(new View(this));

    accountList.setEmptyView(findViewById(R.id.empty_view));
    accountList.setAdapter(accountListAdapter);

    // Disable the default cache color hint on account list.
    accountList.setCacheColorHint(0);
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshAccounts();
  }

  @Override
  public void onStart() {
    super.onStart();
    DotsApplication.setVisible(true);
  }

  @Override
  public void onStop() {
    super.onStop();
    DotsApplication.setVisible(false);
  }

  @Override
  protected void onDestroy() {
    LOGD.i("onDestroy: %s", getClass().getSimpleName());
    super.onDestroy();
  }

  public void refreshAccounts() {
    accounts = authHelper.getAllGoogleAccounts();
    if (accounts.length == 0) {
      // No valid accounts logged in, user needs to add an account.
      addAccountClick(false);

      // Also finish this activity so that users don't press 'back' and get
      // somewhere random.
      finish();
    }

    onAccountsChanged();

    // Look in the new accounts for the account that was just added.
    if (createdAccountName != null && createdAccountType != null) {
      // Name and type are matched ignoring case. The pending values are cleared before selecting,
      // so a later onResume does not select the account a second time.
      for (Account account : accounts) {
        if (createdAccountName.equalsIgnoreCase(account.name)
            && createdAccountType.equalsIgnoreCase(account.type)) {
          createdAccountName = null;
          createdAccountType = null;

          accountListAdapter.notifyDataSetChanged();
          // Example: the user adds an account, returns here, onResume refreshes, and this loop
          // selects the new account without a tap.
          selectAccount(account);
          return;
        }
      }
    }
  }

  private void addAccountClick(boolean showSetupSkip) {
    AccountManagerCallback<Bundle> future = new AccountManagerCallback<Bundle>() {
      @Override
      public void run(AccountManagerFuture<Bundle> future) {
        // A cancelled flow leaves any earlier pending account untouched, and so do the swallowed
        // exceptions below.
        if (!future.isCancelled()) {
          try {
            Bundle result = future.getResult();
            String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
            boolean setupSkipped = result.getBoolean("setupSkipped");
            // A skipped setup, or a result missing the name or type, clears the pending account so
            // nothing is auto-selected.
            if (setupSkipped || accountName == null || accountType == null) {
              createdAccountName = null;
              createdAccountType = null;
            } else {
              createdAccountName = accountName;
              createdAccountType = accountType;
            }
          } catch (OperationCanceledException e) {
            // This is the normal case if the user doesn't complete flow.
          } catch (IOException e) {

          } catch (AuthenticatorException e) {

          }
        }
      }
    };
    // The callback only records the account; selection happens in refreshAccounts when this
    // activity resumes.
    authHelper.addAccount(this, showSetupSkip, future);
  }

  private void selectAccount(Account account) {
    try {
      // Passing the UI-thread handler makes GetAuthTokenCallback run on the main thread, which it
      // asserts. An AuthenticatorException thrown here is only logged and leaves the user on this
      // screen.
      authHelper.getAuthTokenForeground(this, account, new GetAuthTokenCallback(account), handler);
    } catch (AuthenticatorException e) {
      LOGD.d("getAuthToken failed " + e);
    }
  }

  private void authenticationSuccess(final Account account) {
    LOGD.i("authenticationSuccess " + account.name);

    Account existingAccount = prefs.getAccount();

    // A first sign-in with no stored account, or picking the same account again, takes the direct
    // path without touching sync or the database.
    boolean possibleAccountChange = (existingAccount != null) && !existingAccount.equals(account);

    DotsActivity.hideAccountProblemNotification(this);

    if (possibleAccountChange) {
      // Remembered so the finish runnable dismisses only a dialog that was really shown;
      // dismissDialog on an id never shown throws IllegalArgumentException.
      final boolean progressDialogOpened = tryShowDialog(DIALOG_PROGRESS);
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        public void doInBackground() {
          // Sync is cancelled before the database is closed, both off the UI thread on the
          // database-write queue. The finish step is then posted back to the UI handler because it
          // dismisses a dialog and starts an activity.
          DotsDepend.syncUtil().cancelSyncNow(true);
          databaseProvider.close();
          handler.post(new AuthenticationSuccessFinishRunnable(account, progressDialogOpened));
        }
      }.execute();
    } else {
      // Runs synchronously on the UI thread, since nothing has to be torn down first.
      new AuthenticationSuccessFinishRunnable(account, false).run();
    }
  }

  private class AuthenticationSuccessFinishRunnable implements Runnable {

    private final Account account;
    private final boolean progressDialogOpened;

    private AuthenticationSuccessFinishRunnable(Account account, boolean progressDialogOpened) {
      super();
      this.account = account;
      this.progressDialogOpened = progressDialogOpened;
    }

    @Override
    public void run() {
      // Stored first, so the content-service notice and the periodic-sync update below apply to
      // this account.
      authHelper.setAccount(account);

      if (DotsDepend.isMagazines()) {
        // Notify the content service it's ok to start for the new account.
        MagazinesUserContentService.notifyContentChanged(AccountSelectionActivity.this);
      }

      if (progressDialogOpened) {
        dismissDialog(DIALOG_PROGRESS);
      }

      // Enable periodic sync on the new account in case it's off.
      new QueueTask(DotsAsyncTask.Queue.DISK) {
        @Override
        public void doInBackground() {
          DotsSyncService.updatePeriodicSync(AccountSelectionActivity.this, prefs);
        }
      }.execute();

      // Does not wait for the periodic-sync task, which may still be running on the disk queue
      // after this activity finishes.
      navigateHomeAndFinish();
    }
  }

  private void navigateHomeAndFinish() {
    // Hands this activity's own launch intent to showStartActivity, then finishes so that back
    // does not return to this screen.
    navigator.showStartActivity(AccountSelectionActivity.this, getIntent());
    finish();
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {

    Dialog dialog;

    // Non-cancelable, so it stays up until the finish runnable dismisses it after the database
    // work.
    if (id == DIALOG_PROGRESS) {
      // Progress dialog
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getResources().getString(R.string.loading));
      progressDialog.setCancelable(false);
    } else {
      LOGD.e("Authentication failed");
      dialog = null;

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setPositiveButton(R.string.ok, null);

      switch (id) {
      case DIALOG_AUTHENTICATION_FAILURE:
        dialogBuilder.setTitle(R.string.authentication_failure).setMessage(
            R.string.authentication_failure_error);
        dialog = dialogBuilder.create();
        break;

      case DIALOG_NO_NETWORK:
        dialogBuilder.setTitle(R.string.no_network_connection).setMessage(
            R.string.authentication_failure_no_network);
        dialog = dialogBuilder.create();
        break;

      // Any id other than the two alert ids leaves dialog null, and null is returned.
      default:
        break;
      }
    }

    return dialog;
  }

  private boolean tryShowDialog(int id) {
    boolean success = true;
    try {
      showDialog(id);
    } catch (WindowManager.BadTokenException e) {
      // The dialog is not shown if the window is no longer valid; don't crash.
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * Called when the account list is updated.
   */
  private void onAccountsChanged() {
    // Rebuilds the adapter from the current array; each add notifies the list.
    accountListAdapter.clear();
    for (Account account : accounts) {
      accountListAdapter.add(account);
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Header views carry no tag.
    if (v.getTag() == null) {
      return;
    }
    // Only rows inflated by AccountsAdapter carry a ViewHolder tag, so the cast holds for any
    // tagged view.
    Account account = ((AccountsAdapter.ViewHolder) v.getTag()).account;

    accountListAdapter.notifyDataSetChanged();
    selectAccount(account);
  }

  private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

    private final Account account;

    public GetAuthTokenCallback(Account account) {
      this.account = account;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
      // This should only ever be called on the UI thread since it's requested
      // with a Handler tied to the UI thread.
      Preconditions.checkState(AndroidUtil.isMainThread(AccountSelectionActivity.this));

      // A returned bundle means success. A null bundle or an AuthenticatorException shows the
      // authentication-failure dialog, and an IOException shows the no-network dialog. A cancelled
      // request is only logged, and a null future does nothing.
      boolean noResult = true;
      if (result != null) {
        try {
          Bundle bundle = result.getResult();
          noResult = bundle == null;
          if (!noResult) {
            authenticationSuccess(account);
          } else {
            tryShowDialog(DIALOG_AUTHENTICATION_FAILURE);
          }
        } catch (OperationCanceledException e) {
          LOGD.d("getResult failed " + e);
        } catch (AuthenticatorException e) {
          LOGD.d("getResult failed " + e);
          tryShowDialog(DIALOG_AUTHENTICATION_FAILURE);
        } catch (IOException e) {
          LOGD.d("getResult failed " + e);
          tryShowDialog(DIALOG_NO_NETWORK);
        }
      }
    }
  }

  private static class AccountsAdapter extends ArrayAdapter<Account> {

    private static final int ITEM_RESOURCE_ID = R.layout.account_selection_list_item;

    private final LayoutInflater layoutInflater;

    public AccountsAdapter(Context context) {
      // The -1 text view id is never used, because getView below inflates and binds rows itself.
      super(context, ITEM_RESOURCE_ID, -1);
      layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = layoutInflater.inflate(ITEM_RESOURCE_ID, parent, false);
        // One holder is created per inflated row and reused whenever the list recycles that view.
        view.setTag(new ViewHolder(view));
      }

      ViewHolder vh = (ViewHolder) view.getTag();
      Account account = getItem(position);

      // Reassigned on every bind because a recycled row may have shown a different account;
      // onListItemClick reads this field.
      vh.account = account;

      vh.title.setText(account.name);

      return view;
    }

    private class ViewHolder {

      private Account account;

      private final TextView title;

      public ViewHolder(View view) {
        this.title = (TextView) view.findViewById(R.id.title);
      }
    }
  }
}
