/*
 * Queues content resolver writes and replays them later in the order they were added. insert,
 * upsert, update and delete each wrap their arguments in a private Operation subclass and append
 * it to a linked list. execute() then calls each operation's matching ContentResolver method one
 * at a time and empties the list. Nothing reaches the resolver until execute() runs, and clear()
 * drops queued work without running it.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.google.common.collect.Lists;

import java.util.List;

public class ContentOperations {
  private final ContentResolver resolver;
  /**
   * Queue order is call order. Operations hold references to the passed ContentValues and argument
   * arrays, so changing them before execute() changes what is written.
   */
  private final List<Operation> operations = Lists.newLinkedList();

  public ContentOperations(ContentResolver resolver) {
    this(resolver, false);
  }

  public ContentOperations(ContentResolver resolver, boolean batched) {
    this.resolver = resolver;
  }

  private abstract class Operation {
    public final Uri uri;

    public Operation(Uri uri) {
      this.uri = uri;
    }

    abstract void execute(ContentResolver resolver);
  }

  private class Insert extends Operation {
    public final ContentValues values;

    public Insert(Uri uri, ContentValues values) {
      super(uri);
      this.values = values;
    }

    @Override
    void execute(ContentResolver resolver) {
      resolver.insert(uri, values);
    }
  }

  private class Update extends Operation {
    public final ContentValues values;
    public final String where;
    public final String[] selectionArgs;

    public Update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
      super(uri);
      this.values = values;
      this.where = where;
      this.selectionArgs = selectionArgs;
    }

    @Override
    void execute(ContentResolver resolver) {
      resolver.update(uri, values, where, selectionArgs);
    }
  }

  private class Delete extends Operation {
    public final String where;
    public final String[] selectionArgs;

    public Delete(Uri uri, String where, String[] selectionArgs) {
      super(uri);
      this.where = where;
      this.selectionArgs = selectionArgs;
    }

    @Override
    void execute(ContentResolver resolver) {
      resolver.delete(uri, where, selectionArgs);
    }
  }

  private void addOp(Operation op) {
    operations.add(op);
  }

  public void insert(Uri uri, ContentValues values) {
    addOp(new Insert(uri, values));
  }

  public void upsert(Uri uri, ContentValues values) {
    // An upsert is queued as an ordinary Insert. Only the uri differs, after passing through
    // DotsContentUris.markAsUpsert.
    addOp(new Insert(DotsContentUris.markAsUpsert(uri), values));
  }

  public void update(Uri uri, ContentValues values, String where,
                     String[] selectionArgs) {
    addOp(new Update(uri, values, where, selectionArgs));
  }

  public void delete(Uri uri, String where, String[] selectionArgs) {
    addOp(new Delete(uri, where, selectionArgs));
  }

  public void clear() {
    operations.clear();
  }

  public void execute() {
    for (Operation op : operations) {
      // Each operation is a separate resolver call. If one throws, later operations do not run and
      // clear() is skipped, so the whole list stays queued, including operations already applied.
      op.execute(resolver);
    }
    clear();
  }
}
