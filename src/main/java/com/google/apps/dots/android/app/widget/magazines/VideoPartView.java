/*
 * Wraps a MediaView so the native body's event dispatcher can drive its playback and is told about
 * it. When the part has an id, the constructor registers callbacks that turn do-start, do-stop,
 * do-resume and do-pause events into calls to start, stop and pause. Those methods announce
 * on-start, on-stop and on-pause events for the same id before handing off to MediaView. The
 * transform and content-area hooks do nothing, and loading always reports complete.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.widget.MediaView;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

/**
 * A view for playing back video PostParts.
 */
public class VideoPartView extends MediaView implements NativeWidget {

  private final String partId;
  private final NativeBodyContext nbContext;

  public VideoPartView(Context context, NativeBodyContext nbContext, AsyncHelper async,
      DotsNativeBody.NativeBodyPart part, MediaView.Options options) {
    super(context, async, options);
    // With a null or empty id no callbacks are registered, and start, stop and pause also skip
    // their events.
    if (!Strings.isNullOrEmpty(part.getPartId())) {
      configureEvents(part.getPartId(), nbContext.getEventDispatcher());
    }
    partId = part.getPartId();
    this.nbContext = nbContext;
  }

  @Override
  public void onTransformChanged() {
  }

  @Override
  public boolean isLoadComplete() {
    return true;
  }

  @Override
  public void setContentArea(float left, float top, float right, float bottom) {
  }

  @Override
  public void start() {
    // The start event goes out only if the media is playable, while stop and pause are always
    // announced; playback is requested from the superclass in every case.
    if (!Strings.isNullOrEmpty(partId) && isMediaPlayable()) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_START.forPart(partId));
    }
    super.start();
  }

  @Override
  public void stop() {
    if (!Strings.isNullOrEmpty(partId)) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_STOP.forPart(partId));
    }
    super.stop();
  }

  @Override
  public void pause() {
    if (!Strings.isNullOrEmpty(partId)) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_PAUSE.forPart(partId));
    }
    super.pause();
  }

  private void configureEvents(String partId, EventDispatcher eventDispatcher) {
    eventDispatcher.addCallback(EventCode.MEDIA_DO_START.forPart(partId),
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        VideoPartView.this.start();
      }
    });
    eventDispatcher.addCallback(EventCode.MEDIA_DO_STOP.forPart(partId),
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        VideoPartView.this.stop();
      }
    });
    eventDispatcher.addCallback(EventCode.MEDIA_DO_RESUME.forPart(partId),
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        // Resume is handled exactly like start, including its playable check and start event.
        VideoPartView.this.start();
      }
    });
    eventDispatcher.addCallback(EventCode.MEDIA_DO_PAUSE.forPart(partId),
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        VideoPartView.this.pause();
      }
    });
  }
}
