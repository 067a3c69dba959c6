/*
 * Audio field editor. Pressing choose marks the editor not ready and opens a chooser aimed at the
 * system sound recorder, with the music picker offered as an extra entry; both ask for audio/amr
 * content. The picked Uri comes back through onActivityResult under request code 0 and is uploaded
 * as audio.amr. The returned attachment id is written into the value's audio sub-message. A
 * cancelled or empty result shows an alert and returns the editor to ready.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.widget.AudioPreviewButton;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class SingleAudioEditor
    extends AbstractSingleUploadValueEditor
    implements DotsActivity.ActivityResultHandler {

  public SingleAudioEditor(DotsActivity activity, String appId, String sectionId, String fieldId,
      List<DotsShared.Item.Value> fromValues) {
    // Uses the default label resource as the choose button's text.
    this(activity, appId, sectionId, fieldId, fromValues,
        activity.getString(R.string.audio_editor_label));
  }

  public SingleAudioEditor(DotsActivity activity, String appId, String sectionId, String fieldId,
      List<DotsShared.Item.Value> fromValues, String text) {
    super(activity, DotsShared.Item.Type.AUDIO, appId, sectionId, fieldId, fromValues);
    chooseButton.setText(text);
    // Called after the text is set so that the first empty or filled view is shown. The initial
    // state is null, so this first switch always applies.
    refresh();
  }

  @Override
  protected void onChoose() {
    // Holds the editor in progress until onActivityResult either starts an upload or calls
    // ready().
    notReady();

    // Create an intent to record new audio.
    Intent recordIntent = new Intent(Intent.ACTION_GET_CONTENT);
    recordIntent.addCategory(Intent.CATEGORY_OPENABLE);
    recordIntent.setComponent(new ComponentName("com.android.soundrecorder",
        "com.android.soundrecorder.SoundRecorder"));
    recordIntent.setType("audio/amr");

    // Second intent to pick from existing recordings.
    Intent recordsListIntent = new Intent(Intent.ACTION_GET_CONTENT);
    recordsListIntent.addCategory(Intent.CATEGORY_OPENABLE);
    recordsListIntent.setComponent(new ComponentName("com.android.music",
        "com.android.music.MusicPicker"));
    recordsListIntent.setType("audio/amr");

    Intent chooserIntent = Intent.createChooser(recordIntent,
        activity.getString(R.string.audio_chooser_title));

    // Offer the recordings picker alongside the recorder.
    chooserIntent.putExtra(Intent.EXTRA_INTENT, recordIntent);
    // Intents in EXTRA_INITIAL_INTENTS appear as additional entries in the chooser list.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { recordsListIntent });

    // Registers this editor for request code 0 before launching, so the result is routed back
    // here.
    activity.setResultHandlerForActivityCode(0, this);
    activity.startActivityForResult(chooserIntent, 0);

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // User has picked an audio item.
    if (resultCode == Activity.RESULT_OK && data != null) {
      Uri chosenAudioUri = data.getData();
      // The upload filename is always audio.amr, whichever item was picked.
      upsert(DotsShared.Item.Type.AUDIO, chosenAudioUri, "audio.amr");
    } else {
      activity.alert(R.string.no_audio_chosen);
      ready();
    }
  }

  @Override
  protected View generatePreview() {
    return new AudioPreviewButton(activity, null, values);
  }

  @Override
  protected void setAttachmentId(DotsShared.Item.Value.Builder valueBuilder,
      String result) {
    // Keeps any existing audio fields and replaces only the attachment id; without an existing
    // audio sub-message a new one is built.
    DotsShared.Item.Value.Audio.Builder audioBuilder = (valueBuilder.hasAudio())
        ? valueBuilder.getAudio().toBuilder() : DotsShared.Item.Value.Audio.newBuilder();
    valueBuilder.setAudio(
        audioBuilder.setAttachmentId(result).build());
  }
}
