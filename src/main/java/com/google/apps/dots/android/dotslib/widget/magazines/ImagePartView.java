/*
 * Shows an attachment image by fetching the original attachment from the store, reading its
 * dimensions and alpha channel on the disk queue, and passing them to the base view through
 * setBitmapInfo. The base view then asks getBitmap for down-sampled bitmaps and hands them back
 * through releaseBitmap. setAttachmentId has to be called once before either of those methods, and
 * they also need the background task to have stored the file and bounds. Bitmaps are cached in the
 * shared pool under attachmentId plus sample size; a cache miss decodes the file bytes.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.InputStream;

/**
 * View for displaying images from attachments.
 */
public class ImagePartView extends LazyImageView {

  /**
   * Result of the bounds-only read of the file; its outWidth, outHeight and chosen
   * inPreferredConfig feed every later decode.
   */
  private BitmapFactory.Options boundsOptions;
  private IFile file;
  /**
   * Computed once per attachment and reused both for the config choice and for setHasAlpha on each
   * returned bitmap.
   */
  private boolean hasAlpha;
  private String attachmentId;

  private static final Logd LOGD = Logd.get(ImagePartView.class);

  public ImagePartView(Context context, NativeBodyContext nbContext) {
    super(context, nbContext);
  }

  public void setAttachmentId(String attachmentId) {
    // The id can be set only once; a second call throws IllegalStateException, so the downloaded
    // file and bounds always match this id.
    Preconditions.checkState(this.attachmentId == null);
    this.attachmentId = attachmentId;
    downloadAndInitBounds();
  }

  private void downloadAndInitBounds() {
    // On success the file is inspected on the DISK queue, so reading bounds and probing for alpha
    // stay off the calling thread.
    DotsDepend.dotsStore().getAttachment(
        attachmentId, Transform.ORIGINAL, asyncHelper,
        new DotsCallback<TransformAttachment>() {
          @Override
          public void onSuccess(final TransformAttachment result) {
            new QueueTask(DotsAsyncTask.Queue.DISK) {
              @Override
              public void doInBackground() {
                // A null result or a result without a file is handled like a failure:
                // setBitmapInfo(null) makes the base view clear its tiles.
                if (result != null && result.getFile() != null) {
                  file = result.getFile();
                  boundsOptions = TransformAttachment.getBoundsOptions(file);
                  hasAlpha = TransformAttachment.hasAlphaChannel(file, boundsOptions.outMimeType);
                  boundsOptions.inPreferredConfig = getPreferredBitmapConfig(hasAlpha);
                  // file and boundsOptions are assigned before this call, so once the base view
                  // starts requesting bitmaps, hasBitmap() holds.
                  setBitmapInfo(new BitmapInfo(boundsOptions.outWidth, boundsOptions.outHeight,
                      hasAlpha));
                } else {
                  setBitmapInfo(null);
                }
              }
            }.execute(asyncHelper);
          }

          @Override
          public void onException(Throwable t) {
            LOGD.w(t, "Couldn't retrieve attachment.");
            setBitmapInfo(null);
          }
        });
  }

  private static Bitmap.Config getPreferredBitmapConfig(boolean hasAlpha) {
    int memClass = DotsDepend.util().getPerApplicationMemoryClass();
    // The comparison is strict, with a threshold of 64: memory class 64 and no alpha gives RGB_565
    // at 16 bits per pixel, while memory class 96, or any image with alpha, gives ARGB_8888.
    return hasAlpha || memClass > USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD ? Bitmap.Config.ARGB_8888
        : Bitmap.Config.RGB_565;
  }

  private boolean hasBitmap() {
    return file != null && boundsOptions != null;
  }

  private String getCacheKey(int sampleSize) {
    // For sample size 4 the key is the id followed by "/4", so each sample size is cached
    // separately.
    return attachmentId + "/" + sampleSize;
  }

  @Override
  @SuppressLint("NewApi")
  public Bitmap getBitmap(int sampleSize) {
    // Throws IllegalStateException if called before the background task has stored the file and
    // bounds.
    Preconditions.checkState(hasBitmap());
    Bitmap bitmap = bitmapPool.getCachedBitmap(getCacheKey(sampleSize));
    if (bitmap == null) {
      bitmap = loadBitmap(file, boundsOptions, sampleSize);
    } else {
      bitmap.prepareToDraw();
    }
    // setHasAlpha exists from API 12 on; it reapplies the alpha flag read from the file to both
    // cached and freshly decoded bitmaps, and a null from a failed decode is returned unchanged.
    if (Build.VERSION.SDK_INT >= 12 && bitmap != null) {
      bitmap.setHasAlpha(hasAlpha);
    }
    return bitmap;
  }

  @Override
  public void releaseBitmap(Bitmap bitmap, int sampleSize) {
    Preconditions.checkState(hasBitmap());
    // Uses the same key as getBitmap, so a later request for this sample size can be served from
    // the pool.
    bitmapPool.releaseBitmap(getCacheKey(sampleSize), bitmap);
  }

  @SuppressLint("NewApi")
  private static Bitmap loadBitmap(final IFile file, final BitmapFactory.Options boundsOptions,
      int sampleSize) {
    // Note: We create the BitmapFactory.Options ourselves instead of reusing boundsOptions, and
    // then we copy over the values we need.
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = boundsOptions.inPreferredConfig;
    options.inDither = false;
    // The decoder divides each dimension by this value; with 4, a 2000 by 1200 image decodes to
    // 500 by 300.
    options.inSampleSize = sampleSize;
    final int outWidth = boundsOptions.outWidth;
    final int outHeight = boundsOptions.outHeight;
    DotsDepend.bitmapPool();
    return new RetryWithGC<Bitmap>() {
      @Override
      protected Bitmap work() {
        Bitmap bitmap = null;
        InputStream in = null;
        try {

          // Decode as a purgeable bitmap that does not share the input buffer.
          options.inPurgeable = true;
          options.inInputShareable = false;

          // Read the bytes so we can pass them off to Android's decoder.
          BytePool bytePool = DotsDepend.bytePool();
          // Reading and decoding use file.length() as the explicit length rather than
          // bytes.length.
          final byte[] bytes = bytePool.acquire(file.length());
          in = file.makeInputStream();
          ByteStreams.readFully(in, bytes, 0, file.length());
          bitmap = BitmapFactory.decodeByteArray(bytes, 0, file.length(), options);
          bytePool.release(bytes);

          // Prepare the bitmap for drawing.
          bitmap.prepareToDraw();
        } catch (Exception e) {
          // Return null bitmap.
          LOGD.w(e, "Exception thrown decoding bitmap.");
        } finally {
          // Runs on both the success and exception paths; closeQuietly ignores errors while
          // closing.
          Closeables.closeQuietly(in);
        }
        // Stays null when anything in the try block throws, since the catch only logs.
        return bitmap;
      }
    }.run();
  }

}
