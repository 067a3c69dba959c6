package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Objects;

/**
 * Provides and caches the DotsDatabase for the current account.
 */
public class DatabaseProvider implements Provider<DotsDatabase>  {
  private final Context appContext;
  private final LocalPreferences prefs;

  /**
   * Static, so every DatabaseProvider instance shares the one cached database and its account
   * hash.
   */
  private static String activeAccountHash;
  private static DotsDatabase activeDatabase;
  private static final Object activeDbLock = new Object();

  public DatabaseProvider(Context context, LocalPreferences prefs) {
    // Application context is used since the static activeDatabase outlives any activity.
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
  }

  @Override
  public DotsDatabase get() {
    // The hash is compared on every call. Any change, including to or from null, drops the cached
    // database and opens the one for the new account.
    String accountHash = prefs.getAccountHash();
    synchronized(activeDbLock) {
      if (!Objects.equal(accountHash, activeAccountHash)) {
        // The account has changed; ensure that the activeDatabase is recreated.
        activeDatabase = null;
      }
      activeAccountHash = accountHash;
      if (activeDatabase == null) {
        activeDatabase = DotsDatabase.getDatabase(appContext, accountHash);
      }
      return activeDatabase;
    }
  }

  /**
   * Closes the active database, if open.
   */
  public void close() {
    synchronized(activeDbLock) {
      if (activeDatabase != null) {
        activeDatabase.close();
        activeDatabase = null;
        // Clearing the hash as well means the next get() always opens a fresh database, even for
        // the same account.
        activeAccountHash = null;
      }
    }
  }
}
