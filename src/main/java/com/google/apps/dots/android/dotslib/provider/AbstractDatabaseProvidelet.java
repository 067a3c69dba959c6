/*
 * Gives subclasses a Context and, through getDatabase, the DotsSqliteDatabase that
 * databaseProvider currently supplies; subclasses build their provider operations on top of it.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;

import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

/**
 * A {@link Providelet} backed by the database of the current account. Operations a subclass does
 * not override throw UnsupportedOperationException.
 */
public abstract class AbstractDatabaseProvidelet extends AbstractProvidelet {
  private final Context context;
  private final Provider<DotsDatabase> databaseProvider;

  public AbstractDatabaseProvidelet(Context context, Provider<DotsDatabase> databaseProvider) {
    this.context = context;
    this.databaseProvider = databaseProvider;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Asks the provider on every call, so a change of account switches to that account's database.
   */
  public DotsSqliteDatabase getDatabase() {
    // Callers should fetch the database inside each operation rather than keep it in a field, or
    // they may keep using an earlier account's database.
    return databaseProvider.get().getDatabase();
  }
}
