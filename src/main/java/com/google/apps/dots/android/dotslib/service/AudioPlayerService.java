/*
 * Runs audio playback as a started Android service: other components send it intents whose action
 * selects a command, and it drives a single MediaPlayer through set, prepare, play, pause, seek
 * and skip steps. Choosing a new item resets the player and prepares it asynchronously, and
 * onPrepared then starts playback, which first requests audio focus. A playlist adapter scoped to
 * the item's section supplies positions for next and previous, and its observer keeps the cached
 * index and flags current. Each state change is broadcast as ACTION_UPDATE_STATE with status,
 * item, progress and playlist flags, and the broadcast is rescheduled every 500 ms while playing.
 * While the app is hidden, a status-bar notification with play, skip and hide buttons is shown;
 * its title, publisher and icon are fetched asynchronously, and the notification is rebuilt as
 * each one arrives.
 */
package com.google.apps.dots.android.dotslib.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.io.IOException;

public class AudioPlayerService extends Service implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
  private static final Logd LOGD = Logd.get(AudioPlayerService.class);

  // Intent actions for starting the AudioPlayer service.
  public static final String ACTION_PLAY = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PLAY";
  public static final String ACTION_PAUSE = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PAUSE";
  public static final String ACTION_TOGGLE_PLAY_PAUSE =
      "com.google.apps.dots.android.dotslib.service.AudioPlayerService.TOGGLE_PLAY_PAUSE";
  /**
   * Pauses playback and removes the notification but keeps the service and its current item;
   * ACTION_CANCEL instead calls stopSelf, and onDestroy then releases the player.
   */
  public static final String ACTION_HIDE_NOTIFICATION =
      "com.google.apps.dots.android.dotslib.service.AudioPlayerService.HIDE_NOTIFICATION";
  public static final String ACTION_CANCEL = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.CANCEL";
  public static final String ACTION_SEEK = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.SEEK";
  /**
   * ACTION_SET reads the AudioItem from EXTRA_AUDIO_ITEM; ACTION_STATUS replies only to the
   * ResultReceiver extra it carries and sends no broadcast.
   */
  public static final String ACTION_SET = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.SET";
  public static final String ACTION_STATUS = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.STATUS";
  public static final String ACTION_NEXT = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.NEXT";
  public static final String ACTION_PREVIOUS = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PREVIOUS";

  // Playback state statuses
  public static final int STATUS_UNPREPARED = 0;
  /**
   * isPrepared counts PREPARED, PLAYING and PAUSED as having a usable player, and UNPREPARED,
   * EMPTY and ERROR as not; playback commands are ignored in the latter three.
   */
  public static final int STATUS_PREPARED = 1;
  public static final int STATUS_PLAYING = 2;
  public static final int STATUS_PAUSED = 3;
  public static final int STATUS_EMPTY = 4;
  public static final int STATUS_ERROR = 5;

  // Intent extras for the AudioPlayer updates.
  public static final String EXTRA_STATUS = "status";
  public static final String EXTRA_AUDIO_ITEM = "audio_item";
  /**
   * Progress and duration are MediaPlayer milliseconds and are added only while isPrepared holds;
   * ACTION_SEEK reads EXTRA_PROGRESS as the target position.
   */
  public static final String EXTRA_PROGRESS = "progress";
  public static final String EXTRA_DURATION = "duration";
  public static final String EXTRA_HAS_PREVIOUS = "has_previous";
  public static final String EXTRA_HAS_NEXT = "has_next";

  // Sent by the AudioPlayer service upon state change.
  public static final String ACTION_UPDATE_STATE =
      "com.google.apps.dots.android.dotslib.service.AudioPlayerService.UPDATE_STATE";

  // ResultReceiver code for audio updates.
  public static final int RESULT_STATE = 0;

  // Current AudioItem in the player.
  private AudioItem currentAudioItem;

  // Audio playback status
  private int status = STATUS_EMPTY;

  // Whether or not the playlist has a next or previous item.
  private boolean hasPrevious;
  /**
   * Cached results of hasPrevious() and hasNext(); next, previous, onCompletion, the notification
   * buttons and the broadcasts all read these fields, so they must be refreshed whenever
   * playlistIndex or the playlist changes.
   */
  private boolean hasNext;

  private MediaPlayer mediaPlayer;
  private Notification notification;
  private NotificationManager notificationManager;
  private AsyncHelper asyncHelper;
  private ComponentName mediaButtonReceiver;
  private AudioManager audioManager;
  private AudioManager.OnAudioFocusChangeListener audioFocusListener;
  /**
   * Set only when a transient focus loss paused playback; it keeps focus held during the pause and
   * lets AUDIOFOCUS_GAIN resume. User pauses clear it so that focus is released.
   */
  private boolean pausedByTransientAudioFocusLoss;
  private DataSetObserver playlistObserver;
  /**
   * Playlist for the current item's section; it supplies positions and neighbouring items, and its
   * observer is registered in onCreate and the adapter is closed in onDestroy.
   */
  private AudioPlaylistAdapter playlistAdapter;
  /**
   * Used as both width and height of the square transform that updateFavicon requests for the
   * notification icon.
   */
  private int notificationIconSizePx;
  // Cached icon for the currently played source.
  private Bitmap favicon;
  // Cached title for the currently played article.
  private String title;
  // Cached publisher for the currently played article.
  private String publisher;

  // Position of the current item in the playlist.
  private int playlistIndex = -1;

  /**
   * Listens for the app-visibility broadcast so the notification appears only while the app is
   * hidden and audio is playing.
   */
  private BroadcastReceiver visibilityReceiver;

  /**
   * Calls sendProgressUpdate, which posts this runnable again while the player is playing, so
   * progress broadcasts repeat until playback stops.
   */
  private Runnable updateProgressRunnable;

  @Override
  public void onCreate() {
    super.onCreate();
    int notificationSizeDips = getResources().getDimensionPixelSize(R.dimen.audio_player_favicon_size);
    notificationIconSizePx = (int) DotsDepend.util().getPixelsFromDips(notificationSizeDips);
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    updateProgressRunnable = new Runnable() {
      @Override
      public void run() {
        sendProgressUpdate();
      }
    };
    asyncHelper = new AsyncHelper();
    playlistAdapter = new AudioPlaylistAdapter(this.getApplicationContext());
    // Pauses on focus loss and resumes on regained focus only when the pause came from a transient
    // loss.
    audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
      public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
          // Permanent loss: the flag is cleared before pausing so that play(false) abandons focus,
          // and media buttons stop going to this app.
          case AudioManager.AUDIOFOCUS_LOSS:
            if (isPrepared() && mediaPlayer.isPlaying()) {
              pausedByTransientAudioFocusLoss = false;
              play(false);
            }
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            break;
          // Transient loss: the flag makes play(false) keep the focus request, so the matching
          // AUDIOFOCUS_GAIN is delivered here later.
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (isPrepared() && mediaPlayer.isPlaying()) {
              pausedByTransientAudioFocusLoss = true;
              play(false);
            }
            break;
          // Resumes only if a transient loss caused the pause, so a pause the user chose is not
          // undone when focus returns.
          case AudioManager.AUDIOFOCUS_GAIN:
            if (isPrepared() && !mediaPlayer.isPlaying() && pausedByTransientAudioFocusLoss) {
              pausedByTransientAudioFocusLoss = false;
              play(true);
            }
            break;
        }
      }
    };
    // Keeps playlistIndex and the cached flags in step with the adapter's data and broadcasts only
    // when one of them actually changed.
    playlistObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // For example, if an item is appended after the last one while index is 3 and count goes
        // from 4 to 5, hasNext() turns true and the new state is broadcast.
        if (playlistIndex != getPlaylistPosition() || hasNext != hasNext() || hasPrevious != hasPrevious()) {
          playlistIndex = getPlaylistPosition();
          hasNext = hasNext();
          hasPrevious = hasPrevious();
          sendStatusUpdate(null);
        }
      }

      @Override
      public void onInvalidated() {
        // Invalidation is handled like a change, so the position is looked up again whatever the
        // adapter now reports.
        onChanged();
      }
    };
    playlistAdapter.registerDataSetObserver(playlistObserver);
    // Registered on each play and unregistered on permanent focus loss and in onDestroy.
    mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
    visibilityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to visible, which cancels the notification.
        boolean isHidden = !intent.getBooleanExtra("isVisible", true);
        // Paused or unprepared audio never gets a notification from this path; the else branch
        // cancels any existing one.
        if (isHidden && isPrepared() && mediaPlayer.isPlaying()) {
          updateNotification();
        } else {
          notificationManager.cancel(R.id.audioNotification);
        }
      }
    };
    registerReceiver(visibilityReceiver,
        new IntentFilter("com.google.apps.dots.android.dotslib.action.APPLICATION_VISIBLE"));
  }

  @Override
  public void onDestroy() {
    // resetAudio broadcasts STATUS_UNPREPARED; setting EMPTY afterwards makes the final broadcast
    // report that no playback remains.
    resetAudio();
    status = STATUS_EMPTY;
    sendStatusUpdate(null);
    // Released only after reset and focus abandonment; the player must not be used after this
    // point.
    mediaPlayer.release();
    asyncHelper.destroy();
    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
    unregisterReceiver(visibilityReceiver);
    notificationManager.cancel(R.id.audioNotification);
    playlistAdapter.close();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each action maps to one command; an unknown action is logged and ignored, and the AudioItem
    // extra is used only by ACTION_SET.
    String action = intent.getAction();
    AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    LOGD.i("Received intent: %s", action);
    if (ACTION_PLAY.equals(action)) {
      play(true);
    } else if (ACTION_PAUSE.equals(action)) {
      // Clearing the flag makes an explicit pause release audio focus instead of waiting for a
      // gain.
      pausedByTransientAudioFocusLoss = false;
      play(false);
    } else if (ACTION_TOGGLE_PLAY_PAUSE.equals(action)) {
      if (isPrepared()) {
        // Unprepared players are skipped because isPlaying would not reflect a valid state to
        // toggle.
        play(!mediaPlayer.isPlaying());
      }
    } else if (ACTION_HIDE_NOTIFICATION.equals(action)) {
      pausedByTransientAudioFocusLoss = false;
      play(false);
      // Drops any queued rebuild so the notification is not posted again right after being
      // cancelled.
      asyncHelper.removeCallbacks(updateNotificationRunnable);
      notificationManager.cancel(R.id.audioNotification);
    } else if (ACTION_CANCEL.equals(action)) {
      stopSelf();
    } else if (ACTION_SEEK.equals(action)) {
      // A missing extra gives -1, which seek rejects.
      seek(intent.getIntExtra(EXTRA_PROGRESS, -1));
    } else if (ACTION_SET.equals(action)) {
      setCurrentAudioItem(audioItem);
    } else if (ACTION_NEXT.equals(action)) {
      next();
    } else if (ACTION_PREVIOUS.equals(action)) {
      previous();
    } else if (ACTION_STATUS.equals(action)) {
      ResultReceiver resultReceiver =
          intent.getParcelableExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER");
      if (resultReceiver != null) {
        sendStatusUpdate(resultReceiver);
      }
    }
    // With START_NOT_STICKY the system does not recreate the service after killing it; a new
    // intent is required.
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only started through intents; binding is not supported.
    return null;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Broadcasts PREPARED first so listeners get duration, then play(true) moves to PLAYING if
    // focus is granted or to ERROR if not.
    status = STATUS_PREPARED;
    sendStatusUpdate(null);
    updateNotification();
    play(true);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    LOGD.i("Completed audio: %s", currentAudioItem);
    // Status is still PLAYING here, so next() passes its isPrepared check and loads the following
    // item; without a next item the service stops itself.
    if (hasNext) {
      next();
    } else {
      resetAudio();
      stopSelf();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    LOGD.i("Error, audio: %s", currentAudioItem);
    sendErrorUpdate();
    stopSelf();
    // Returning true tells MediaPlayer the error was handled, so OnCompletionListener is not
    // called afterwards.
    return true;
  }

  // Reset audio service state and clean up MediaPlayer.
  private void resetAudio() {
    LOGD.i("Resetting audio state.");
    // stop is valid only in prepared or started states; reset is always allowed and returns the
    // player to idle for a new data source.
    if (isPrepared()) {
      mediaPlayer.stop();
    }
    mediaPlayer.reset();
    // Cancels pending async work such as metadata fetches, whose results would belong to the old
    // item.
    asyncHelper.cancelAll();
    audioManager.abandonAudioFocus(audioFocusListener);
    // Clearing the cached notification and metadata makes updateNotification build a fresh
    // notification and refetch title, publisher and icon for the next item.
    notification = null;
    title = null;
    publisher = null;
    favicon = null;
    status = STATUS_UNPREPARED;
    sendStatusUpdate(null);
  }

  // Reset the service to prepare to play a new piece of audio.
  private void setupAudio() {
    // Always resets first; a null item leaves the player in STATUS_UNPREPARED with nothing
    // prepared.
    resetAudio();
    if (currentAudioItem != null) {
      LOGD.i("Set up audio: %s", currentAudioItem);
      sendViewAnalyticsEvent();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      try {
        mediaPlayer.setDataSource(currentAudioItem.audioUri);
        // Preparation finishes later in onPrepared or onError; any synchronous failure here sets
        // STATUS_ERROR, so isPrepared stays false.
        mediaPlayer.prepareAsync();
      } catch (IllegalArgumentException e) {
        LOGD.e(e, "Error trying to set data source");
        sendErrorUpdate();
      } catch (SecurityException e) {
        LOGD.e(e, "Security exception setting data source");
        sendErrorUpdate();
      } catch (IllegalStateException e) {
        LOGD.e(e, "Tried to set data source when mediaPlayer is in the wrong state");
        sendErrorUpdate();
      } catch (IOException e) {
        LOGD.w(e, "Error trying to set data source");
        sendErrorUpdate();
      }
    }
  }

  /**
   * Does nothing unless prepared; otherwise starts or pauses and then refreshes the notification
   * to show the new button state.
   */
  private void play(boolean shouldPlay) {
    if (isPrepared()) {
      if (shouldPlay) {
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
        // When focus is denied, nothing starts and the status becomes ERROR, which also blocks
        // later commands until a new item is set.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          mediaPlayer.start();
          pausedByTransientAudioFocusLoss = false;
          status = STATUS_PLAYING;
          // Starts the repeating progress broadcast, since the player now reports isPlaying.
          sendProgressUpdate();
          audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
          LOGD.i("Obtained audio focus, playing media.");
        } else {
          LOGD.e("Audiofocus request failed");
          sendErrorUpdate();
        }
      } else {
        // Status is set before pausing so the next broadcast reports PAUSED; the progress loop
        // ends because isPlaying is now false.
        status = STATUS_PAUSED;
        mediaPlayer.pause();
        // After a transient loss the focus request stays active so that AUDIOFOCUS_GAIN arrives.
        if (!pausedByTransientAudioFocusLoss) {
          audioManager.abandonAudioFocus(audioFocusListener);
          LOGD.i("Abandoned audio focus, pausing media.");
        }
      }
      updateNotification();
    }
  }

  private void seek(int progress) {
    // Negative values, including the -1 default for a missing extra, are ignored.
    if (isPrepared() && progress >= 0) {
      mediaPlayer.seekTo(progress);
    }
  }

  private boolean hasNext() {
    // Example: index 2 with 4 items gives 3 < 4, true; index 3 gives 4 < 4, false; index -1,
    // meaning no position, is always false.
    return playlistIndex >= 0 && playlistIndex +1 < playlistAdapter.getCount();
  }

  private boolean hasPrevious() {
    // Example: index 1 gives true; index 0 or -1 gives false.
    return playlistIndex - 1 >= 0;
  }

  private void next() {
    // Uses the cached flag, which the playlist observer and setCurrentAudioItem keep current.
    if (isPrepared() && hasNext) {
      LOGD.i("Playing next audio.");
      setCurrentAudioItem(playlistAdapter.getAudioItem(playlistIndex + 1));
    }
  }

  private void previous() {
    if (isPrepared() && hasPrevious) {
      LOGD.i("Playing previous audio.");
      setCurrentAudioItem(playlistAdapter.getAudioItem(playlistIndex - 1));
    }
  }

  private void setCurrentAudioItem(AudioItem audioItem) {
    // Setting the same item again does not reload it; it only resumes playback when prepared and
    // paused. A null item equals a null current item.
    if (Objects.equal(currentAudioItem, audioItem)) {
      if (isPrepared() && !mediaPlayer.isPlaying()) {
        play(true);
      }
    } else {
      LOGD.i("Set current audio item to %s", audioItem);
      currentAudioItem = audioItem;
      // The position is taken before the adapter switches to the new section; any change the
      // adapter then reports reaches playlistObserver, which recomputes it.
      playlistIndex = getPlaylistPosition();
      hasNext = hasNext();
      hasPrevious = hasPrevious();
      playlistAdapter.setSectionId(currentAudioItem == null ? null : currentAudioItem.sectionId);
      setupAudio();
    }
  }

  private int getPlaylistPosition() {
    // -1 when there is no item; otherwise whatever position the adapter reports for it.
    return currentAudioItem == null ? -1 : playlistAdapter.getPosition(currentAudioItem);
  }

  private boolean isPrepared() {
    return status != STATUS_ERROR && status != STATUS_EMPTY && status != STATUS_UNPREPARED;
  }

  /**
   * Posted through asyncHelper so updates from async callbacks are rebuilt on the helper's queue.
   */
  private final Runnable updateNotificationRunnable = new Runnable() {
    @Override
    public void run() {
      updateNotification();
    }
  };

  /**
   * Requires a non-null currentAudioItem, which updateNotification checks before calling this.
   */
  private void generateNewNotification() {
    LOGD.i("Generating a new notification");
    // Pressing on the notification opens the post.
    Intent intent = Navigator.makeShowPostInEditionActivityIntent(getApplicationContext(), currentAudioItem.appId,
        currentAudioItem.sectionId, currentAudioItem.postId, PageLocation.fromFraction(0f), false, false, false);

    // FLAG_UPDATE_CURRENT makes a reused request code 0 carry this item's extras instead of an
    // older item's.
    PendingIntent launchPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    // Build notification
    notification = new Notification();
    // On pre-ICS devices this title is the only visible text, which is why updateNotification
    // waits for a title there.
    notification.setLatestEventInfo(getApplicationContext(), getApplicationContext().getResources().getString(
        R.string.long_app_name), title, launchPendingIntent);
    notification.icon = R.drawable.audio_notification_icon;
    // Keeps the notification ongoing and not clearable, and stops repeated notify calls from
    // re-alerting the user.
    notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT
        | Notification.FLAG_ONLY_ALERT_ONCE;
  }

  private void postUpdateNotification() {
    // Removing before posting merges several quick results, such as title and publisher, into a
    // single queued rebuild.
    asyncHelper.removeCallbacks(updateNotificationRunnable);
    asyncHelper.post(updateNotificationRunnable);
  }

  @TargetApi(16)
  private void updateNotification() {
    LOGD.i("Updating notification");
    // Both the item and the hidden-app check are needed; metadata is not fetched while the app is
    // visible.
    if (currentAudioItem != null && !DotsApplication.isVisible()) {
      if (SavedPostCache.isSavedPostEdition(currentAudioItem.appId)) {
        // Saved posts: title, publisher and favicon all come from the post result.
        if (favicon == null && publisher == null && title == null) {
          LOGD.i("Fetching audio info for saved audioItem: %s", currentAudioItem);
          DotsDepend.postResultCache().get(currentAudioItem.postId, currentAudioItem.appId, asyncHelper,
              new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.PostResult result) {
                  if (result != null) {
                    title = result.getPost().getSummary().getTitle();
                    publisher = result.getPreviewContext().getApplication().getName();
                    postUpdateNotification();
                    updateFavicon(result.getPreviewContext().getApplication().getIconAttachmentId());
                  }
                }
              });
        }
      } else {
        // Title and publisher come from separate caches, so each is fetched only while its own
        // field is still null.
        if (title == null) {
          LOGD.i("Fetching title for audioItem: %s", currentAudioItem);
          DotsDepend.postSummaryCache().get(currentAudioItem.postId, currentAudioItem.appId, asyncHelper, new AsyncHelperCallback<DotsShared.PostSummary>(asyncHelper) {
            @Override
            public void onResultPosted(DotsShared.PostSummary result) {
              if (result != null && result.hasTitle()) {
                title = result.getTitle();
                postUpdateNotification();
              }
            }
          });
        }
        if (publisher == null) {
          LOGD.i("Fetching publisher, favicon for audioItem: %s", currentAudioItem);
          DotsDepend.appSummaryCache()
              .get(currentAudioItem.appId, asyncHelper,
                  new AsyncHelperCallback<DotsShared.ApplicationSummary>(asyncHelper) {
                    @Override
                    public void onResultPosted(DotsShared.ApplicationSummary result) {
                      if (result != null) {
                        publisher = result.getTitle();
                        postUpdateNotification();
                        // The icon is loaded after the text is shown, and updateFavicon triggers
                        // another rebuild when the bitmap arrives.
                        updateFavicon(result.getIconAttachmentId());
                      }
                    }
                  });
        }
      }
      // From ICS on, the custom layout replaces the default content, so the notification can be
      // created before any metadata exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        if (notification == null) {
          generateNewNotification();
        }
      } else {
        if (notification == null && title != null) {
          generateNewNotification();
        }
      }
      if (notification != null) {
        // Jelly Bean and later also get the expanded layout with the disabled-button placeholders.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
          RemoteViews expandedView = new RemoteViews(getApplicationContext().getPackageName(),
              R.layout.audio_notification_expanded);
          setupNotification(expandedView, true);
          notification.bigContentView = expandedView;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.audio_notification);
          setupNotification(contentView, false);
          notification.contentView = contentView;
        }
        // The same id is used every time, so each call replaces the shown notification rather than
        // adding one.
        notificationManager.notify(R.id.audioNotification, notification);
      }
    }
  }

  private void setupNotification(RemoteViews contentView, boolean expanded) {
    contentView.setImageViewResource(R.id.favicon, R.drawable.audio_notification_icon);
    // Actions.
    int playIcon = (mediaPlayer.isPlaying()) ? R.drawable.ic_pause_dark : R.drawable.ic_play_dark;
    contentView.setImageViewResource(R.id.play_button, playIcon);
    contentView.setOnClickPendingIntent(R.id.play_button,
        getActionIntent((mediaPlayer.isPlaying()) ? (ACTION_PAUSE) : (ACTION_PLAY)));
    contentView.setOnClickPendingIntent(R.id.cancel_button, getActionIntent(ACTION_HIDE_NOTIFICATION));
    contentView.setOnClickPendingIntent(R.id.previous_button, getActionIntent(ACTION_PREVIOUS));
    contentView.setOnClickPendingIntent(R.id.next_button, getActionIntent(ACTION_NEXT));
    // Skip buttons are removed entirely when their cached flag is false.
    contentView.setViewVisibility(R.id.next_button, hasNext ? View.VISIBLE : View.GONE);
    contentView.setViewVisibility(R.id.previous_button, hasPrevious ? View.VISIBLE : View.GONE);
    if (expanded) {
      // Only the expanded layout has placeholders; each is shown exactly when its active button is
      // hidden.
      contentView.setViewVisibility(R.id.previous_button_disabled, hasPrevious ? View.GONE : View.VISIBLE);
      contentView.setViewVisibility(R.id.next_button_disabled, !hasNext ? View.VISIBLE : View.GONE);
    }
    contentView.setTextViewText(R.id.article_title, title);
    contentView.setTextViewText(R.id.publisher, publisher);
    contentView.setImageViewBitmap(R.id.favicon, favicon);
  }

  private void updateFavicon(final String attachmentId) {
    // Requests the attachment scaled to the notification icon size in both dimensions.
    final Transform transform = new Transform.Builder().dimensions(notificationIconSizePx, notificationIconSizePx).build();
    new QueueTask(DotsAsyncTask.Queue.NETWORK_IMAGES) {
      private Bitmap bitmap;

      @Override
      protected void doInBackground() {
        // Runs on the NETWORK_IMAGES queue; a missing attachment or bitmap leaves bitmap null.
        TransformAttachment attachment = DotsDepend.attachmentStore().getAttachment(null, attachmentId,
            transform,
            true);
        if (attachment != null) {
          TransformAttachment.TransformedBitmap transformedBitmap = attachment.getBitmap();
          bitmap = transformedBitmap != null ? transformedBitmap.bitmap : null;
        }
      }

      @Override
      protected void onPostExecute() {
        // A failed load keeps the previous favicon and skips the rebuild.
        if (bitmap != null) {
          favicon = bitmap;
          postUpdateNotification();
        }
      }
    }.execute(asyncHelper, asyncHelper.handler);
  }

  private PendingIntent getActionIntent(String action) {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), AudioPlayerService.class);
    intent.setAction(action);
    // All actions share request code 0, but the action differs, so Android keeps a separate
    // PendingIntent for each button.
    return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void sendProgressUpdate() {
    // Schedules the next update in 500 ms only while playing, but always sends one broadcast, so a
    // pause still reports the final position.
    if (mediaPlayer.isPlaying()) {
      asyncHelper.postDelayed(updateProgressRunnable, 500);
    }
    sendStatusUpdate(null);
  }

  private void sendErrorUpdate() {
    status = STATUS_ERROR;
    sendStatusUpdate(null);
  }

  // Sends an intent or a ResultReceiver if optResultReceiver is not null.
  private void sendStatusUpdate(ResultReceiver optResultReceiver) {
    Bundle data = new Bundle();
    data.putInt(EXTRA_STATUS, status);
    data.putParcelable(EXTRA_AUDIO_ITEM, currentAudioItem);
    // Position and duration are read only in prepared states, where MediaPlayer can report them.
    if (isPrepared()) {
      data.putInt(EXTRA_PROGRESS, mediaPlayer.getCurrentPosition());
      data.putInt(EXTRA_DURATION, mediaPlayer.getDuration());
    }
    data.putBoolean(EXTRA_HAS_PREVIOUS, hasPrevious);
    data.putBoolean(EXTRA_HAS_NEXT, hasNext);
    // A null receiver means broadcast ACTION_UPDATE_STATE to all listeners; otherwise the bundle
    // goes only to that receiver with RESULT_STATE.
    if (optResultReceiver == null) {
      Intent intent = new Intent(ACTION_UPDATE_STATE);
      intent.putExtras(data);
      sendBroadcast(intent);
    } else {
      optResultReceiver.send(RESULT_STATE, data);
    }
  }

  private void sendViewAnalyticsEvent() {
    // Captured in a final local so the event describes the item being set up even if
    // currentAudioItem changes before the provider runs.
    final AudioItem audioItem = currentAudioItem;
    sendAnalyticsEvent(new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.getAudioViewEvent(audioItem).build();
      }
    });
  }

  private void sendAnalyticsEvent(AnalyticsEventBuilder.AnalyticsEventProvider eventProvider) {
    // Reads currentAudioItem.appId directly, so it needs a non-null current item; setupAudio calls
    // it only after checking that.
    DotsActivity.track(ObjectId.findIdOfType(currentAudioItem.appId, DotsShared.ObjectIdProto.Type.APP_FAMILY),
        eventProvider);
  }
}
