package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Audio;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;

/**
 * Utilities to make calls on the {@link com.google.apps.dots.android.dotslib.service.AudioPlayerService}.
 */
public class AudioUtil {

  /**
   * Requests the audio player's current status, which is delivered to the given receiver.
   *
   * @param c The context of where this call is made.
   * @param receiver The ResultReceiver to receive the update
   */
  public static void getAudioStatus(Context c, ResultReceiver receiver) {
    // The status comes back only through this receiver, so a null receiver fails here.
    Preconditions.checkNotNull(receiver);
    Intent sendIntent = new Intent(c, AudioPlayerService.class);
    sendIntent.setAction("com.google.apps.dots.android.dotslib.service.AudioPlayerService.STATUS");
    sendIntent.putExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER", receiver);
    c.startService(sendIntent);
  }

  /**
   * Sets the given audio item on the audio player service, or shows an offline toast when not
   * connected.
   *
   * @param c The context of where this call is made.
   */
  public static void startAudio(Context c, AudioItem audioToStart) {
    // Only SET, NEXT and PREVIOUS need a connection. The other actions are sent regardless.
    if (DotsDepend.connectivityManager().isConnected()) {
      Intent sendIntent = new Intent(c, AudioPlayerService.class);
      sendIntent.setAction("com.google.apps.dots.android.dotslib.service.AudioPlayerService.SET");
      // AudioItem is Parcelable, so it travels in the intent extra under "audio_item".
      sendIntent.putExtra("audio_item", audioToStart);
      c.startService(sendIntent);
    } else {
      showOfflineToast(c);
    }
  }

  public static void playAudio(Context c) {
    sendAudioAction(c, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PLAY");
  }

  public static void pauseAudio(Context c) {
    sendAudioAction(c, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PAUSE");
  }

  /**
   * If the audio is playing, it will pause the current audio item. If the audio
   * is paused, it will resume play of the current audio item.
   *
   * @param c The context of where this call is made
   */
  public static void togglePlayPauseAudio(Context c) {
    sendAudioAction(c,
        "com.google.apps.dots.android.dotslib.service.AudioPlayerService.TOGGLE_PLAY_PAUSE");
  }

  /**
   * Seeks the current audio item to the given progress.
   *
   * @param c The context of where this call is made
   */
  public static void seekAudio(Context c, int progress) {
    Intent sendIntent = new Intent(c, AudioPlayerService.class);
    sendIntent.setAction("com.google.apps.dots.android.dotslib.service.AudioPlayerService.SEEK");
    // Progress is passed through as given, with no range check here.
    sendIntent.putExtra("progress", progress);
    c.startService(sendIntent);
  }

  /**
   * Asks the audio player to move to the next audio item, or shows an offline toast when not
   * connected.
   *
   * @param c The context of where this call is made
   */
  public static void nextAudio(Context c) {
    if (DotsDepend.connectivityManager().isConnected()) {
      sendAudioAction(c, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.NEXT");
    } else {
      showOfflineToast(c);
    }
  }

  /**
   * Asks the audio player to move to the previous audio item, or shows an offline toast when
   * not connected.
   *
   * @param c The context of where this call is made
   */
  public static void previousAudio(Context c) {
    if (DotsDepend.connectivityManager().isConnected()) {
      sendAudioAction(c, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PREVIOUS");
    } else {
      showOfflineToast(c);
    }
  }

  /**
   * Sends the cancel action to the audio player.
   *
   * @param c The context of where this call is made
   */
  public static void cancelAudio(Context c) {
    sendAudioAction(c, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.CANCEL");
  }

  /**
   * Get the first {@link com.google.apps.dots.android.dotslib.util.AudioItem} in the post result.
   *
   * @param optAppId the app id to associate with the audio item. If null, the post's app id is
   *                 used.
   * @return will be null if there are no audio items
   */
  public static AudioItem getFirstAudioItem(PostResult postResult, String optAppId) {
    // Returns at the first value carrying audio in the first AUDIO item that has one. Items of
    // other types are skipped.
    Post post = postResult.getPost();
    for (Item item : post.getItemList()) {
      if (item.getType() == Item.Type.AUDIO) {
        for (Value val : item.getValueList()) {
          if (val.hasAudio()) {
            Audio audio = val.getAudio();
            // A non-null optAppId overrides the post's own app id.
            String appId = optAppId == null ? post.getAppId() : optAppId;
            return new AudioItem(audio.getOriginalUri(),
                post.getPostId(),
                post.getSectionId(),
                appId);
          }
        }
      }
    }
    return null;
  }

  /**
   * Each action is a startService call, which starts the service if it is not already running.
   */
  private static void sendAudioAction(Context c, String action) {
    Intent intent = new Intent(c, AudioPlayerService.class);
    intent.setAction(action);
    c.startService(intent);
  }

  private static void showOfflineToast(Context c) {
    Toast.makeText(c, R.string.wait_until_online, Toast.LENGTH_SHORT).show();
  }
}
