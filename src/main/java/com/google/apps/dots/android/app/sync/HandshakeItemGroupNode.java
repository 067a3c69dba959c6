/*
 * Applies the handshake item of a sync response. It parses the item as a SyncHandshake and adopts
 * its default sync interval when the interval is in range and differs from the stored one, which
 * also reschedules periodic sync. When a resource flag allows, it passes the handshake to the
 * FileSynchronizer, and it always stores the handshake's category list as the available breaking
 * story categories. Deletes are only logged.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.FileSynchronizer;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.service.DotsSyncService;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HandshakeItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(HandshakeItemGroupNode.class);

  /**
   * 50 * 365 * 24 * 60 = 26,280,000 minutes. Times 60 that is 1,576,800,000 seconds, which is
   * below Integer.MAX_VALUE, so the int seconds computed from any accepted interval cannot
   * overflow.
   */
  private static final int MAX_SYNC_FREQUENCY_MINUTES = 50 * 365 * 24 * 60; // 50 years

  private final LocalPreferences prefs;

  public HandshakeItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.HANDSHAKE;
  }

  @Override
  protected void processInsert(String itemId, InputStream itemInput) throws SyncException {
    DotsShared.SyncHandshake handshake;
    try {
      handshake = DotsShared.SyncHandshake.parseFrom(itemInput);
    } catch (IOException e) {
      // The IOException is not kept as the cause; only the message reaches the caller.
      throw new OfflineSyncException("Failed to parse SyncHandshake.");
    }

    if (handshake.hasDefaultSyncIntervalMinutes()) {
      int minutes = handshake.getDefaultSyncIntervalMinutes();
      // Zero, negative and too-large intervals are ignored, and the stored frequency stays as it
      // was.
      if (minutes > 0 && minutes < MAX_SYNC_FREQUENCY_MINUTES) {
        int seconds = 60 * minutes;
        // Writes and reschedules only on a change. For example, 30 minutes becomes 1800 seconds,
        // and nothing happens if 1800 is already stored.
        if (prefs.getDefaultSyncFrequencySeconds() != seconds) {
          prefs.setDefaultSyncFrequencySeconds(seconds);
          DotsSyncService.updatePeriodicSync(context, prefs);
        }
      }
    }

    if (DotsDepend.getBooleanResource(R.bool.enable_synced_files_update)) {
      DotsDepend.getInstance(FileSynchronizer.class).updateFromHandshake(handshake);
    }

    // This runs for every handshake insert, whether or not the interval was accepted above.
    prefs.setAvailableBreakingStoryCategories(handshake.getCategoryList());
  }

  @Override
  protected void processDeletes(List<String> deleteIds) {
    LOGD.w("Unexpected HANDSHAKE delete");
  }
}
