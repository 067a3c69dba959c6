/*
 * Base for table definitions, where subclasses give a name and a create statement and this class
 * builds drop-then-create SQL, index statements, and protocol buffer values read from cursor
 * blobs.
 */
package com.google.apps.dots.android.app.provider.database;

import android.database.Cursor;

import com.google.apps.dots.android.app.util.Logd;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

/**
 * Metadata required for creating database tables.
 */
public abstract class DotsTable {

  private static final Logd LOGD = Logd.get(DotsTable.class);

  public abstract String getName();

  /**
   * Merges the named blob column of the current row into the builder and builds without checking
   * required fields, returning null after logging a parse error.
   */
  public static MessageLite toProto(Cursor cursor, String column, MessageLite.Builder message) {
    MessageLite proto = null;
    byte[] blob = cursor.getBlob(cursor.getColumnIndex(column));
    try {
      message.mergeFrom(blob);
      proto = message.buildPartial();
    } catch (InvalidProtocolBufferException e) {
      LOGD.e("Failed to parse a blob from column %s", column);
    }
    return proto;
  }

  /**
   * Dropping the index first lets the sequence run again without failing.
   */
  static SqlSequence createIndexSql(String indexName, String tableName, Columns column) {
    return new SqlSequence()
        .add("DROP INDEX IF EXISTS %s;", indexName)
        .add("CREATE INDEX %s ON %s( %s );", indexName, tableName, column);
  }

  public SqlSequence getDestructionSql() {
    return new SqlSequence().add("DROP TABLE IF EXISTS %s;", getName());
  }

  /**
   * Because the drop comes first, running this wipes the table's existing rows, and a subclass
   * returning null gets only the drop.
   */
  public SqlSequence getCreationSql() {
    SqlSequence sql = getDestructionSql();
    String creationSql = getCreationSqlStatement();
    if (creationSql != null) {
      sql.add(creationSql);
    }
    return sql;
  }

  protected String getCreationSqlStatement() {
    return null;
  }


}
