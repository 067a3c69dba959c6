/*
 * Base for nodes that each consume one item group from a shared SyncResponseData. syncSelf moves
 * the response to its next group, checks that the group's type matches the subclass's, and then
 * adds children: a DeleteNode if there are deletes, an InsertNode if there are inserts, and always
 * a DoneNode. InsertNode adds one InsertItemNode per insert. Each of those moves the response's
 * insert cursor forward once and passes the item stream to processInsert. The children depend on
 * the shared cursor already sitting on this node's group.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Base node for processing differential sync data
 */
public abstract class ItemGroupNode extends BaseSyncNode {

  /**
   * Shared cursor: other item group nodes built on the same response move it forward too.
   */
  protected final SyncResponseData responseData;
  protected final Context context;

  public ItemGroupNode(Context context, SyncResponseData response) {
    this.responseData = response;
    this.context = context.getApplicationContext();
  }

  protected abstract DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType();

  /**
   * Process an insert item from the response.
   */
  protected abstract void processInsert(String itemId, InputStream item)
      throws SyncException;

  /**
   * Process a list of items to delete from the response.
   */
  protected abstract void processDeletes(List<String> deletes)
          throws SyncException;

  /**
   * Called after all insert/deletes have been processed. Default implementation does nothing.
   */
  protected void processDone() throws SyncException {
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    try {
      // Running out of groups counts as fatal, while an IOException is wrapped in a plain
      // SyncException.
      if (!responseData.nextGroup()) {
        throw new FatalSyncException("Expected an item group");
      }
    } catch (IOException e) {
      logd().w("Error getting itemgroup");
      throw new SyncException(e);
    }
    DotsSync.SyncResponseHeader.ItemGroup.Type type = responseData.getCurrentGroupType();
    // For example, a LIBRARY node that lands on a HANDSHAKE group fails here.
    if (type != getGroupType()) {
      throw new SyncException(
          "Expected an item group of type: " + getGroupType() + ", but got: " + type);
    }

    logd().i("Processing %s items: %d upserts, %d deletes", type,
            responseData.getCurrentInsertCount(),
            responseData.getCurrentDeleteCount());
    // Delete and insert children are added only when their counts are positive. DoneNode is always
    // added, so processDone runs even for an empty group.
    if (responseData.getCurrentDeleteCount() > 0) {
      addChild(new DeleteNode());
    }
    if (responseData.getCurrentInsertCount() > 0) {
      addChild(new InsertNode());
    }
    addChild(new DoneNode());
    return super.syncSelf();
  }

  private class InsertNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf()
            throws SyncException {
      // Spawn one insert item node per item
      for (int i = 0; i < responseData.getCurrentInsertCount(); i++) {
        addChild(new InsertItemNode());
      }
      return super.syncSelf();
    }
  }

  private class InsertItemNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf()
            throws SyncException {
      try {
        // Advance to the next insert item
        if (!responseData.nextInsert()) {
          // Reached when the response holds fewer items than getCurrentInsertCount reported.
          throw new SyncException("Missing insert item");
        }

        // Hand the item to the subclass, closing its stream afterwards
        InputStream is = responseData.getCurrentItemStream();
        try {
          processInsert(responseData.getCurrentItemId(), is);
        } finally {
          // The stream is closed even when processInsert throws, and closeQuietly swallows any
          // error raised by the close itself.
          Closeables.closeQuietly(is);
        }
      } catch (IOException e) {
        throw new SyncException("Error reading insert item", e);
      }
      return super.syncSelf();
    }
  }

  private class DeleteNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      processDeletes(responseData.getCurrentDeletes());
      return super.syncSelf();
    }
  }

  private class DoneNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      processDone();
      return super.syncSelf();
    }
  }
}
