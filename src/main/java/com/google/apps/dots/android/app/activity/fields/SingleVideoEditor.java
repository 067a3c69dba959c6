/*
 * Editor for a single video value. Its button opens VideoChooserActivity, and the chosen YouTube
 * id replaces whatever was stored. The handler for request code 3 is registered just before the
 * activity starts. It always refreshes and reports a change, even when nothing was chosen. The
 * preview shows the video's high-quality YouTube thumbnail from getYouTubeThumbnailUrl, which the
 * chooser's list also uses for its smaller thumbnails.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView.ScaleType;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.DotsActivity.ActivityResultHandler;
import com.google.apps.dots.android.app.widget.AsyncImageView;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;

import java.util.List;

/**
 * Selects a single YouTube video, returning the ID in the Value.
 */
public class SingleVideoEditor extends AbstractSingleButtonFieldEditor {

  public SingleVideoEditor(DotsActivity theActivity, List<Value> theValues) {
    super(theActivity, Type.VIDEO, theValues);
    chooseButton.setText(R.string.video_editor_label);
    refresh();
  }

  /**
   * Empty and without a super call, so nothing is looked up for this editor.
   */
  @Override
  protected void dotsDepend() {
  }

  @Override
  protected void onChoose() {
    Intent chooserIntent = new Intent(activity, VideoChooserActivity.class);
    activity.setResultHandlerForActivityCode(3,
        new ActivityResultHandler() {
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
          String youtubeId = data.getStringExtra(VideoChooserActivity.RESULT_YOUTUBE_ID_KEY);
          // A missing id leaves the stored values unchanged. Otherwise the list is cleared first,
          // which keeps at most one video value.
          if (youtubeId != null) {
            Value.Video video = Value.Video.newBuilder()
                .setServiceType(Value.Video.ServiceType.YOUTUBE)
                  .setServiceId(youtubeId).build();
            values.clear();
            values.add(Value.newBuilder().setVideo(video).build());
          }
        }
        refresh();
        changed();
      }
    });
    activity.startActivityForResult(chooserIntent, 3);
  }

  @Override
  protected View generatePreview() {
    AsyncImageView imageView = new AsyncImageView(activity);
    imageView.setScaleType(ScaleType.FIT_CENTER);
    imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    Pair<String, String> url = getYouTubeThumbnailUrl(getVideoServiceId(), true);
    imageView.setHref(activity, url.first, url.second);
    imageView.setAdjustViewBounds(true);
    // adjustViewBounds together with maxHeight keeps the thumbnail's aspect ratio while capping
    // its height at 100 pixels.
    imageView.setMaxHeight(100);
    return imageView;
  }

  /**
   * For serviceId "abc" with highQuality true, this returns the URL ending "/vi/abc/hqdefault.jpg"
   * and the attachment id "abctrue". Appending the quality flag gives the two sizes different ids.
   */
  public static Pair<String, String> getYouTubeThumbnailUrl(String serviceId, boolean highQuality) {
    String url;
    if (highQuality) {
      url = "http://img.youtube.com/vi/" + serviceId + "/hqdefault.jpg";
    } else {
      url = "http://img.youtube.com/vi/" + serviceId + "/default.jpg";
    }
    String attachmentId = serviceId + highQuality;
    return new Pair<String,String>(url, attachmentId);
  }

  /**
   * Returns "" when there is no value or when the value's video has no service id.
   */
  private String getVideoServiceId() {
    String videoId = "";
    if (hasValue()) {
      Value value = values.get(0);
      if (value.getVideo().hasServiceId()) {
        videoId = value.getVideo().getServiceId();
      }
    }
    return videoId;
  }
}
