/*
 * A VideoView with its own media controller, which plays an attachment by resolving its id to a
 * URI through DotsUris. All three constructors lead into the three-argument one, which looks up
 * the dependency and attaches the controller.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.uri.DotsUris;

/**
 * A video view that streams the video of an attachment id.
 */
public class StreamingVideoView extends VideoView {

  private final MediaController controls;

  private DotsUris uris;

  private void dotsDepends() {
    uris = DotsDepend.dotsUris();
  }
  public StreamingVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dotsDepends();
    controls = new MediaController(context);
    setMediaController(controls);
    // Anchoring to this view places the controller's playback controls over the video.
    controls.setAnchorView(this);
  }

  public StreamingVideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StreamingVideoView(Context context) {
    this(context, null);
  }

  public void setAttachmentId(String attachmentId) {
    // Transform.ORIGINAL requests the untransformed attachment. Setting the path does not start
    // playback on its own.
    setVideoPath(uris.getAttachmentUri(attachmentId, Transform.ORIGINAL));
  }

}
