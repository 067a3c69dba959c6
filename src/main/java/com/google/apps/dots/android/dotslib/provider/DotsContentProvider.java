/*
 * Routes each content URI to a table-specific handler and holds back change notifications per
 * thread while a transaction is open. onCreate runs the subclass's setupDependencies, then fetches
 * the shared database provider from DotsDepend and builds the handlers; the attachment and
 * synced-file handlers are built without that database provider. Insert, bulkInsert, delete and
 * update turn the URI into a match code through DotsContract, let the chosen handler add URIs to
 * the calling thread's pending set, then call notifyIfNeeded. notifyIfNeeded sends those URIs at
 * once unless the thread has an open transaction. The static transaction and checkpoint helpers
 * reach this provider through ContentResolver.call, or a local provider client below API 11, and
 * land in call(), which dispatches by method name. Transaction state lives in a ThreadLocal, so
 * the start, the writes and the commit or cancel must reach the provider on the same thread for a
 * batch to hold.
 */
package com.google.apps.dots.android.dotslib.provider;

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

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * Content provider for the application. Manages persistent state in a SQLite database.
 */
public abstract class DotsContentProvider extends ContentProvider {
  /**
   * Assigned in onCreate after setupDependencies; the transaction methods and every
   * database-backed handler read the database through it.
   */
  private Provider<DotsDatabase> databaseProvider;

  private Providelet analyticsEventProvidelet;
  private Providelet appFamilyProvidelet;
  private Providelet contentStateProvidelet;
  private Providelet editionsProvidelet;
  /**
   * Kept as its concrete type because getType calls getContentType on it, which the Providelet
   * type is not used for here.
   */
  private AttachmentProvidelet attachmentsProvidelet;
  private Providelet postsProvidelet;
  private Providelet sqlProvidelet;
  private Providelet subscriptionsProvidelet;
  private Providelet breakingStorySubscriptionsProvidelet;
  private SyncedFileProvidelet syncedFileProvidelet;

  @Override
  public boolean onCreate() {
    Context ctx = getContext();
    // Runs before DotsDepend is read, following the hook's contract of setting up required
    // dependencies.
    setupDependencies(ctx);
    databaseProvider = DotsDepend.databaseProvider();
    analyticsEventProvidelet = new AnalyticsEventProvidelet(ctx, databaseProvider);
    appFamilyProvidelet = new AppFamilyProvidelet(ctx, databaseProvider);
    contentStateProvidelet = new ContentStateProvidelet(ctx, databaseProvider);
    editionsProvidelet = new EditionProvidelet(ctx, databaseProvider);
    attachmentsProvidelet = new AttachmentProvidelet(ctx);
    postsProvidelet = new PostProvidelet(ctx, databaseProvider);
    sqlProvidelet = new SqlProvidelet(ctx, databaseProvider);
    subscriptionsProvidelet = new SubscriptionProvidelet(ctx, databaseProvider);
    breakingStorySubscriptionsProvidelet = new BreakingStorySubscriptionProvidelet(ctx, databaseProvider);
    syncedFileProvidelet = new SyncedFileProvidelet();
    return true;
  }

  /**
   * Prepare to operate on a bunch of records and suppresses notifying changes until the end of the
   * batch. Must be balanced by either a {@link #commitTransaction} {@link #cancelTransaction} on
   * the same content resolver.
   */
  public static void startTransaction(Context context) {
    callHelper(context, START_TRANSACTION_METHOD);
  }
  
  /**
   * Abandons an open transactions and {@link android.database.Cursor} snapshots from before the
   * transaction began are notified of changes resulting from the aborted transaction.
   */
  public static void cancelTransaction(Context context) {
    callHelper(context, CANCEL_TRANSACTION_METHOD);
  }

  /**
   * Commits successful database operations and notifies {@link android.database.Cursor}s of any
   * database changes.
   */
  public static void commitTransaction(Context context) {
    callHelper(context, COMMIT_TRANSACTION_METHOD);
  }

  /**
   * Perform a checkpoint of the database.
   *
   * On pre-11 devices, this checkpoints the DB that's backing this local content provider.
   */
  public static void checkpoint(Context context) {
    callHelper(context, CHECKPOINT_METHOD);
  }
  
  @TargetApi(11)
  private static void callHelper(Context context, String method) {
    // From API 11 the request goes through ContentResolver.call to the provider registered at the
    // base content URI.
    if (Build.VERSION.SDK_INT >= 11) {
      context.getContentResolver().call(DotsContentUris.contentUri(), method, null, null);
    } else {
      // Below API 11 ContentResolver.call is unavailable, so the provider object is taken from the
      // client in-process, called directly, and the client is released afterwards.
      ContentProviderClient provider =
          context.getContentResolver().acquireContentProviderClient(
              DotsContentUris.contentUri());
      DotsContentProvider dotsProvider =
          (DotsContentProvider) provider.getLocalContentProvider();
      dotsProvider.call(method, null, null);
      provider.release();
    }
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Any name other than the four known method strings fails checkState with
    // IllegalStateException, and every accepted call returns null.
    if (START_TRANSACTION_METHOD.equals(method)) {
      startTransaction();
    } else if (COMMIT_TRANSACTION_METHOD.equals(method)) {
      commitTransaction();
    } else if (CANCEL_TRANSACTION_METHOD.equals(method)) {
      cancelTransaction();
    } else if (CHECKPOINT_METHOD.equals(method)) {
      checkpoint();
    } else {
      Preconditions.checkState(false);
    }
    return null;
  }

  private void startTransaction() {
    TransactionData tx = txDataProvider.get();
    // Nested starts are rejected: a second start on the same thread throws IllegalStateException
    // before touching the database.
    Preconditions.checkState(!tx.inTransaction);
    DotsSqliteDatabase db = databaseProvider.get().getDatabase();
    db.beginTransactionNonExclusive();
    // The flag is set only after the database transaction has begun, so a failing begin leaves the
    // thread outside a transaction.
    tx.inTransaction = true;
  }

  private void cancelTransaction() {
    TransactionData tx = txDataProvider.get();
    // Unlike commit, cancel is a no-op when no transaction is open. The database transaction is
    // ended without being marked successful, and the URIs queued during it are still sent.
    if (tx.inTransaction) {
      endTransaction(false);
    }
  }

  private void commitTransaction() {
    // endTransaction checks that a transaction is open, so a commit without a start throws
    // IllegalStateException.
    endTransaction(true);
  }

  private void checkpoint() {
    DotsSqliteDatabase db = databaseProvider.get().getDatabase();
    db.checkpoint();
  }

  /**
   * If setTransactionSuccessful throws, queued notifications are dropped, the transaction ends
   * unmarked and the error reaches the caller of commit. inTransaction must be cleared before
   * notifyIfNeeded, which does nothing while it is set.
   */
  private void endTransaction(boolean success) {
    TransactionData tx = txDataProvider.get();
    Preconditions.checkState(tx.inTransaction);
    DotsSqliteDatabase db = databaseProvider.get().getDatabase();

    try {
      if (success) {
        try {
          // Only a commit marks the transaction; a cancel passes false and skips this step.
          db.setTransactionSuccessful();
        } catch (Throwable e) {
          // Don't send update notifications if the transaction failed.
          tx.notifyUris.clear();
          throw Throwables.propagate(e);
        }
      }
    } finally {
      // Runs on every path, so the database transaction ends and the thread leaves transaction
      // mode even when marking success throws.
      db.endTransaction();
      tx.inTransaction = false;

      notifyIfNeeded();
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = getMatch(uri);
    Providelet out = getProvidelet(match);
    // The handler adds the URIs it changed to this thread's pending set. Outside a transaction
    // they are sent right away below; inside one they wait for commit or cancel.
    Uri rawOut = out.insert(match, uri, values, txDataProvider.get().notifyUris);
    notifyIfNeeded();
    return rawOut;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
    int match = getMatch(uri);
    Providelet out = getProvidelet(match);
    TransactionData tx = txDataProvider.get();
    // The final argument is true only when this thread has no open transaction.
    int rowsInserted = out.bulkInsert(match, uri, valuesArray, tx.notifyUris,
        !tx.inTransaction);

    notifyIfNeeded();
    return rowsInserted;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int match = getMatch(uri);
    Providelet out = getProvidelet(match);
    TransactionData tx = txDataProvider.get();
    int rowsDeleted =
        out.delete(match, uri, selection, selectionArgs, tx.notifyUris);
    notifyIfNeeded();
    return rowsDeleted;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    int match = getMatch(uri);
    Providelet out = getProvidelet(match);
    TransactionData tx = txDataProvider.get();
    int rowsUpdated =
        out.update(match, uri, values, selection, selectionArgs, tx.notifyUris);
    notifyIfNeeded();
    return rowsUpdated;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    int match = getMatch(uri);
    Providelet provider = getProvidelet(match);
    // Reads add nothing to the pending set, so no notification step follows.
    return provider.query(match, uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    String mimeType;
    // Calls DotsContract.match directly rather than getMatch, so an unregistered URI (NO_MATCH,
    // -1) reaches the default branch and throws IllegalArgumentException.
    switch (DotsContract.match(uri)) {
    // Edition
    case DotsContract.EDITION_ITEM:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.editions";
      break;
    // Editions
    case DotsContract.ALL_EDITIONS:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.editions";
      break;
    // Post
    case DotsContract.POST_ITEM:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.post";
      break;
    // Posts
    case DotsContract.ALL_POSTS:
    case DotsContract.APPLICATION_POSTS:
    case DotsContract.SECTION_POSTS:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.posts";
      break;
    // AppFamily
    case DotsContract.APP_FAMILY_ITEM:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.appFamilies";
      break;
    // AppFamilies
    case DotsContract.ALL_APP_FAMILIES:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.appFamilies";
      break;
    // Analytics Event
    case DotsContract.ANALYTICS_EVENT_ITEM:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.analyticsEvent";
      break;
    // Analytics Events
    case DotsContract.ALL_ANALYTICS_EVENTS:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.analyticsEvents";
      break;
    // ContentState
    case DotsContract.CONTENT_STATE:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.content_state";
      break;
    // Subscription
    case DotsContract.SUBSCRIPTION_ITEM:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.subscription";
      break;
    // Subscriptions
    case DotsContract.ALL_SUBSCRIPTIONS:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.subscriptions";
      break;
    // Breaking Story Subscription
    case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
      mimeType = "vnd.android.cursor.item/vnd.google.dots.breaking_story_subscription";
      break;
    // Breaking Story Subscriptions
    case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.breaking_story_subscriptions";
      break;
    case DotsContract.ATTACHMENT_TRANSFORM:
    case DotsContract.ATTACHMENT:
      // Attachment and synced-file types depend on the individual URI, so each of these handlers
      // computes the type itself.
      mimeType = attachmentsProvidelet.getContentType(uri);
      break;
    case DotsContract.SQL:
      mimeType = "vnd.android.cursor.dir/vnd.google.dots.unspecified";
      break;
    case DotsContract.SYNCED_FILE:
      mimeType = syncedFileProvidelet.getContentType(uri);
      break;
    default:
      // Unknown Uri
      throw new IllegalArgumentException("Unsupported uri: " + uri);
    }

    return mimeType;
  }

  @TargetApi(11)
  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    int match = getMatch(uri);
    Providelet provider = getProvidelet(match);
    // The provider itself is passed to the handler along with the match code.
    return provider.openAssetFile(match, uri, mode, this);
  }
  
  private int getMatch(Uri uri) {
    int match = DotsContract.match(uri);

    if (match < 0) {
      throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return match;
  }

  private Providelet getProvidelet(int match) {
    Providelet out;
    // The item code and the collection code of one table map to the same handler, which uses the
    // match code to tell the two apart.
    switch (match) {
    case DotsContract.EDITION_ITEM:
      out = editionsProvidelet;
      break;
    case DotsContract.ALL_EDITIONS:
      out = editionsProvidelet;
      break;
    case DotsContract.POST_ITEM:
      out = postsProvidelet;
      break;
    case DotsContract.ALL_POSTS:
    case DotsContract.APPLICATION_POSTS:
    case DotsContract.SECTION_POSTS:
      out = postsProvidelet;
      break;
    case DotsContract.APP_FAMILY_ITEM:
      out = appFamilyProvidelet;
      break;
    case DotsContract.ALL_APP_FAMILIES:
      out = appFamilyProvidelet;
      break;
    case DotsContract.ANALYTICS_EVENT_ITEM:
      out = analyticsEventProvidelet;
      break;
    case DotsContract.ALL_ANALYTICS_EVENTS:
      out = analyticsEventProvidelet;
      break;
    case DotsContract.CONTENT_STATE:
      out = contentStateProvidelet;
      break;
    case DotsContract.SUBSCRIPTION_ITEM:
      out = subscriptionsProvidelet;
      break;
    case DotsContract.ALL_SUBSCRIPTIONS:
      out = subscriptionsProvidelet;
      break;
    case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
      out = breakingStorySubscriptionsProvidelet;
      break;
    case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
      out = breakingStorySubscriptionsProvidelet;
      break;
    case DotsContract.ATTACHMENT_TRANSFORM:
    case DotsContract.ATTACHMENT:
      out = attachmentsProvidelet;
      break;
    case DotsContract.SQL:
      out = sqlProvidelet;
      break;
    case DotsContract.SYNCED_FILE:
      out = syncedFileProvidelet;
      break;
    default:
      throw new IllegalArgumentException("Unsupported uri: ");
    }
    return out;
  }

  /**
   * While a transaction is open nothing is sent, and URIs keep accumulating. Otherwise each URI is
   * sent once with no observer to skip and syncToNetwork false, and the set is then emptied. For
   * example, two updates to the same edition URI inside a transaction produce a single
   * notifyChange when it ends.
   */
  private void notifyIfNeeded() {
    TransactionData tx = txDataProvider.get();
    if (tx.inTransaction) {
      return;
    }
    ContentResolver cr = getContext().getContentResolver();
    for (Uri uri : tx.notifyUris) {
      cr.notifyChange(uri, null, false);
    }
    tx.notifyUris.clear();
  }

  /**
   * Override this to set up any required dependencies.
   */
  protected abstract void setupDependencies(Context context);
  
  // Each thread using the DotsContentProvider maintains it's own TransactionData for managing
  // transaction state.
  private final ThreadLocal<TransactionData> txDataProvider =
      new ThreadLocal<TransactionData>() {
        @Override
        protected TransactionData initialValue() {
          // Each thread gets its own state on first use, starting outside a transaction with an
          // empty URI set.
          return new TransactionData();
        }
      };

  /**
   * Holds one thread's transaction flag and its URIs awaiting notification.
   */
  private static class TransactionData {
    public boolean inTransaction;
    /**
     * A hash set, so a URI changed several times is queued only once.
     */
    public Set<Uri> notifyUris = Sets.newHashSet();
  }
  
  /**
   * The static helpers send these strings and call() compares against them, so both sides use the
   * same constants.
   */
  private static final String START_TRANSACTION_METHOD = "startTransaction";
  private static final String COMMIT_TRANSACTION_METHOD = "commitTransaction";
  private static final String CANCEL_TRANSACTION_METHOD = "cancelTransaction";
  private static final String CHECKPOINT_METHOD = "checkpoint";

}
