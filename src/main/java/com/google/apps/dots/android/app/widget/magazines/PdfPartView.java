/*
 * Displays one page of a PDF attachment as a lazily loaded image. The first layout records the
 * view size and asks the store for the original attachment file. When the file arrives, its
 * isolated path is kept and bitmap info with the recorded size goes to the base class, which then
 * calls getBitmap and releaseBitmap. Rendered pages are taken from and returned to a bitmap pool
 * keyed by file path and page.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.content.IFile;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;

public class PdfPartView extends LazyImageView implements NativeWidget {
  private static final Logd LOGD = Logd.get(PdfPartView.class);

  private final PDFLibWrapper pdfLib;
  private final String attachmentId;
  private final int page;
  private Uri path;
  private int width;
  private int height;
  private boolean attachmentLoaded;

  public PdfPartView(Context context, AsyncHelper asyncHelper, String attachmentId, int page)
      throws Exception {
    super(context, asyncHelper);
    // Throws if the PDF library could not be loaded, so this view cannot exist without a renderer.
    pdfLib = new PDFLibWrapper();
    this.attachmentId = attachmentId;
    this.page = page;
  }

  private final DotsCallback<TransformAttachment> dotsCallback =
      new DotsCallback<TransformAttachment>() {
        @Override
        public void onSuccess(TransformAttachment transformAttachment) {
          IFile file = transformAttachment.getFile();
          // The renderer opens the file by filesystem path, so the attachment must be an isolated
          // file.
          Preconditions.checkState(file.isolated);
          path = new Uri.Builder().path(file.getIsolatedFilepath()).build();
          // Uses the size recorded by the layout that started the load.
          setBitmapInfo(new BitmapInfo(width, height, true));
        }

        @Override
        public void onException(Throwable exception) {
          LOGD.w(exception, "Couldn't retrieve attachment.");
          setBitmapInfo(null);
        }
      };

  private void loadAttachment() {
    DotsStore dotsStore = DotsDepend.getInstance(DotsStore.class);
    dotsStore.getAttachment(attachmentId, Transform.ORIGINAL, asyncHelper, dotsCallback);
  }

  private boolean hasBitmap() {
    return path != null;
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    width = getWidth();
    height = getHeight();
    // Only the first layout fetches the attachment; later layouts just refresh the recorded size.
    if (!attachmentLoaded) {
      attachmentLoaded = true;
      loadAttachment();
    }
  }

  @Override
  protected Bitmap getBitmap() {
    Preconditions.checkState(hasBitmap());
    Bitmap bitmap = bitmapPool.getCachedBitmap(getCacheName());
    if (bitmap == null) {
      try {
        pdfLib.openDocument(path);
        try {
          bitmap = pdfLib.getBitmap(page, width, height);
        } catch (OutOfMemoryError e) {
          LOGD.d("PDFLib out of memory: purging cache and trying again.");
          DotsApplication.freeMemory();
          System.gc();
          bitmap = pdfLib.getBitmap(page, getWidth(), getHeight());
        }
        pdfLib.closeDocument();
      } catch (Throwable t) {
        LOGD.w(t, "Failed to open PDF document: " + path.toString());
      }
    }
    return bitmap;
  }

  @Override
  protected void releaseBitmap(Bitmap bitmap) {
    bitmapPool.releaseBitmap(getCacheName(), bitmap);
  }

  private String getCacheName() {
    // Example: path /data/a.pdf and page 3 give /data/a.pdf#3, so each page of a file has its own
    // pool entry.
    return path.toString() + "#" + page;
  }
}
