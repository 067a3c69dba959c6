/*
 * Edits one image field value. A button opens a chooser that offers the camera and an image
 * picker, and the returned image is passed to upsert to be uploaded as "image.jpg". The result
 * comes back through onActivityResult because this editor registers itself as the handler for
 * request code 1 before it starts the chooser. onChoose calls notReady() before launching. A
 * cancelled choice alerts the user and calls ready() again. The preview and setAttachmentId work
 * on the Image part of the first stored value.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView.ScaleType;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.DotsActivity.ActivityResultHandler;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.widget.AsyncImageView;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Builder;
import com.google.protos.dots.DotsShared.Item.Value.Image;

import java.util.List;

public class SingleImageEditor extends AbstractSingleUploadValueEditor implements ActivityResultHandler {
  private AttachmentStore storage;

  /**
   * Calls the superclass lookup first so its dependencies are still set, then fetches the
   * AttachmentStore from DotsDepend.
   */
  @Override
  protected void dotsDepend() {
    super.dotsDepend();
    storage = DotsDepend.getInstance(AttachmentStore.class);
  }

  private Uri chosenImageUri;

  /**
   * Uses the default image label as the button text and delegates to the full constructor.
   */
  public SingleImageEditor(DotsActivity theActivity, String appId, String sectionId, String fieldId,
      List<Value> values) {
    this(theActivity, appId, sectionId, fieldId, values,
        theActivity.getString(R.string.image_editor_label));
  }

  public SingleImageEditor(DotsActivity theActivity, String appId, String sectionId, String fieldId,
      List<Value> values, String formFieldText) {
    super(theActivity, Type.IMAGE, appId, sectionId, fieldId, values);
    chooseButton.setText(formFieldText);
    refresh();
  }

  @Override
  protected void onChoose() {
    notReady();
    // Camera.
    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
    // Filesystem.
    final Intent galleryIntent = new Intent(Intent.ACTION_PICK);
    galleryIntent.setType("image/*");
    // Chooser of filesystem options.
    final Intent chooserIntent = Intent.createChooser(cameraIntent, activity.getString(
        R.string.image_chooser_title));
    // Add the camera options.
    chooserIntent.putExtra(Intent.EXTRA_INTENT, cameraIntent);
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent });
    // The handler must be registered under the same request code that is passed to
    // startActivityForResult, or the result is not routed to onActivityResult here.
    activity.setResultHandlerForActivityCode(1, this);
    activity.startActivityForResult(chooserIntent, 1);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      // A picker returns the selected item's URI in data. When data or its URI is absent, the code
      // falls back to getTempUri().
      if (data != null && data.getData() != null) {
        chosenImageUri = data.getData();
      } else {
        chosenImageUri = getTempUri();
      }
      upsert(Type.IMAGE, chosenImageUri, "image.jpg");
    } else {
      // TODO: Is there a more elegant way to detect that the user
      // backed out of the camera (to display a friendlier message)?
      activity.alert(R.string.no_image_chosen);
      ready();
    }
  }

  private Uri getTempUri() {
    throw new IllegalStateException("Not implemented");
  }

  @Override
  protected View generatePreview() {
    AsyncImageView imageView = new AsyncImageView(activity);
    imageView.setScaleType(ScaleType.FIT_CENTER);
    imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 400));
    // With no value the view is returned empty. Otherwise the first value's image attachment is
    // loaded at 400x400, matching the 400-pixel row height.
    if (hasValue()) {
      imageView.setAttachmentId(values.get(0).getImage().getAttachmentId(), 400, 400);
    }
    return imageView;
  }

  @Override
  protected void setAttachmentId(Builder valueBuilder, String attachmentId) {
    Image.Builder imageBuilder;
    if (valueBuilder.hasImage()) {
      imageBuilder = valueBuilder.getImage().toBuilder();
    } else {
      imageBuilder = Image.newBuilder();
    }
    valueBuilder.setImage(imageBuilder.setAttachmentId(attachmentId).build());
  }
}
