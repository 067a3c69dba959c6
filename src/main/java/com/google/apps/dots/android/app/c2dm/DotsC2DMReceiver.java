/*
 * Handles C2DM push messages. Each message's Base64 payload is decoded into a
 * DotsShared.C2dmMessage, and its type selects an action: a full sync or a new-issue notification.
 * When a resource flag is set, a beep is played first. On registration a library sync is
 * requested, and errors are only logged.
 */
package com.google.apps.dots.android.app.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Log;

import com.google.android.apps.currents.R;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.sync.Notifications;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;

public class DotsC2DMReceiver extends C2DMBaseReceiver {

  private static final String TAG = "C2dmReceiver";
  private static Boolean beepOnC2dm = null;

  public DotsC2DMReceiver() {
    super(TAG);
    Log.i(TAG, "C2DM: Receiver started");
  }

  /**
   * The flag is read from resources once and kept in a static field, so later calls skip the
   * lookup.
   */
  public static Boolean getBeepOnC2DM(Context context) {
    if (beepOnC2dm != null) {
      return beepOnC2dm;
    }
    Resources res = context.getResources();
    beepOnC2dm = res.getBoolean(R.bool.beep_on_c2dm);
    return beepOnC2dm;
  }

  @Override
  protected void onMessage(final Context context, Intent intent) {
    Log.i(TAG, "C2DM got message");
    try {
      if (getBeepOnC2DM(context)) {
         // The player is released in its completion listener, so each beep frees its own
         // MediaPlayer once playback ends.
         final MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
         mp.start();
         mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
              mp.release();
            }
         });
      }
      // If the payload extra is missing, the null access throws here, and the outer catch logs it.
      String payload = intent.getExtras().getString("payload");
      // Flag 0 is Base64.DEFAULT.
      byte [] bytes = Base64.decode(payload.getBytes(), 0);

      DotsShared.C2dmMessage msg;
      try {
        msg = DotsShared.C2dmMessage.parseFrom(bytes);
      } catch (InvalidProtocolBufferException e) {
        Log.e(TAG, "Could not parse C2DM message", e);
        // A payload that cannot be parsed is dropped after logging, and no action runs.
        return;
      }

      switch (msg.getType()) {
        case SYNC_NOW:
          DotsDepend.getInstance(SyncUtil.class).requestFullSync(false, null);
          break;

        case NOTIFY_NEW_APP:
          Notifications.displayNewIssueNotification(context,
                                                    msg.getAppId(),
                                                    msg.getAppTitle(),
                                                    msg.getAppThumbnailAttachmentId(),
                                                    msg.getAppFamilyId());
          break;

      // Other message types do nothing but are still logged below.
      default:
        break;
      }
      Log.i(TAG, "Got C2DM msg: " + msg);

    } catch (Exception e) {
      Log.e(TAG, "An error has occured while receiving C2DM message", e);
    }
  }

  @Override
  public void onError(Context context, String errorId) {
    Log.i(TAG, "C2DM got error " + errorId);
  }

  @Override
  public void onRegistered(Context context, String registrationId) {
    Log.i(TAG, "C2DM registered successfully. Registration ID: " + registrationId);
    // A successful registration triggers a library sync.
    DotsDepend.getInstance(SyncUtil.class).requestLibrarySync(null);
  }
}
