/*
 * Hands out a single DotsDatabase for the account whose hash is stored in local preferences,
 * opening a new one when that hash changes. The current database and hash are static, so every
 * instance shares them under one lock, and close() resets both so the next get() reopens.
 */
package com.google.apps.dots.android.app.provider;

import android.app.Application;

import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.common.base.Objects;
import com.google.inject.Provider;

/**
 * Provides access to the {@link DotsDatabase}, correctly switching between them upon account
 * change.
 */
public class DatabaseProvider implements Provider<DotsDatabase> {

  private static String activeAccountHash;  // Protected by activeDbLock
  private static DotsDatabase activeDatabase;  // Protected by activeDbLock
  // Protects activeDatabase and activeAccountHash.
  private static final Object activeDbLock = new Object();
  private final Application application;
  private final LocalPreferences prefs;

  public DatabaseProvider(Application application, LocalPreferences prefs) {
    this.application = application;
    this.prefs = prefs;
  }

  /**
   * The hash is read before taking the lock. For example, after "a" switches to "b", the reference
   * is dropped and getDatabase opens the database for "b"; a repeated "b" returns the cached one.
   */
  @Override
  public DotsDatabase get() {
    String accountHash = prefs.getAccountHash();
    synchronized (activeDbLock) {
      if (!Objects.equal(accountHash, activeAccountHash)) {
        activeDatabase = null;
      }
      activeAccountHash = accountHash;
      if (activeDatabase == null) {
        activeDatabase = DotsDatabase.getDatabase(application, accountHash);
      }
      return activeDatabase;
    }
  }

  /**
   * Clearing the hash as well forces the next get() to reopen, even for the same account.
   */
  public void close() {
    synchronized(activeDbLock) {
      if (activeDatabase != null) {
        activeDatabase.close();
        activeDatabase = null;
        activeAccountHash = null;
      }
    }
  }
}
