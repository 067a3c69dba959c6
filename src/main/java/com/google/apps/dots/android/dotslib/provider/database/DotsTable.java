/*
 * Base for table definitions: a subclass names its table and may supply one CREATE statement, and
 * getCreationSql puts a DROP TABLE IF EXISTS in front of it, so running that sequence rebuilds the
 * table empty. toProto decodes a blob column of the cursor's current row into a protobuf message.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import android.database.Cursor;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public abstract class DotsTable {
  private static final Logd LOGD = Logd.get(DotsTable.class);

  public static MessageLite toProto(Cursor c, String columnName, MessageLite.Builder builder) {
    byte[] array = c.getBlob(c.getColumnIndex(columnName));
    MessageLite result = null;
    try {
      // mergeFrom adds to whatever the builder already holds, and buildPartial skips the
      // required-field check; on a parse failure the method returns null.
      builder.mergeFrom(array);
      result = builder.buildPartial();
    } catch (InvalidProtocolBufferException e) {
      LOGD.e("Failed to parse a blob from column %s", columnName);
    }
    return result;
  }

  public abstract String getName();

  protected String getCreationSqlStatement() {
    return null;
  }

  static SqlSequence createIndexSql(String indexName, String tableName, Columns column) {
    return (new SqlSequence())
        .add("DROP INDEX IF EXISTS %s;", indexName)
        .add("CREATE INDEX %s ON %s( %s );", indexName, tableName, column);
  }

  public SqlSequence getDestructionSql() {
    return (new SqlSequence())
        .add("DROP TABLE IF EXISTS %s;", getName());
  }

  public SqlSequence getCreationSql() {
    SqlSequence creationSql = getDestructionSql();
    String creationSqlStatement = getCreationSqlStatement();
    if (creationSqlStatement != null) {
      creationSql.add(creationSqlStatement);
    }
    return creationSql;
  }
}
