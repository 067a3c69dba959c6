/*
 * Parses the handshake item of a response's HANDSHAKE group and applies it to local preferences.
 * It updates the default sync interval and reschedules periodic sync when that changes. It may
 * update synced files, depending on a boolean resource, and it always stores the breaking story
 * categories. Delete entries are only logged.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Handles {@code HANDSHAKE} data.
 */
public class HandshakeItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(HandshakeItemGroupNode.class);
  private final LocalPreferences prefs;

  /**
   * Upper bound (exclusive) for the sync interval accepted from the handshake.
   */
  private static final int MAX_SYNC_FREQUENCY_MINUTES = 26280000;  // 50 years

  public HandshakeItemGroupNode(Context context, SyncResponseData data) {
    super(context, data);
    prefs = DotsDepend.prefs();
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
  protected void processInsert(String itemId, InputStream inputStream) throws SyncException {
    DotsShared.SyncHandshake handshake = null;
    try {
      handshake = DotsShared.SyncHandshake.parseFrom(inputStream);
    } catch (IOException e) {
      // A parse failure is reported as an offline sync failure, without the IOException as its
      // cause.
      throw new OfflineSyncException("Failed to parse SyncHandshake.");
    }
    if (handshake.hasDefaultSyncIntervalMinutes()) {
      int newMinutes = handshake.getDefaultSyncIntervalMinutes();
      // Zero, negative values and values at or above the limit are ignored, so the stored interval
      // stays as it was.
      if (newMinutes > 0 && newMinutes < MAX_SYNC_FREQUENCY_MINUTES) {
        // The limit keeps this product within int range: 26280000 × 60 = 1576800000, which is
        // below 2147483647. For example, 30 minutes becomes 1800 seconds.
        int newSeconds = 60 * newMinutes;
        // Preferences are written and periodic sync is rescheduled only when the interval actually
        // changes.
        if (prefs.getDefaultSyncFrequencySeconds() != newSeconds) {
          prefs.setDefaultSyncFrequencySeconds(newSeconds);
          DotsSyncService.updatePeriodicSync(context, prefs);
        }
      }
    }
    if (DotsDepend.getBooleanResource(R.bool.enable_synced_files_update)) {
      DotsDepend.fileSynchronizer().updateFromHandshake(handshake);
    }
    // This is stored every time, so a handshake without categories replaces the stored list with
    // an empty one.
    prefs.setAvailableBreakingStoryCategories(handshake.getCategoryList());
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    LOGD.w("Unexpected HANDSHAKE delete");
  }
}
