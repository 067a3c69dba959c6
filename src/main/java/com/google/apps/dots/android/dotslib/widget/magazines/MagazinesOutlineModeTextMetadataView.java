/*
 * Shows one post's kicker, title, author, description, tags and media icons, inflated from a
 * layout in the constructor. setMetadata fills every field and records the position, and fade
 * animates the contents only when the fade mode changes.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Logd;

public class MagazinesOutlineModeTextMetadataView extends FrameLayout {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeTextMetadataView.class);
  /**
   * Stays -1 until setMetadata runs; the scroll controller compares it with the middle item to
   * decide whether to fade out.
   */
  private int position = -1;

  public MagazinesOutlineModeTextMetadataView(Context context) {
    this(context, null);
  }

  public MagazinesOutlineModeTextMetadataView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesOutlineModeTextMetadataView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.magazines_outline_mode_text_metadata_view, this, true);
    findViewById(R.id.outline_mode_pointer).setBackgroundDrawable(new MagazinesOutlineModePointer());
  }

  public void setMetadata(PostTextMetadata metadata, int position) {
    // Replaced with an empty instance so every field is still overwritten instead of keeping the
    // previous post's text.
    if (metadata == null) {
      LOGD.ii("metadata is null");
      metadata = new PostTextMetadata();
    }
    this.position = position;
    setText(R.id.outline_mode_kicker, "");
    setText(R.id.outline_mode_title, "");
    setText(R.id.outline_mode_author, "");
    setText(R.id.outline_mode_description, "");
    setText(R.id.outline_mode_tags, "");
    setText(R.id.outline_mode_kicker, metadata.kicker);
    setText(R.id.outline_mode_title, metadata.title);
    setText(R.id.outline_mode_author, metadata.author);
    setText(R.id.outline_mode_description, metadata.description);
    setText(R.id.outline_mode_tags, metadata.tags);
    // GONE rather than INVISIBLE, so hidden icons take no space.
    setVisibility(R.id.outline_mode_video_icon, metadata.hasVideo);
    setVisibility(R.id.outline_mode_slideshow_icon, metadata.hasSlideshow);
    setVisibility(R.id.outline_mode_audio_icon, metadata.hasAudio);
  }

  private void setText(int id, String text) {
    ((TextView) findViewById(id)).setText(text);
  }

  private void setVisibility(int id, boolean isVisible) {
    View view = findViewById(id);
    view.setVisibility(isVisible ? VISIBLE : GONE);
  }

  /**
   * This starts at FADE_IN, so a first fade-in starts no animation.
   */
  private int currentFadeMode = AnimationUtil.FADE_IN;

  /**
   * Repeated calls with the same mode do nothing, so callers can invoke this on every scroll
   * without restarting the animation.
   */
  public void fade(int mode, int ms) {
    if (currentFadeMode != mode) {
      currentFadeMode = mode;
      AnimationUtil.fade(findViewById(R.id.outline_mode_metadata_contents), ms, mode, null);
    }
  }

  public int getCurrentPosition() {
    return this.position;
  }
}
