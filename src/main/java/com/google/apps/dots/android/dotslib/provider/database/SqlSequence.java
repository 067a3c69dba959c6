/*
 * Collects formatted SQL statements and runs them in the order added.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.List;

public class SqlSequence {
  private static final Logd LOGD = Logd.get(SqlSequence.class);

  private final List<String> sqlStatements = Lists.newArrayList();

  public SqlSequence add(String format, Object... args) {
    // Arguments are inserted into the text rather than bound, and the first argument is always a
    // format, so a literal percent sign must be written as %%.
    sqlStatements.add(String.format(format, args));
    return this;
  }

  public void execute(SQLiteDatabase db) {
    for (String statement : sqlStatements) {
      LOGD.d(statement);
      db.execSQL(statement);
    }
  }
}
