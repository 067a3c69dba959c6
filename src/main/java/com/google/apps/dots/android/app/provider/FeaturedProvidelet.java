/*
 * Serves the featured table through the shared providelet logic, binding it to FeaturedTable's
 * table name and its _id primary key; it overrides nothing, so all behavior comes from
 * BaseProvidelet.
 */
package com.google.apps.dots.android.app.provider;

import android.content.Context;

import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.apps.dots.android.app.provider.database.FeaturedTable;
import com.google.inject.Provider;

/**
 * Provides access to the featured magazines
 */
public class FeaturedProvidelet extends BaseProvidelet {

  public FeaturedProvidelet(Context context, Provider<DotsDatabase> databaseProvider) {
    super(context, databaseProvider, FeaturedTable.TABLE_NAME, FeaturedTable.PRIMARY_KEY);
  }
}
