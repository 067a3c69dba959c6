/*
 * Wraps one sync response header together with the shared input stream positioned at that
 * response's item data, and lets a caller walk the header's item groups and their inserts in order
 * while reading each insert's bytes from the stream. The constructor picks the item group list by
 * response type. nextGroup and nextInsert move two cursors forward, and before moving each one
 * opens and closes any item the caller skipped. getCurrentItemStream opens the current item once,
 * as a length-bounded view of the shared stream that is gunzipped if the item is compressed.
 * consume walks whatever is left, so the next header can be read from the same stream.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.util.LimitedInputStream;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync;
import com.google.protos.dots.DotsSync.SyncResponseHeader.AnalyticsResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSnapshotResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Item;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup;
import com.google.protos.dots.DotsSync.SyncResponseHeader.LibraryResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.PostReadStateResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.PreferredSectionResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ReadingPositionResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Data associated with a Blast sync response, including the header and data items.
 */
public class SyncResponseData {

  private static final Logd LOGD = Logd.get(SyncResponseData.class);

  private final DotsSync.SyncResponseHeader header;
  /**
   * Shared with SyncResponseHandler; items are read from it strictly in group and insert order.
   */
  private final InputStream is;
  /**
   * Empty for response types without item groups, so nextGroup then returns false on its first
   * call.
   */
  private final List<ItemGroup> itemGroups;

  /**
   * -1 means before the first group; nextGroup must be called once to reach group 0.
   */
  private int groupIndex = -1;
  /**
   * -1 means before the first insert of the current group; reset by every nextGroup.
   */
  private int insertIndex = -1;
  /**
   * Set when the current item's stream has been opened; cleared by nextInsert so each item can be
   * opened exactly once.
   */
  private boolean itemWasRead = false;
  /**
   * Stream opened for the current item; stays null for an item of length 0 and is set back to null
   * once closed.
   */
  private InputStream itemStream;

  public SyncResponseData(DotsSync.SyncResponseHeader header, InputStream is) {
    this.header = header;
    this.is = is;

    // Any response type not listed here, such as EDITION_SEARCH, gets an empty group list.
    switch (header.getResponseType()) {
      case HANDSHAKE:
        itemGroups = header.getHandshakeResponse().getItemGroupList();
        break;
      case LIBRARY:
        itemGroups = header.getLibraryResponse().getItemGroupList();
        break;
      case EDITION_SNAPSHOT:
        itemGroups = header.getEditionSnapshotResponse().getItemGroupList();
        break;
      case ATTACHMENT:
        itemGroups = header.getAttachmentResponse().getItemGroupList();
        break;
      case READING_POSITION:
        itemGroups = header.getReadingPositionResponse().getItemGroupList();
        break;
      case ANALYTICS:
        itemGroups = header.getAnalyticsResponse().getItemGroupList();
        break;
      case SAVED_POSTS:
        itemGroups = header.getSavedPostsResponse().getItemGroupList();
        break;
      case LIVE_CONTENT:
        itemGroups = header.getLiveContentResponse().getItemGroupList();
        break;
      default:
        itemGroups = Lists.newArrayList();
        break;
    }

    if (LOGD.isEnabled()) {
      for (ItemGroup ig : itemGroups) {
        LOGD.i("  Item group type: %s, %d inserts, %d deletes", ig.getType(), ig.getInsertCount(),
            ig.getDeleteCount());
      }
    }
  }

  public int getVersion() {
    return header.getVersion();
  }

  public ResponseType getResponseType() {
    return header.getResponseType();
  }

  public long getServerTime() {
    return header.getServerTime();
  }

  public LibraryResponse getLibraryResponse() {
    return header.getLibraryResponse();
  }

  public EditionSnapshotResponse getEditionSnapshotResponse() {
    return header.getEditionSnapshotResponse();
  }

  public EditionSearchResponse getEditionSearchResponse() {
    return header.getEditionSearchResponse();
  }

  /**
   * Unlike the getters above, returns null instead of a default message when the header lacks this
   * field.
   */
  public AnalyticsResponse getAnalyticsResponse() {
    return header.hasAnalyticsResponse() ? header.getAnalyticsResponse() : null;
  }

  public ReadingPositionResponse getReadingPositionResponse() {
    return header.hasReadingPositionResponse() ? header.getReadingPositionResponse() : null;
  }

  public PreferredSectionResponse getPreferredSectionResponse() {
    return header.hasPreferredSectionResponse() ? header.getPreferredSectionResponse() : null;
  }

  public PostReadStateResponse getPostReadStateResponse() {
    return (header.hasPostReadStateResponse()) ? header.getPostReadStateResponse() : null;
  }

  public String getRequestContext() {
    return header.getRequestContext();
  }

  public Result getResult() {
    return header.getResult();
  }

  /**
   * Leaves both cursors past the last group, so the shared stream sits at the length prefix that
   * SyncResponseHandler.nextResponse reads next.
   */
  public void consume() throws IOException {
    consumeCurrentGroupData();
    while (nextGroup()) {
      consumeCurrentGroupData();
    }
  }

  // Convenience methods for managing groups and items within the Item Group list.

  public int getGroupCount() {
    return itemGroups.size();
  }

  public ItemGroup.Type getGroupType(int groupIndex) {
    return itemGroups.get(groupIndex).getType();
  }

  /**
   * The first call moves from -1 to group 0; once past the end it keeps returning false and
   * getCurrentGroup yields null.
   */
  public boolean nextGroup() throws IOException {
    consumeCurrentGroupData();
    insertIndex = -1;
    groupIndex++;
    return (groupIndex < itemGroups.size());
  }

  public ItemGroup.Type getCurrentGroupType() {
    ItemGroup currentGroup = getCurrentGroup();
    return (currentGroup == null) ? null : currentGroup.getType();
  }

  public int getCurrentInsertCount() {
    ItemGroup currentGroup = getCurrentGroup();
    return (currentGroup == null) ? 0 : currentGroup.getInsertCount();
  }

  public List<String> getCurrentDeletes() {
        ItemGroup currentGroup = getCurrentGroup();
    return (currentGroup == null) ? null : currentGroup.getDeleteList();
  }

  public int getCurrentDeleteCount() {
        ItemGroup currentGroup = getCurrentGroup();
    return (currentGroup == null) ? 0 : currentGroup.getDeleteList().size();
  }

  /**
   * With 2 inserts, insertIndex goes -1 to 0 (true), 0 to 1 (true), then 1 to 2 (false); later
   * calls leave it at 2 and keep returning false. The item being left is closed first, so its
   * bytes are not mistaken for the next item's.
   */
  public boolean nextInsert() throws IOException {
    if (insertIndex < getCurrentInsertCount()) {
      consumeCurrentItemData();
      insertIndex++;
      itemWasRead = false;
    }
    return (insertIndex < getCurrentInsertCount());
  }

  /**
   * Valid only after nextInsert returned true, because getCurrentItem is null outside a current
   * insert.
   */
  public String getCurrentItemId() {
    return getCurrentItem().getId();
  }

  /**
   * Throws if called twice for the same item. Returns null when there is no current item or the
   * item's length is 0. The view wraps the shared stream with item.getLength(), so a compressed
   * item of length 500 is gunzipped from those 500 raw bytes.
   */
  public InputStream getCurrentItemStream() throws IOException {
    if (itemWasRead) {
      throw new IllegalStateException("Item data was already read");
    }
    Item item = getCurrentItem();
    if (item == null) {
      return null;
    }
    if (item.getLength() > 0) {
      LimitedInputStream lis = new LimitedInputStream(is, item.getLength());
      if (item.getCompressed()) {
        itemStream = new GZIPInputStream(lis);
      } else {
        itemStream = lis;
      }
    }
    itemWasRead = true;
    return itemStream;
  }

  private ItemGroup getCurrentGroup() {
    return (groupIndex < 0 || groupIndex >= itemGroups.size()) ? null : itemGroups.get(groupIndex);
  }

  /**
   * Null when there is no current group or insertIndex lies outside 0..insertCount-1, for example
   * -1 before the first nextInsert.
   */
  private Item getCurrentItem() {
    ItemGroup currentGroup = getCurrentGroup();
    return (currentGroup == null || insertIndex < 0 || insertIndex >= currentGroup.getInsertCount()) ? null :
        currentGroup.getInsert(insertIndex);
  }

  private void consumeCurrentItemData() throws IOException {
    if (!itemWasRead) {
      // Make sure the current item's stream was opened before closing it.
      this.getCurrentItemStream();
    }
    if (itemStream != null) {
      itemStream.close();
      itemStream = null;
    }
  }

  /**
   * nextInsert closes the item it leaves, and the loop body opens and closes the newly current
   * item. The next nextInsert then finds itemWasRead set and itemStream null, so each item is
   * handled only once.
   */
  private void consumeCurrentGroupData() throws IOException {
    ItemGroup currentGroup = getCurrentGroup();
    if (currentGroup != null) {
      while (nextInsert()) {
        consumeCurrentItemData();
      }
    }
  }

}
