/*
 * Opens one SQLite database per account, named from the account, the schema version and a non-prod
 * server type, and builds its schema from a fixed table list. Before opening, getDatabase renames
 * the newest older file to the current version's name if that version can be upgraded, and deletes
 * it otherwise. It then opens the database once to check its version, and deletes the file if the
 * open fails or the version is wrong. New files get tables, indices, the posts trigger and a
 * needsSync flag; upgrades and downgrades rename the old tables, rebuild the schema and copy the
 * shared columns across.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to create and upgrade the Dots database.
 */
public class DotsDatabase extends SQLiteOpenHelper {
  private static final Logd LOGD = Logd.get(DotsDatabase.class);
  /**
   * Base of every file name; getDatabaseNameForVersion appends the account, the version and the
   * server type.
   */
  public static final String DB_NAME = "currents";

  /** Increment this to reset the database. */
  public static final int DB_VERSION = 166;

  /**
   * The first version we can upgrade from for the Magazines client.
   */
  public static final int DB_FIRST_UPGRADABLE_VERSION_MAGAZINES = 134;
  /**
   * The first version we can upgrade from for the Currents client.
   */
  public static final int DB_FIRST_UPGRADABLE_VERSION_CURRENTS = 166;

  /**
   * Guards the lazy creation of db in getDatabase so that all callers share one wrapper.
   */
  private final Object dbAcquireLock = new Object();
  private DotsSqliteDatabase db;
  private final Context appContext;

  /**
   * Sets the order used by createTables and recreateAndCopy; a table missing from this list is
   * neither created nor copied.
   */
  private final List<DotsTable> tables = Lists.<DotsTable>newArrayList(
      new AnalyticsEventsTable(),
      new AppFamilyTable(),
      new ContentStateTable(),
      new EditionTable(),
      new PostsTable(),
      new SubscriptionsTable(),
      new BreakingStorySubscriptionsTable());

  private DotsDatabase(Context context, String name) {
    // A null name gives an in-memory database, which is what getDatabase passes when there is no
    // account.
    super(context, name, null, DB_VERSION);
    // Guard against activity leaks.
    appContext = context.getApplicationContext();
    maybeSetWriteAheadLoggingEnabled(true);
  }

  @SuppressLint("NewApi")
  private void maybeSetWriteAheadLoggingEnabled(boolean value) {
    // setWriteAheadLoggingEnabled exists only from API 16, hence the suppressed lint warning;
    // older devices keep the default journal mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setWriteAheadLoggingEnabled(value);
    }
  }

  public static DotsDatabase getDatabase(Context context, String accountName) {
    DotsDatabase db;
    // Without an account the database lives only in memory, so there are no files to process or
    // check.
    if (accountName == null) {
      db = new DotsDatabase(context, null);
    } else {
      // Must run before the first open, so that an old file renamed to the current name is opened
      // and upgraded instead of a fresh file being created.
      processOldDatabases(context, accountName);
      String dbName = getDatabaseNameForVersion(accountName, DB_VERSION);
      db = new DotsDatabase(context, dbName);
      SQLiteDatabase dbReference = null;
      int result = 0;
      try {
        // Opening the database here makes onCreate, onUpgrade or onDowngrade run now; if this
        // throws, dbReference stays null.
        dbReference = db.getWritableDatabase();
        result = dbReference.getVersion();
        dbReference.close();
      } catch (Exception e) {
        LOGD.w(e, "Error getting database");
      }

      // Either the open failed or the version did not reach DB_VERSION; deleting the file makes
      // the returned helper create a new database on its next open.
      if (dbReference == null || result != DB_VERSION) {
        LOGD.w("Database upgrade failed. Deleting.");
        // Delete broken database file and get a fresh DB.
        File dbFile = getDatabaseFileForVersion(context, accountName, DB_VERSION);

        if (dbFile.exists()) {
          dbFile.delete();
        }
      }
    }
    return db;
  }

  public static String getDatabaseNameForVersion(String accountName, int version) {
    LocalPreferences prefs = DotsDepend.prefs();
    // Example: account user at version 166 with server type prod gives currents_user_166, server
    // type dev gives currents_user_166_dev, and version 0 drops the version part.
    return DB_NAME + '_' + accountName + (version > 0 ? "_" + version : "") +
        ("prod".equals(prefs.getServerType()) ? "" : "_" + DotsDepend.prefs().getServerType());
  }

  public static File getDatabaseFileForVersion(Context context, String accountName, int version) {
    return context.getDatabasePath(getDatabaseNameForVersion(accountName, version));
  }

  private static void processOldDatabases(Context context, String accountName) {
    String destDbName = getDatabaseNameForVersion(accountName, DB_VERSION);
    File destDbFile = context.getDatabasePath(destDbName);

    // We may need to create the containing directory.
    destDbFile.getParentFile().mkdirs();

    // listFiles returns null if the directory cannot be listed, and the name set then stays empty.
    File[] files = destDbFile.getParentFile().listFiles();

    Set<String> baseNames = Sets.newHashSet();
    if (files != null) {
      for (File f : files) {
        LOGD.d("Found file " + f.getAbsolutePath() + ", " + f.getName());
        baseNames.add(f.getName());
      }
    }
    if (baseNames.contains(destDbName)) {
      // The most recent DB exists. Do nothing.
      return;
    }

    // Group 1 is the prefix before the version, group 2 the version digits, and group 3 any ending
    // such as a server type or a -journal or -wal suffix.
    Pattern versionPattern = Pattern.compile(String.format("(%s_%s_)(\\d+)(.*)", DB_NAME, accountName));
    
    // Magazines can upgrade from version 134 up, while Currents can upgrade only from 166, so for
    // Currents any older file found is deleted.
    int dbFirstUpgradableVersion = DotsDepend.isMagazines()
        ? DB_FIRST_UPGRADABLE_VERSION_MAGAZINES
        : DB_FIRST_UPGRADABLE_VERSION_CURRENTS;

    boolean foundUpgrade = false;
    // Search downward from the previous version for the most recent old database.
    for (int i = DB_VERSION - 1; i >= 0; i--) {
      String oldDbName = getDatabaseNameForVersion(accountName, i);
      // Only the newest existing version is handled, because the method returns after it; files of
      // still older versions stay in place.
      if (baseNames.contains(oldDbName)) {
        // The first matching DB is the most recent. It is upgraded if its version is
        // upgradable, otherwise deleted.
        boolean attemptUpgrade = !foundUpgrade && (i >= dbFirstUpgradableVersion);
        foundUpgrade |= attemptUpgrade;

        LOGD.d("Will %s %s", attemptUpgrade ? "upgrade" : "delete", oldDbName);

        // The journal file may or may not exist, but the db is required.
        for (File f : files) {
          Matcher m = versionPattern.matcher(f.getName());
          String name = f.getName();
          // The name must equal the old name or start with it followed by '-', so that version 16
          // does not also catch files of version 160.
          if (m.matches() && (name.equals(oldDbName) || name.startsWith(oldDbName + "-"))) {
            // If this is the most recent version, we will upgrade.
            if (attemptUpgrade) {
              // The replacement "$1" + 166 + "$3" reads as group 1 followed by the digits 166,
              // because the pattern has only three groups; for example, currents_user_150-wal
              // becomes currents_user_166-wal.
              File newFile = new File(f.getParent(), m.replaceAll("$1" + DB_VERSION + "$3"));
              LOGD.d("Renaming %s to %s", f.getName(), newFile);
              f.renameTo(newFile);
            } else {
              f.delete();
            }
          }
        }
        return;
      }
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    startFresh(db);
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    // The helper calls this before onCreate or onUpgrade, so DotsSqliteDatabase's connection setup
    // applies to those steps too.
    DotsSqliteDatabase.onConfigureDb(db);
  }

  /**
   * Runs only for a new file; setting needsSync makes a full sync follow the empty schema.
   */
  private void startFresh(SQLiteDatabase db) {
    createTables(db);
    createIndices(db);
    createTriggers(db);
    // Since we have a new DB, we need to trigger a new sync.
    DotsDepend.prefs().setBoolean("needsSync", true);
  }

  private void createTables(SQLiteDatabase db) {
    for (DotsTable table : tables) {
      table.getCreationSql().execute(db);
    }
  }

  /**
   * Must run after createTables, since each index belongs to a table built there.
   */
  private void createIndices(SQLiteDatabase db) {
    EditionTable.getAppFamilyIndexSql().execute(db);
    PostsTable.getApplicationIdIndexSql().execute(db);
    PostsTable.getSectionIdIndexSql().execute(db);
    PostsTable.getPostExternalUrlIndexSql().execute(db);
    PostsTable.getPostExternalResolvedUrlIndexSql().execute(db);
    PostsTable.getPostExternalCreatedTimeIndexSql().execute(db);
  }

  private void createTriggers(SQLiteDatabase db) {
    // Version trigger for posts.
    PostsTable.getVersionTriggerSql().execute(db);
  }

  private static String makeTempName(String tableName) {
    return "temp_" + tableName;
  }

  private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
    List<String> names = Lists.newArrayList();
    Cursor cursor = null;
    try {
      // Limit 1 keeps the query small, and the cursor reports column names even when the table has
      // no rows.
      cursor = db.query(tableName, null, null, null, null, null, null, "1");
      names.addAll(Arrays.asList(cursor.getColumnNames()));
    } catch (Exception e) {
      // The query failed; return the names collected so far.
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return names;
  }

  private static boolean hasTable(SQLiteDatabase db, String tableName) {
    Cursor cursor = null;
    try {
      // Looks the name up in SQLite's schema table; a matching table gives one row.
      cursor = db.query("SQLITE_MASTER", new String[] { "name" }, "name=? and type='table'",
          new String[] { tableName },
          null, null, null, "1");
      return cursor.getCount() > 0;
    } catch (Exception e) {
      // This table doesn't exist.
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Renames the existing tables and adds new ones with the current schema. Then it copies the
   * common columns between the old and new tables.
   */
  private void recreateAndCopy(SQLiteDatabase db) {
    Set<String> oldNames = Sets.newHashSet();
    for (DotsTable table : tables) {
      // A table absent from the old file is only created new and gets no copy step.
      if (hasTable(db, table.getName())) {
        String oldName = makeTempName(table.getName());
        // Any table already named temp_ plus the table name is dropped first, so the rename cannot
        // clash with it.
        new SqlSequence()
            .add("DROP TABLE IF EXISTS %s;", oldName)
            .add("ALTER TABLE %s RENAME TO %s;", table.getName(), oldName)
            .execute(db);
        oldNames.add(oldName);
      } else {
        LOGD.d("Table %s not present in the old schema.", table.getName());
      }
    }
    // Builds every table of the current schema under the real names, which are free after the
    // renames.
    createTables(db);
    createIndices(db);
    for (DotsTable table : tables) {
      String oldName = makeTempName(table.getName());
      if (oldNames.contains(oldName)) {
        List<String> columns = getColumnNames(db, oldName);
        // Keeps only the names present in both tables, in the old table's order, and uses that
        // same list for the insert and the select so the values line up. For example, old columns
        // a, b, c and new columns a, c, d copy a and c, and d takes its default.
        columns.retainAll(getColumnNames(db, table.getName()));
        String columnsString = TextUtils.join(",", columns);
        LOGD.d("Copying columns %s from %s to %s", columnsString, oldName, table.getName());
        new SqlSequence()
            .add("INSERT INTO %s (%s) SELECT %s FROM %s;", table.getName(), columnsString,
                columnsString, oldName)
            .add("DROP TABLE IF EXISTS %s;", oldName)
            .execute(db);
      }
    }

    // The posts trigger is added only after the copy, so the copying inserts do not fire it.
    createTriggers(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    LOGD.d("Attempting database upgrade from %d", oldVersion);
    // The version numbers are ignored; every upgrade rebuilds from the current table list.
    recreateAndCopy(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    LOGD.d("Attempting database downgrade from %d", oldVersion);
    // A downgrade takes the same path, so columns that this schema lacks are dropped.
    recreateAndCopy(db);
  }

  @SuppressWarnings("unused")
  public void dumpDb(String name) {
    // Copies the raw database file to a fixed path on external storage, under the given name.
    String path = "/mnt/sdcard/" + name + ".sqlite";
    String dbPath = getDatabase().getPath();
    LOGD.i("Copying db from: %s to %s", dbPath, path);

    try {
      FileInputStream in = new FileInputStream(dbPath);
      FileOutputStream out = new FileOutputStream(path);
      ByteStreams.copy(in, out);
      out.close();
    } catch (IOException e) {
      LOGD.w("Failed to copy db", e);
    }
  }

  /**
   * Returns the managed {@link SQLiteDatabase} implementation wrapping the database instance.
   */
  public DotsSqliteDatabase getDatabase() {
    // The wrapper is created once and reused, and the lock keeps two threads from each wrapping
    // their own handle.
    synchronized (dbAcquireLock) {
      if (db == null) {
        db = new DotsSqliteDatabase(getWritableDatabase(), appContext);
      }
    }
    return db;
  }

  @Override
  protected void finalize() throws Throwable {
    // Closes the wrapper only if getDatabase ever created it.
    if (db != null) {
      db.close();
    }
    super.finalize();
  }

  /**
   * Table names for callers; POSTS, EDITIONS and SUBSCRIPTIONS are literals, while the others come
   * from their table classes.
   */
  public interface Tables {
    String POSTS = "posts";
    String EDITIONS = "editions";
    String APP_FAMILIES = AppFamilyTable.TABLE_NAME;
    String CONTENT_STATE = ContentStateTable.TABLE_NAME;
    String ANALYTICS_EVENTS = AnalyticsEventsTable.TABLE_NAME;
    String SUBSCRIPTIONS = "subscriptions";
    String BREAKING_STORY_SUBSCRIPTIONS = BreakingStorySubscriptionsTable.TABLE_NAME;
  }

  public interface PrimaryKeys {
    Columns POSTS = PostsTable.PRIMARY_KEY;
    Columns EDITIONS = EditionTable.PRIMARY_KEY;
    Columns APP_FAMILIES = AppFamilyTable.PRIMARY_KEY;
    Columns CONTENT_STATE = ContentStateTable.PRIMARY_KEY;
    Columns ANALYTICS_EVENTS = AnalyticsEventsTable.PRIMARY_KEY;
    Columns SUBSCRIPTIONS = SubscriptionsTable.PRIMARY_KEY;
    Columns BREAKING_STORY_SUBSCRIPTIONS = BreakingStorySubscriptionsTable.PRIMARY_KEY;
  }
}
