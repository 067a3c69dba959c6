/*
 * Receives C2DM push messages, optionally plays a beep, decodes a Base64 protobuf payload and
 * either shows a new-edition notification or starts a background full sync. A successful
 * registration triggers a library sync, and errors are only logged. The beep flag is read from
 * resources once and cached in a static field shared by all calls.
 */
package com.google.apps.dots.android.dotslib.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.sync.Notifications;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;

/**
 * Subclass of C2DMBaseReceiver that handles incoming C2DM messages.
 */
public class DotsC2DMReceiver extends C2DMBaseReceiver {

        private static final String TAG = "C2dmReceiver";
        /**
         * Null until the first getBeepOnC2DM call; afterwards it holds the resource value for the
         * rest of the process, and later context arguments are not consulted.
         */
        private static Boolean beepOnC2dm = null;

        public static Boolean getBeepOnC2DM(Context context) {
                if (beepOnC2dm == null) {
                        Resources res = context.getResources();
                        beepOnC2dm = res.getBoolean(R.bool.beep_on_c2dm);
                }
                return beepOnC2dm;
        }

        public DotsC2DMReceiver() {
                super(TAG);

                Log.i(TAG, "C2DM: Receiver started");
        }

        @Override
        protected void onMessage(Context context, Intent intent) {
                Log.i(TAG, "C2DM got message");

                try {
                        // Any exception from the beep, decoding or dispatch reaches the outer
                        // catch and is only logged, so a bad message never propagates out of
                        // onMessage.
                        if (getBeepOnC2DM(context)) {
                                // Beep for each C2DM message when enabled in resources
                                MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
                                mp.start();
                                // The listener releases the player once playback ends, so each
                                // beep frees its own player.
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                        }
                                });
                        }
                        // If the extras carry no payload string, payload is null and getBytes
                        // throws, which ends in the outer catch.
                        String payload = intent.getExtras().getString("payload");
                        // Malformed Base64 makes decode throw IllegalArgumentException, also
                        // handled by the outer catch.
                        byte[] decodedPayload = Base64.decode(payload.getBytes(), Base64.DEFAULT);
                        DotsShared.C2dmMessage msg;
                        try {
                                msg = DotsShared.C2dmMessage.parseFrom(decodedPayload);
                                switch (msg.getType()) {
                                case NOTIFY_NEW_APP:
                                        Notifications.displayNewIssueNotification(
                                                        context,
                                                        DotsDepend.navigator(),
                                                        msg.getAppId(),
                                                        msg.getAppTitle(),
                                                        msg.getAppThumbnailAttachmentId(),
                                                        msg.getAppFamilyId());
                                        break;
                                case SYNC_NOW:
                                        // Requests a full sync in the background rather than the
                                        // foreground, with no callback.
                                        DotsDepend.syncUtil().requestFullSync(false /* foreground */, null);
                                        break;
                                // Other message types are ignored, but the parsed message is still
                                // logged below.
                                default:
                                        break;
                                }
                        } catch (InvalidProtocolBufferException e) {
                                Log.e(TAG, "Could not parse C2DM message", e);
                                // Returning here skips the success log for payloads that are valid
                                // Base64 but not a parsable C2dmMessage.
                                return;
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
                Log.i(TAG, "C2DM registered successfully.");
                // Each successful registration requests a library sync with no callback.
                DotsDepend.syncUtil().requestLibrarySync(null);
        }
}
