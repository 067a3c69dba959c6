/*
 * Lazily loaded image view that renders one PDF page from an attachment into pooled bitmaps. The
 * first layout records the view size and starts an asynchronous attachment fetch. On success, the
 * file region is kept and bitmap info of that size is published for LazyImageView. getBitmap then
 * opens the region, draws the page at the requested downscale and looks results up in the bitmap
 * pool by attachment, page and scale factor.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.content.FileRegion;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class PdfPartView extends LazyImageView implements NativeWidget {

  private static final Logd LOGD = Logd.get(PdfPartView.class);

  private final String attachmentId;
  private final int page;

  private final int backgroundColor;
  private final PDFLibWrapper pdfLib;

  private FileRegion fileRegion;

  private int width;

  private int height;

  private boolean attachmentLoaded;

  public PdfPartView(Context context, NativeBodyContext nbContext, String attachmentId, int page,
      int backgroundColor) throws Exception {
    super(context, nbContext);
    // PDFLibWrapper throws when its library class or methods failed to load, so no view is created
    // in that case.
    pdfLib = new PDFLibWrapper();
    this.attachmentId = attachmentId;
    this.page = page;
    this.backgroundColor = backgroundColor;
  }

  private final DotsCallback<TransformAttachment> dotsCallback =
      new DotsCallback<TransformAttachment>() {
    @Override
    public void onSuccess(TransformAttachment result) {
      IFile temp = result.getFile();
      try {
        // A missing file goes through onException, which logs and clears the bitmap info.
        fileRegion = temp.makeFileRegion();
        // Uses the size from the layout that triggered the load; later layouts update width and
        // height but not this info.
        setBitmapInfo(new BitmapInfo(width, height, true));
      } catch (FileNotFoundException fnfe) {
        onException(fnfe);
      }
    }

    @Override
    public void onException(Throwable t) {
      LOGD.w(t, "Couldn't retrieve attachment.");
      setBitmapInfo(null);
    }
  };

  private void loadAttachment() {
    DotsStore dotsStore = DotsDepend.dotsStore();
    dotsStore.getAttachment(attachmentId, Transform.ORIGINAL, asyncHelper, dotsCallback);
  }

  private boolean hasBitmap() {
    return fileRegion != null;
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Size is refreshed on every layout, but the attachment is requested only once per view.
    super.onLayout(changed, left, top, right, bottom);
    this.width = getWidth();
    this.height = getHeight();
    if (!attachmentLoaded) {
      attachmentLoaded = true;
      loadAttachment();
    }
  }

  @Override
  protected Bitmap getBitmap(int scaleFactor) {
    // The attachment must have loaded first; before that this state check throws.
    Preconditions.checkState(hasBitmap());
    Bitmap bitmap = bitmapPool.getCachedBitmap(getCacheKey(scaleFactor));
    if (bitmap == null) {
      // Pool size is the view size integer-divided by scaleFactor, so 1000x600 at scale 2 gives
      // 500x300. A null from the pool returns null at once.
      bitmap = bitmapPool.getPoolBitmap(width / scaleFactor, height / scaleFactor,
          Bitmap.Config.ARGB_8888, true);
      if (bitmap == null) {
        return null;
      }
      RandomAccessFile file = null;
      try {
        file = new RandomAccessFile(fileRegion.path, "r");
        pdfLib.openDocument(file, (int) fileRegion.offset, (int) fileRegion.length);
        Rect sourceRect = new Rect(0, 0, pdfLib.getPageWidth(page), pdfLib.getPageHeight(page));
        Rect size = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Filling with the background first means areas the aspect-fitted page does not cover keep
        // this colour.
        bitmap.eraseColor(backgroundColor);
        try {
          // draw reports any library failure as OutOfMemoryError. It is retried once after
          // clearing caches and requesting garbage collection, and a second failure goes to the
          // outer catch.
          pdfLib.draw(page, sourceRect, size, bitmap);
        } catch (OutOfMemoryError e) {
          // Try again after clearing out the caches.
          LOGD.d("PDFLib out of memory: purging cache and trying again.");
          DotsDepend.clearCaches();
          System.gc();
          pdfLib.draw(page, sourceRect, size, bitmap);
        }

      } catch (Throwable e) {
        // Failures are only logged, and the bitmap is still returned, holding the background if
        // erasing was reached.
        LOGD.w(e, "Failed to open PDF document: " + fileRegion);
      } finally {
        // closeDocument runs even when opening failed. Errors from it and from closing the file
        // channel are ignored.
        try {
          pdfLib.closeDocument();
          if (file != null && file.getChannel().isOpen()) {
            file.getChannel().close();
          }
        } catch (Throwable t) {
        }
      }
    }
    return bitmap;
  }

  @Override
  protected void releaseBitmap(Bitmap bitmap, int scaleFactor) {
    // Returns the bitmap to the pool under the same key getBitmap looks up, so a later request at
    // this scale can reuse it.
    bitmapPool.releaseBitmap(getCacheKey(scaleFactor), bitmap);
  }

  private String getCacheKey(int scaleFactor) {
    // Example: attachment "a1", page 3 and scale 2 give the key "a1#3/2".
    return attachmentId + "#" + page + "/" + scaleFactor;
  }
}
