/*
 * Routes each content URI to a per-area handler and wraps writes in per-thread database
 * transactions whose change notifications are held back until the transaction ends. Every insert,
 * update and delete matches the URI to a type code through DotsContract and picks the handler for
 * that code. It hands the handler the calling thread's pending-notification set, then sends those
 * notifications at once unless that thread has a transaction open. Transactions are driven by the
 * static helpers through ContentProvider.call: start, then commit or cancel, on the same thread,
 * because the transaction flag and pending URIs are thread-local. Queries, type lookups and file
 * opens share the same routing but send no notifications.
 */
package com.google.apps.dots.android.app.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.apps.dots.android.app.provider.database.DotsSqliteDatabase;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * A ContentProvider for working with Dots data that manages delegation to the
 * {@link Providelet}s for each ContentUri and manages per-thread transactions.
 */
public class DotsContentProvider extends ContentProvider {

  public static final String AUTHORITY = DotsContentUris.CONTENT_AUTHORITY;
  public static final Uri CONTENT_URI = DotsContentUris.CONTENT_URI;

  /**
   * Method names understood by call(); the static helpers send them, and any other name fails
   * there.
   */
  private static final String START_TRANSACTION_METHOD = "startTransaction";
  private static final String COMMIT_TRANSACTION_METHOD = "commitTransaction";
  private static final String CANCEL_TRANSACTION_METHOD = "cancelTransaction";
  private static final String CHECKPOINT_METHOD = "checkpoint";

  /**
   * Set by dotsDepend() during onCreate and handed to most handlers, which keep it for later
   * database access.
   */
  private Provider<DotsDatabase> database;

  private Providelet analyticsEventProvidelet;
  private Providelet appFamilyProvidelet;
  private AttachmentProvidelet attachmentsProvidelet;
  private Providelet contentStateProvidelet;
  private Providelet editionsProvidelet;
  private Providelet postsProvidelet;
  private Providelet subscriptionsProvidelet;
  private Providelet breakingStorySubscriptionsProvidelet;
  private Providelet sqlProvidelet;
  private SyncedFileProvidelet syncedFileProvidelet;

  /**
   * Each thread gets its own flag and pending-URI set, so one thread's open transaction never
   * holds back or flushes another thread's notifications.
   */
  private final ThreadLocal<TransactionData> transactionDataProvider = new ThreadLocal<TransactionData>() {
    @Override
    protected TransactionData initialValue() {
      return new TransactionData();
    }
  };

  private void dotsDepend() {
    database = DotsDepend.getProvider(DotsDatabase.class);
  }

  @Override
  public boolean onCreate() {
    // Must run before the handlers are built, since they are constructed with the current value of
    // the database field.
    dotsDepend();
    Context context = getContext();

    analyticsEventProvidelet = new AnalyticsEventProvidelet(context, database);
    appFamilyProvidelet = new AppFamilyProvidelet(context, database);
    contentStateProvidelet = new ContentStateProvidelet(context, database);
    editionsProvidelet = new EditionProvidelet(context, database);
    attachmentsProvidelet = new AttachmentProvidelet(context);
    postsProvidelet = new PostProvidelet(context, database);
    sqlProvidelet = new SqlProvidelet(context, database);
    subscriptionsProvidelet = new SubscriptionProvidelet(context, database);
    breakingStorySubscriptionsProvidelet = new BreakingStorySubscriptionProvidelet(context, database);
    syncedFileProvidelet = new SyncedFileProvidelet();
    return true;
  }

  /**
   * Pair each start with commitTransaction or cancelTransaction on the same thread; starting again
   * before ending fails with IllegalStateException.
   */
  public static void startTransaction(Context context) {
    callHelper(context, START_TRANSACTION_METHOD);
  }

  public static void cancelTransaction(Context context) {
    callHelper(context, CANCEL_TRANSACTION_METHOD);
  }

  public static void commitTransaction(Context context) {
    callHelper(context, COMMIT_TRANSACTION_METHOD);
  }

  // Asks the provider to checkpoint its database.
  public static void checkpoint(Context context) {
    callHelper(context, CHECKPOINT_METHOD);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void callHelper(Context context, String method) {
    // ContentResolver.call exists only from API 11, so older releases acquire a client for the URI
    // and call this provider's call() directly before releasing the client.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      context.getContentResolver().call(CONTENT_URI, method, null, null);
    } else {
      ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(CONTENT_URI);
      DotsContentProvider dotsContentProvider = (DotsContentProvider) client.getLocalContentProvider();
      dotsContentProvider.call(method, null, null);
      client.release();
    }
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (START_TRANSACTION_METHOD.equals(method)) {
      startTransaction();
    } else if (COMMIT_TRANSACTION_METHOD.equals(method)) {
      commitTransaction();
    } else if (CANCEL_TRANSACTION_METHOD.equals(method)) {
      cancelTransaction();
    } else if (CHECKPOINT_METHOD.equals(method)) {
      checkpoint();
    } else {
      // An unrecognised method name fails here with IllegalStateException; on success the result
      // is always null.
      Preconditions.checkState(false);
    }
    return null;
  }

  private void startTransaction() {
    TransactionData transactionData = transactionDataProvider.get();
    // Nested transactions are rejected rather than counted.
    Preconditions.checkState(!transactionData.inTransaction);
    // The flag is set only after the begin succeeds, so a failed begin leaves the thread outside a
    // transaction.
    database.get().getDatabase().beginTransactionNonExclusive();
    transactionData.inTransaction = true;
  }

  private void cancelTransaction() {
    TransactionData transactionData = transactionDataProvider.get();
    // Cancelling with no open transaction does nothing, whereas commitTransaction fails in that
    // case.
    if (transactionData.inTransaction) {
      endTransaction(false);
    }
  }

  private void commitTransaction() {
    // With no open transaction the state check in endTransaction throws IllegalStateException.
    endTransaction(true);
  }

  private void checkpoint() {
    DotsSqliteDatabase db = database.get().getDatabase();
    db.checkpoint();
  }

  private void endTransaction(boolean success) {

    TransactionData transactionData = transactionDataProvider.get();
    Preconditions.checkState(transactionData.inTransaction);
    DotsSqliteDatabase db = database.get().getDatabase();
    try {
      // With success false the transaction is ended without being marked successful.
      if (success) {
        try {
          db.setTransactionSuccessful();
        } catch (Throwable e) {
          // The pending notifications may refer to changes that will not be committed.
          transactionData.notifyUris.clear();
          throw Throwables.propagate(e);
        }
      }
    } finally {
      // Running this in finally means the transaction is ended and the flag reset even when
      // marking success throws. That exception still reaches the caller of commit.
      db.endTransaction();
      transactionData.inTransaction = false;
      // Once the flag is false, this sends every URI gathered during the transaction; after a
      // cancel the gathered URIs are still sent.
      notifyIfNeeded();
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int type = getMatch(uri);
    Providelet providelet = getProvidelet(type);
    // The handler adds the URIs it changed to the set; outside a transaction they are sent right
    // after the call, inside one they wait for commit or cancel.
    Uri result = providelet.insert(type, uri, values, transactionDataProvider.get().notifyUris);
    notifyIfNeeded();
    return result;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    int type = getMatch(uri);
    Providelet providelet = getProvidelet(type);
    TransactionData transactionData = transactionDataProvider.get();
    // The last argument is true only when this thread has no transaction open.
    int result = providelet.bulkInsert(type, uri, values, transactionData.notifyUris, !transactionData.inTransaction);
    notifyIfNeeded();
    return result;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int type = getMatch(uri);
    Providelet providelet = getProvidelet(type);
    TransactionData transactionData = transactionDataProvider.get();
    int result = providelet.delete(type, uri, selection, selectionArgs, transactionData.notifyUris);
    notifyIfNeeded();
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int type = getMatch(uri);
    Providelet providelet = getProvidelet(type);
    TransactionData transactionData = transactionDataProvider.get();
    int result = providelet.update(type, uri, values, selection, selectionArgs, transactionData.notifyUris);
    notifyIfNeeded();
    return result;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    int type = getMatch(uri);
    Providelet providelet = getProvidelet(type);
    // Reads change nothing, so no notification step follows.
    return providelet.query(type, uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    String contentType;
    // Uses the raw match, so an unregistered URI, which gives -1, falls to the default branch and
    // throws.
    switch (DotsContract.match(uri)) {
      case DotsContract.ALL_POSTS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.posts";
        break;
      case DotsContract.POST_ITEM:
        contentType = "vnd.android.cursor.item/vnd.google.dots.post";
        break;
      case DotsContract.ALL_APP_FAMILIES:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.appFamilies";
        break;
      case DotsContract.APP_FAMILY_ITEM:
        contentType = "vnd.android.cursor.item/vnd.google.dots.appFamilies";
        break;
      case DotsContract.ALL_SUBSCRIPTIONS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.subscriptions";
        break;
      case DotsContract.SUBSCRIPTION_ITEM:
        contentType = "vnd.android.cursor.item/vnd.google.dots.subscription";
        break;
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.breaking_story_subscriptions";
        break;
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        contentType = "vnd.android.cursor.item/vnd.google.dots.breaking_story_subscription";
        break;
      case DotsContract.ALL_EDITIONS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.editions";
        break;
      case DotsContract.EDITION_ITEM:
        contentType = "vnd.android.cursor.item/vnd.google.dots.editions";
        break;
      case DotsContract.APPLICATION_POSTS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.posts";
        break;
      case DotsContract.ALL_ANALYTICS_EVENTS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.analyticsEvents";
        break;
      case DotsContract.ANALYTICS_EVENT_ITEM:
        contentType = "vnd.android.cursor.item/vnd.google.dots.analyticsEvent";
        break;
      case DotsContract.SECTION_POSTS:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.posts";
        break;
      case DotsContract.SQL:
        contentType = "vnd.android.cursor.dir/vnd.google.dots.unspecified";
        break;
      case DotsContract.ATTACHMENT:
      case DotsContract.ATTACHMENT_TRANSFORM:
        // Attachment and synced-file types depend on the specific URI, so the handler decides
        // them.
        contentType = attachmentsProvidelet.getContentType(uri);
        break;
      case DotsContract.SYNCED_FILE:
        contentType = syncedFileProvidelet.getContentType(uri);
        break;
      case DotsContract.CONTENT_STATE:
        contentType = "vnd.android.cursor.item/vnd.google.dots.content_state";
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return contentType;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    int type = getMatch(uri);
    Providelet providelet = getProvidelet(type);
    // Passes this provider so the handler can build the descriptor with it.
    return providelet.openAssetFile(type, uri, mode, this);
  }

  /**
   * The matcher returns -1 for unregistered URIs; that case becomes an IllegalArgumentException
   * before any handler is chosen.
   */
  private int getMatch(Uri uri) {
    int type = DotsContract.match(uri);
    if (type < 0) {
      throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return type;
  }

  /**
   * Must stay in step with getType: a type code added to DotsContract needs a branch in both
   * switches, or calls with that URI throw.
   */
  private Providelet getProvidelet(int type) {
    Providelet providelet;
    switch (type) {
      case DotsContract.POST_ITEM:
      case DotsContract.ALL_POSTS:
      case DotsContract.SECTION_POSTS:
      case DotsContract.APPLICATION_POSTS:
        providelet = postsProvidelet;
        break;
      case DotsContract.APP_FAMILY_ITEM:
      case DotsContract.ALL_APP_FAMILIES:
        providelet = appFamilyProvidelet;
        break;
      case DotsContract.SUBSCRIPTION_ITEM:
      case DotsContract.ALL_SUBSCRIPTIONS:
        providelet = subscriptionsProvidelet;
        break;
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        providelet = breakingStorySubscriptionsProvidelet;
        break;
      case DotsContract.ALL_EDITIONS:
      case DotsContract.EDITION_ITEM:
        providelet = editionsProvidelet;
        break;
      case DotsContract.ALL_ANALYTICS_EVENTS:
      case DotsContract.ANALYTICS_EVENT_ITEM:
        providelet = analyticsEventProvidelet;
        break;
      case DotsContract.ATTACHMENT:
      case DotsContract.ATTACHMENT_TRANSFORM:
        providelet = attachmentsProvidelet;
        break;
      case DotsContract.SYNCED_FILE:
        providelet = syncedFileProvidelet;
        break;
      case DotsContract.SQL:
        providelet = sqlProvidelet;
        break;
      case DotsContract.CONTENT_STATE:
        providelet = contentStateProvidelet;
        break;

      default:
        throw new IllegalArgumentException("Unsupported uri: ");
    }
    return providelet;
  }

  /**
   * Sending is skipped while a transaction is open so all changes go out together at its end.
   * Because pending URIs live in a set, a URI changed three times in one transaction is notified
   * once.
   */
  private void notifyIfNeeded() {
    TransactionData transactionData = transactionDataProvider.get();
    if (transactionData.inTransaction) {
      return;
    }
    ContentResolver resolver = getContext().getContentResolver();
    for (Uri item : transactionData.notifyUris) {
      resolver.notifyChange(item, null, false /* syncToNetwork */);
    }
    // Clearing after sending keeps the next call from repeating these notifications.
    transactionData.notifyUris.clear();
  }

  /**
   * Per-thread transaction state: whether a transaction is open and which URIs still need a change
   * notification.
   */
  private static class TransactionData {

    public boolean inTransaction;
    public Set<Uri> notifyUris = Sets.newHashSet();

  }
}
