package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.Logd;

/**
 * MagazinesOutlineModeTextMetadataView is the text metadata view in the outline mode view.
 * It houses the text metadata of the current story strip.
 */
public class MagazinesOutlineModeTextMetadataView extends FrameLayout {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeTextMetadataView.class);

  public MagazinesOutlineModeTextMetadataView(Context context) {
    this(context, null);
  }

  public MagazinesOutlineModeTextMetadataView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Attaches the inflated layout to this view, so findViewById resolves the child ids below.
   */
  public MagazinesOutlineModeTextMetadataView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.magazines_outline_mode_text_metadata_view, this, true);
  }

  /**
   * Set the metadata of the text metadata view
   *
   * @param metadata the metadata of the current story strip
   * @param index the story strip index
   */
  public void setMetadata(PostTextMetadata metadata, int index) {

    PostTextMetadata textData = metadata;

    // A null metadata is replaced by a new PostTextMetadata so its fields can still be read.
    if (metadata == null) {
      LOGD.ii("metadata is null");
      textData = new PostTextMetadata();
    }

    setText(R.id.outline_mode_kicker, textData.kicker);
    setText(R.id.outline_mode_title, textData.title);
    setText(R.id.outline_mode_author, textData.author);
    setText(R.id.outline_mode_description, textData.description);
    setText(R.id.outline_mode_tags, textData.tags);
    findViewById(R.id.outline_mode_video_icon).setVisibility(
        textData.hasVideo ? View.VISIBLE : View.GONE);
    findViewById(R.id.outline_mode_slideshow_icon).setVisibility(
        textData.hasSlideshow ? View.VISIBLE : View.GONE);

    // Draw the pointer (arrow)
    findViewById(R.id.outline_mode_pointer).setBackgroundDrawable(
        new MagazinesOutlineModePointer());
  }

  /**
   * The id must name a TextView in the inflated layout, or the cast throws ClassCastException.
   */
  private void setText(int id, String text) {
    ((TextView) findViewById(id)).setText(text);
  }
}
