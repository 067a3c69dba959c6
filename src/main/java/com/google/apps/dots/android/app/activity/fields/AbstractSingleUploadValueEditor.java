/*
 * Adds attachment upload to the single-button field editor. Subclasses pass a content Uri to
 * upsert, which measures the file and streams it to the store with progress callbacks. On success
 * it rewrites the first value with the returned attachment id through setAttachmentId. A
 * per-upload CancellableState is shared by the progress listener, the cancel button and the
 * completion callbacks, so after a cancel the later callbacks do nothing. The zero-size,
 * missing-file, cancel, success and failure paths each call ready(), which takes the editor out of
 * its in-progress view.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.util.CloseableInputSupplier;
import com.google.apps.dots.android.app.util.ProgressListener;
import com.google.common.io.InputSupplier;
import com.google.protos.dots.DotsShared;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Base class for a field editor that contains a attachment upload button.
 */
public abstract class AbstractSingleUploadValueEditor extends AbstractSingleButtonFieldEditor {
  private DotsStore store;
  protected String appId;
  protected String sectionId;

  @Override
  protected void dotsDepend() {
    // Runs from the superclass constructor, before this class's field initializers. store must
    // keep having no initializer, or one would overwrite the value set here.
    store = DotsDepend.getInstance(DotsStore.class);
  }

  public AbstractSingleUploadValueEditor(
      DotsActivity activity, DotsShared.Item.Type type, String appId,
      String sectionId, String fieldId, List<DotsShared.Item.Value> fromValues) {
    super(activity, type, fromValues);
    this.appId = appId;
    this.sectionId = sectionId;
  }

  /**
   * Uploads a blob, binding it to the parent representation.
   * <p>
   * Upon success or failure, this manages refreshing the representation.
   */
  protected void upsert(final DotsShared.Item.Type type, final Uri uri, final String filename) {
    try {
      final CancellableState state = new CancellableState();
      final ContentResolver contentResolver = activity.getContentResolver();
      ParcelFileDescriptor fd = contentResolver.openFileDescriptor(uri, "r");
      // The file size is the denominator for progress. For example, 250000 of 1000000 bytes gives
      // 0.25, which is 250 on the 1000-step bar.
      final long totalSize = fd.getStatSize();

      if (totalSize == 0) {
        activity.alert(activity.getString(R.string.file_not_found));
        ready();
        return;
      }
      // Each call opens a new stream for the Uri from the content resolver.
      final InputSupplier<InputStream> inputSupplier = new InputSupplier<InputStream>() {
        @Override
        public InputStream getInput() throws IOException {
          return contentResolver.openInputStream(uri);
        }
      };

      final CloseableInputSupplier<InputStream> input =
          new CloseableInputSupplier<InputStream>(inputSupplier);
      final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void progressSoFar(final long transferred) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Progress updates queued before a cancel are dropped, because setProgress would
              // otherwise switch the editor back to the in-progress view.
              if (!state.isCanceled()) {
                setProgress((float) transferred / totalSize);
              }
            }
          });
        }
      };
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Closing the input and marking the state cancelled makes the pending store callbacks
          // and queued progress updates return early. ready() then returns the view to empty or
          // filled.
          input.closeQuietly();
          state.cancel();
          ready();
          refresh();
        }
      });
      store.upsertAttachment(appId, sectionId, input, totalSize, progressListener,
          filename, new DotsCallback<String>() {

        @Override
        public void onSuccess(String result) {
          if (state.isCanceled()) {
            return;
          }
          // Builds on the first existing value, so its other fields are kept and only the
          // attachment id changes. After the clear and add, values holds exactly one element.
          DotsShared.Item.Value existingValue = hasValue() ? values.get(0) : null;
          DotsShared.Item.Value.Builder valueBuilder = (existingValue != null)
                  ? existingValue.toBuilder() : DotsShared.Item.Value.newBuilder();
          // replace the attachment id of the old value with the new one.
          setAttachmentId(valueBuilder, result);
          values.clear();
          values.add(valueBuilder.build());
          // Alerts and view changes are posted to the UI thread, since the store callback may
          // arrive on another thread.
          activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              if (hasValue()) {
                activity.alert(activity.getString(R.string.file_upload_success));
              } else {
                activity.alert(activity.getString(R.string.file_upload_fail));
              }
              ready();
              refresh();
            }
          });

        }

        @Override
        public void onException(Throwable exception) {
          if (state.isCanceled()) {
            return;
          }
          activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              activity.alert(activity.getString(R.string.file_upload_fail));
              ready();
              refresh();
            }
          });
        }
      });
    } catch (FileNotFoundException e) {
      // The Uri could not be opened; this is handled like the zero-size case, with an alert and a
      // return to ready.
      activity.alert(activity.getString(R.string.file_not_found));
      ready();
    }
  }

  protected abstract void setAttachmentId(DotsShared.Item.Value.Builder valueBuilder, String result);
}
