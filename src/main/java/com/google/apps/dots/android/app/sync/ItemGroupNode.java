package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Processes a sync response item group. Allows for different types of {@link SyncResponseData
 * groupTypes} to be implemented in the various subclasses of this group.
 */
public abstract class ItemGroupNode extends BaseSyncNode {

  protected final SyncResponseData responseData;
  protected final Context context;

  public ItemGroupNode(Context context, SyncResponseData responseData) {
    this.responseData = responseData;
    this.context = context.getApplicationContext();
  }

  /**
   * Specifies the type of item group handled by the sub class.
   */
  protected abstract DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType();

  /**
   * Processes an insert item. The stream is closed after this method returns.
   *
   * @param itemId the id of the item.
   * @param input the stream of data read from the http response.
   */
  protected abstract void processInsert(String itemId, InputStream input) throws SyncException;

  /**
   * Processes deleting a list of items.
   *
   * @param deleteIds the ids of items to delete.
   */
  protected abstract void processDeletes(List<String> deleteIds) throws SyncException;

  /**
   * Called after all items in an item group are processed.
   */
  protected void processDone() throws SyncException {
    // No-op if extending classes don't do anything specific here.
  }

  /**
   * Each node consumes exactly one group from the shared responseData. Nodes must therefore sync
   * in the same order as the groups appear in the response.
   */
  @Override
  protected SyncNode syncSelf() throws SyncException {

    try {
      // Running out of groups is fatal. An IOException while advancing is a plain SyncException.
      if (!responseData.nextGroup()) {
        throw new FatalSyncException("Expected an item group");
      }
    } catch (IOException e) {
      logd().w("Error getting itemgroup");
      throw new SyncException(e);
    }

    DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType = responseData.getCurrentGroupType();
    // A mismatch means node order and group order have diverged.
    if (itemGroupType != getGroupType()) {
      throw new SyncException(
          "Expected an item group of type: " + getGroupType() + ", but got: " + itemGroupType);
    }
    logd().i("Processing %s items: %d upserts, %d deletes", itemGroupType,
        responseData.getCurrentInsertCount(), responseData.getCurrentDeleteCount());

    // Deletes run before inserts. DoneNode is always added, so processDone runs even for an empty
    // group.
    if (responseData.getCurrentDeleteCount() > 0) {
      addChild(new DeleteNode());
    }
    if (responseData.getCurrentInsertCount() > 0) {
      addChild(new InsertNode());
    }
    addChild(new DoneNode());

    return super.syncSelf();
  }

  /**
   * Node responsible for processing inserts.
   */
  private class InsertNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // One child per announced insert. Each child advances one item, so 3 inserts give 3
      // InsertItemNodes reading items 1, 2 and 3 in turn.
      for (int i = 0; i < responseData.getCurrentInsertCount(); i++) {
        addChild(new InsertItemNode());
      }
      return super.syncSelf();
    }
  }

  /**
   * Node responsible for processing a single insert.
   */
  private class InsertItemNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      try {
        // Fewer items than the announced count is an error.
        if (!responseData.nextInsert()) {
          throw new SyncException("Missing insert item");
        }
        InputStream input = responseData.getCurrentItemStream();
        try {
          processInsert(responseData.getCurrentItemId(), input);
        } finally {
          // Closes the stream whether or not processInsert throws.
          Closeables.closeQuietly(input);
        }
      } catch (IOException e) {
        throw new SyncException("Error reading insert item", e);
      }
      return super.syncSelf();
    }
  }

  /**
   * Node responsible for processing deletes for a group.
   */
  private class DeleteNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      processDeletes(responseData.getCurrentDeletes());
      return super.syncSelf();
    }
  }

  /**
   * Node responsible for processing a done signal for a group.
   */
  private class DoneNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      processDone();
      return super.syncSelf();
    }
  }
}
