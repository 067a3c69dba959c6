package com.google.apps.dots.android.app.provider.database;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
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
 * The database that holds editions, posts, subscriptions, and other data.
 */
public class DotsDatabase extends SQLiteOpenHelper {
  private static final Logd LOGD = Logd.get(DotsDatabase.class);

  // Oldest database versions that may still be renamed and upgraded in place.
  public static final int DB_FIRST_UPGRADABLE_VERSION_MAGAZINES = 134;
  public static final int DB_FIRST_UPGRADABLE_VERSION_CURRENTS = 159;
  /**
   * SQLiteOpenHelper compares this against the stored version, and it is also part of the file
   * name, so raising it makes processOldDatabases rename the old file and then triggers onUpgrade.
   */
  public static final int DB_VERSION = DB_FIRST_UPGRADABLE_VERSION_CURRENTS;
  public static final String DB_NAME = "currents";
  private final Context context;

  public interface Tables {
    public static final String ANALYTICS_EVENTS = AnalyticsEventsTable.TABLE_NAME;
    public static final String APP_FAMILIES = AppFamilyTable.TABLE_NAME;
    public static final String CONTENT_STATE = ContentStateTable.TABLE_NAME;
    public static final String EDITIONS = EditionTable.TABLE_NAME;
    public static final String POSTS = PostsTable.TABLE_NAME;
    public static final String SUBSCRIPTIONS = SubscriptionsTable.TABLE_NAME;
    public static final String BREAKING_STORY_SUBSCRIPTIONS =
        BreakingStorySubscriptionsTable.TABLE_NAME;
  }

  public interface PrimaryKeys {
    public static final Columns ANALYTICS_EVENTS = AnalyticsEventsTable.PRIMARY_KEY;
    public static final Columns APP_FAMILIES = AppFamilyTable.PRIMARY_KEY;
    public static final Columns CONTENT_STATE = ContentStateTable.PRIMARY_KEY;
    public static final Columns EDITIONS = EditionTable.PRIMARY_KEY;
    public static final Columns POSTS = PostsTable.PRIMARY_KEY;
    public static final Columns SUBSCRIPTIONS = SubscriptionsTable.PRIMARY_KEY;
    public static final Columns BREAKING_STORY_SUBSCRIPTIONS =
        BreakingStorySubscriptionsTable.PRIMARY_KEY;
  }

  // Guards lazy creation of db, so that all callers of getDatabase() get the same reference.
  private final Object dbAcquireLock = new Object();
  private DotsSqliteDatabase db;

  /**
   * Only tables listed here are dropped, recreated and copied by onCreate and recreateAndCopy; any
   * other table in the file is left as it is.
   */
  private final List<DotsTable> tables =
      Lists.newArrayList(
          new AnalyticsEventsTable(),
          new AppFamilyTable(),
          new ContentStateTable(),
          new EditionTable(),
          new PostsTable(),
          new SubscriptionsTable(),
          new BreakingStorySubscriptionsTable());

  private DotsDatabase(Application app, String currentAccountName) {
    // A null name makes SQLiteOpenHelper open an in-memory database that is lost when closed.
    super(app, currentAccountName, null, DB_VERSION);
    context = app.getApplicationContext();
    maybeSetWriteAheadLoggingEnabled(true);
  }

  @SuppressLint("NewApi")
  private void maybeSetWriteAheadLoggingEnabled(boolean enabled) {
    // setWriteAheadLoggingEnabled exists only from API 16, so older platforms skip it.
    if (Build.VERSION.SDK_INT >= 16) {
      setWriteAheadLoggingEnabled(enabled);
    }
  }

  public static DotsDatabase getDatabase(Application app, String currentAccountName) {
    DotsDatabase dotsDb;
    if (currentAccountName == null) {
      // Without an account, return an in-memory stand-in database.
      dotsDb = new DotsDatabase(app, null);
    } else {
      // Rename the database file from prior versions such that any old database matches
      // this current version, as required by how SQLiteOpenHelper does versioning.
      processOldDatabases(app, currentAccountName);

      String dbName = getDatabaseNameForVersion(currentAccountName, DB_VERSION);
      dotsDb = new DotsDatabase(app, dbName);

      // Check that the database can be opened at the current version; if not, delete its file.
      SQLiteDatabase db = null;
      int version = 0;
      try {
        db = dotsDb.getWritableDatabase();
        version = db.getVersion();
        db.close();
      } catch (Exception e) {
        LOGD.w(e, "Error getting database");
      }
      // A null db means opening threw; any other version means onUpgrade or onDowngrade did not
      // finish. Deleting the file makes the next open run onCreate on an empty database.
      if (db == null || version != DB_VERSION) {
        LOGD.w("Database upgrade failed. Deleting.");
        File dbFile = getDatabaseFileForVersion(app, currentAccountName, DB_VERSION);
        if (dbFile.exists()) dbFile.delete();
      }
    }
    return dotsDb;
  }

  public static String getDatabaseNameForVersion(String currentAccountName, int dbVersion) {
    LocalPreferences lp = DotsDepend.getInstance(LocalPreferences.class);
    // For account acct, version 159 and server type prod the name is currents_acct_159; server
    // type staging gives currents_acct_159_staging, and version 0 gives currents_acct.
    String serverComponent = "prod".equals(lp.getServerType()) ? "" : "_" + lp.getServerType();
    return DB_NAME + "_" + currentAccountName + (dbVersion > 0 ? "_" + dbVersion : "") +
        serverComponent;
  }

  public static File getDatabaseFileForVersion(Context context, String currentAccountName,
      int dbVersion) {
    return context.getDatabasePath(getDatabaseNameForVersion(currentAccountName, dbVersion));
  }

  /**
   * Handle old database names, such that the existing database is named properly for this version.
   * If the proper database name already exists, nothing is done.
   */
  private static void processOldDatabases(Context context, String currentAccountName) {
    String currentDbName = getDatabaseNameForVersion(currentAccountName, DB_VERSION);
    File currentDbFile = context.getDatabasePath(currentDbName);
    currentDbFile.getParentFile().mkdirs();
    File[] dbFiles = currentDbFile.getParentFile().listFiles();
    Set<String> setOfDbFiles = Sets.newHashSet();
    if (dbFiles != null) {
      for (File file : dbFiles) {
        LOGD.d("Found file " + file.getAbsolutePath() + ", " + file.getName());
        setOfDbFiles.add(file.getName());
      }
    }

    // Nothing is renamed or deleted when a file for the current version already exists.
    if (!setOfDbFiles.contains(currentDbName)) {

      // Group 3 keeps the server suffix and any side-file ending such as -journal. The pattern
      // matches every numbered file of this account, so the chosen action is further limited to
      // oldDbName and its side files.
      Pattern dbVersionPattern =
          Pattern.compile(String.format("(%s_%s_)(\\d+)(.*)", DB_NAME, currentAccountName));

      boolean upgradedPreviousDatabaseFile = false;
      int firstUpgradableVersion;
      if (DotsDepend.getInstance(AndroidUtil.class).isMagazines()) {
        firstUpgradableVersion = DB_FIRST_UPGRADABLE_VERSION_MAGAZINES;
      } else {
        firstUpgradableVersion = DB_FIRST_UPGRADABLE_VERSION_CURRENTS;
      }
      // Scans from the newest older version downward and stops at the first one found. Version 0
      // is the unnumbered name.
      for (int version = DB_VERSION - 1; version >= 0; version--) {
        String oldDbName = getDatabaseNameForVersion(currentAccountName, version);
        if (setOfDbFiles.contains(oldDbName)) {
          // The newest old database is upgraded if its version is upgradable, otherwise
          // the matching files are deleted.
          boolean upgrade = !upgradedPreviousDatabaseFile && version >= firstUpgradableVersion;
          upgradedPreviousDatabaseFile |= upgrade;

          LOGD.d("Will %s %s", upgrade ? "upgrade" : "delete", oldDbName);
          for (File file : dbFiles) {
            Matcher matcher = dbVersionPattern.matcher(file.getName());
            String name = file.getName();
            if (matcher.matches() && (name.equals(oldDbName) || name.startsWith(oldDbName + "-"))) {
              if (upgrade) {
                // For example currents_acct_150_staging-journal becomes
                // currents_acct_159_staging-journal.
                File newFile = new File(file.getParent(), matcher.replaceAll("$1" + DB_VERSION + "$3"));
                LOGD.d("Renaming %s to %s", file.getName(), newFile);
                file.renameTo(newFile);
              } else {
                file.delete();
              }
            }
          }
          break;
        }
      }
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    startFresh(db);
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    DotsSqliteDatabase.onConfigureDb(db);
  }

  private void startFresh(SQLiteDatabase db) {
    createTables(db);
    createIndices(db);
    createTriggers(db);
    // Since we're starting fresh, we want to sync the database immediately.
    DotsDepend.getInstance(LocalPreferences.class).setBoolean("needsSync", true);
  }

  private void createTables(SQLiteDatabase db) {
    for (DotsTable table : tables) {
      // Each creation sequence drops the table first, so calling this on an existing schema erases
      // its rows.
      table.getCreationSql().execute(db);
    }
  }

  private void createIndices(SQLiteDatabase db) {
    EditionTable.getAppFamilyIndexSql().execute(db);
    PostsTable.getApplicationIdIndexSql().execute(db);
    PostsTable.getSectionIdIndexSql().execute(db);
    PostsTable.getPostExternalUrlIndexSql().execute(db);
    PostsTable.getPostExternalResolvedUrlIndexSql().execute(db);
    PostsTable.getPostExternalCreatedTimeIndexSql().execute(db);
  }

  private void createTriggers(SQLiteDatabase db) {
    PostsTable.getVersionTriggerSql().execute(db);
  }

  private static String makeTempName(String tableName) {
    return "temp_" + tableName;
  }

  private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
    List<String> columns = Lists.newArrayList();
    Cursor c = null;
    try {
      // One row is enough because only the cursor's column names are read. If the table is missing
      // or any other error occurs, the result is an empty list.
      c = db.query(tableName, null, null, null, null, null, null, "1");
      columns.addAll(Arrays.asList(c.getColumnNames()));
    } catch (Exception e) {
      // Nothing to do.
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return columns;
  }

  /**
   * Looks the name up in sqlite_master. Any error counts as the table being absent.
   */
  private static boolean hasTable(SQLiteDatabase db, String tableName) {
    Cursor c = null;
    try {
      String selection = "name=? and type='table'";
      String[] selectionArgs = {tableName};
      c = db.query("SQLITE_MASTER", new String[]{"name"}, selection, selectionArgs, null, null,
          null, "1");
      return c.getCount() > 0;
    } catch (Exception e) {
      // Nothing to do.
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return false;
  }

  /**
   * When upgrading or downgrading database versions, we should never write an explicit upgrade
   * or downgrade.
   * <p>
   * We instead overwrite the database with the current schema, and then copy data over from any
   * tables whose names and columns still match. Anything else must be re-downloaded from the server
   * because it doesn't match the current schema definitions in this class.
   */
  private void recreateAndCopy(SQLiteDatabase db) {
    // Tables are renamed before createTables runs because creation drops any table with the same
    // name. Triggers are created only after the copy, so the copied rows do not fire them.
    Set<String> tableTempNames = Sets.newHashSet();
    // Rename existing tables.
    for (DotsTable table : tables) {
      if (hasTable(db, table.getName())) {
        String tempTableName = makeTempName(table.getName());
        // Dropping first keeps the rename from failing on a temp table that already exists.
        new SqlSequence()
            .add("DROP TABLE IF EXISTS %s;", tempTableName)
            .add("ALTER TABLE %s RENAME TO %s;", table.getName(), tempTableName)
            .execute(db);
        tableTempNames.add(tempTableName);
      } else {
        LOGD.d("Table %s not present in the old schema.", table.getName());
      }
    }

    // Create new ones.
    createTables(db);
    createIndices(db);

    // Copy over data
    for (DotsTable table : tables) {
      String tempTableName = makeTempName(table.getName());
      if (tableTempNames.contains(tempTableName)) {
      List<String> columnNames = getColumnNames(db, tempTableName);
        // Only columns with the same name in both schemas are copied. New columns get their
        // defaults, and removed columns are discarded.
        columnNames.retainAll(getColumnNames(db, table.getName()));
        String columns = TextUtils.join(",", columnNames);
        LOGD.d("Copying columns %s from %s to %s", columns, tempTableName, table.getName());
        new SqlSequence()
          .add("INSERT INTO %s (%s) SELECT %s FROM %s;", table.getName(), columns, columns,
          tempTableName)
          .add("DROP TABLE IF EXISTS %s;", tempTableName)
          .execute(db);
      }
    }
    createTriggers(db);
  }

  /**
   * SQLiteOpenHelper runs this inside a transaction and sets the new version only if it succeeds,
   * so a failure leaves the old version, which getDatabase detects.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    LOGD.d("Attempting database upgrade from %d", oldVersion);
    recreateAndCopy(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    LOGD.d("Attempting database downgrade from %d", oldVersion);
    recreateAndCopy(db);
  }

  /**
   * Copies the database file byte for byte to external storage under the given name.
   */
  public void dumpDb(String dumpName) {
    String dbCopyName = "/mnt/sdcard/" + dumpName + ".sqlite";

    String origDatabaseName = getDatabase().getPath();
    LOGD.i("Copying db from: %s to %s", origDatabaseName, dbCopyName);
    try {
      FileInputStream inStream = new FileInputStream(origDatabaseName);
      FileOutputStream outStream = new FileOutputStream(dbCopyName);

      ByteStreams.copy(inStream, outStream);
      outStream.close();
    } catch (IOException e) {
      LOGD.w("Failed to copy db", e);
    }
  }

  /**
   * Provide access to the database object. Only the first call to getDatabase() creates the
   * object, and all subsequent calls return the object that is already acquired.
   */
  public DotsSqliteDatabase getDatabase() {
    // The lock makes concurrent first callers share one DotsSqliteDatabase wrapper.
    synchronized (dbAcquireLock) {
      if (db == null) {
        // This should be called exactly once in the lifetime of this object.
        db = new DotsSqliteDatabase(getWritableDatabase(), context);
      }
    }
    return db;
  }

  /**
   * Closes the acquired database, if any, when this object is garbage collected.
   */
  @Override
  protected void finalize() throws Throwable {
    // Null when getDatabase was never called, so there is nothing to close.
    if (db != null) {
      db.close();
    }
    super.finalize();
  }
}
