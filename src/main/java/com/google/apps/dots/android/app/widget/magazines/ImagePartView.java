/*
 * Provides a LazyImageView with bitmaps for one stored attachment. setAttachmentId fetches the
 * original file, then a disk-queue task reads only its dimensions and alpha and picks a pixel
 * format. It passes a BitmapInfo to the base class, or null when fetching fails. getBitmap takes a
 * bitmap from the shared pool's cache under file.toString(), or decodes one with loadBitmap.
 * releaseBitmap returns it to the pool under that same key.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.IFile;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;

import java.io.InputStream;

public class ImagePartView extends LazyImageView {
  private BitmapFactory.Options boundsOptions;
  private boolean hasAlpha;
  private String attachmentId;
  private IFile file;

  private static final Logd LOGD = Logd.get(ImagePartView.class);
  private static final int MAX_DOWNSAMPLE = 4;

  public ImagePartView(Context context, AsyncHelper asyncHelper) {
    super(context, asyncHelper);
  }

  public void setAttachmentId(String imageUrl) {
    // The attachment id can be set only once; a second call fails this state check.
    Preconditions.checkState(attachmentId == null);
    this.attachmentId = imageUrl;

    downloadAndInitBounds();
  }

  private void downloadAndInitBounds() {
    DotsStore dotsStore = DotsDepend.getInstance(DotsStore.class);
    final AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    dotsStore.getAttachment(attachmentId, Transform.ORIGINAL, asyncHelper, new DotsCallback<TransformAttachment>() {
      @Override
      public void onSuccess(final TransformAttachment result) {
        new QueueTask(DotsAsyncTask.Queue.DISK) {
          @Override
          public void doInBackground() {
            if (result == null || result.getFile() == null) {
              setBitmapInfo(null);
              return;
            }
            file = result.getFile();

            // file and boundsOptions are written on the disk thread, and hasBitmap stays false
            // until both are set.
            boundsOptions = TransformAttachment.getBoundsOptions(file);
            hasAlpha = TransformAttachment.hasAlphaChannel(file, boundsOptions.outMimeType);

            boundsOptions.inPreferredConfig = getPreferredBitmapConfig(hasAlpha);

            setBitmapInfo(new BitmapInfo(boundsOptions.outWidth, boundsOptions.outHeight, hasAlpha));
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
    int memoryClass = DotsDepend.getInstance(AndroidUtil.class).getPerApplicationMemoryClass();
    // RGB_565 uses half the memory per pixel of ARGB_8888. It is chosen only for opaque images on
    // devices whose memory class is at most the threshold; images with alpha keep ARGB_8888.
    return (!hasAlpha && memoryClass <= USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD)
        ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
  }

  private boolean hasBitmap() {
    return file != null && boundsOptions != null;
  }

  @SuppressLint("NewApi")
  @Override
  public android.graphics.Bitmap getBitmap() {
    Preconditions.checkState(hasBitmap());
    android.graphics.Bitmap bitmap = bitmapPool.getCachedBitmap(file.toString());
    if (bitmap == null) {
      bitmap = loadBitmap(file, boundsOptions);
    }
    // setHasAlpha needs API 12. The bitmap, cached or newly decoded, gets the alpha flag found
    // when the bounds were read.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      if (bitmap != null) {
        bitmap.setHasAlpha(hasAlpha);
      }
    }
    return bitmap;
  }

  @Override
  public void releaseBitmap(android.graphics.Bitmap bitmap) {
    Preconditions.checkState(hasBitmap());

    bitmapPool.releaseBitmap(file.toString(), bitmap);
  }

  @SuppressLint("NewApi")
  private static android.graphics.Bitmap loadBitmap(IFile file, BitmapFactory.Options boundsOptions) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = boundsOptions.inPreferredConfig;
    options.inDither = false;

    android.graphics.Bitmap reusedOrDecodedBitmap = null;

    CachingBitmapPool bitmapPool = DotsDepend.getInstance(CachingBitmapPool.class);
    int width = boundsOptions.outWidth;
    int height = boundsOptions.outHeight;
    boolean failToReuseBitmap = false;
    // Makes up to five passes. sampleFactor 0 and 1 both decode at full size, the second only
    // after freeing memory. Passes 2 to 4 downsample by that factor; for example, factor 2 turns
    // 2000x1000 into 1000x500.
    for (int sampleFactor = 0; (reusedOrDecodedBitmap == null) && sampleFactor <= MAX_DOWNSAMPLE; sampleFactor++) {
      options.inSampleSize = 1;
      if (sampleFactor > 0) {
        options.inSampleSize = sampleFactor;
        DotsApplication.freeMemory();
        System.gc();
      }

      // Reusing bitmaps is only allowed when no down sampling i.e. inSampleSize == 1
      boolean canReuseBitmap = !failToReuseBitmap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inSampleSize == 1;
      android.graphics.Bitmap bitmap = null;
      if (canReuseBitmap) {
        try {
          // Full-size passes first try to decode into a pooled bitmap of the same size and config.
          // If none is obtained, the pass is skipped and the next sampleFactor is tried.
          bitmap = bitmapPool.getPoolBitmap(width, height, boundsOptions.inPreferredConfig, true);
        } catch (Throwable t) {
          LOGD.w(t);
        }
        if (bitmap == null) {
          LOGD.w("Trouble allocating pooled bitmap. Probably OOM.");
          continue;
        }
      }
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          options.inMutable = (bitmap != null);
          options.inBitmap = bitmap;
        }
        InputStream inputStream = file.makeInputStream();
        try {
          reusedOrDecodedBitmap = android.graphics.BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
          inputStream.close();
        }
      } catch (IllegalArgumentException iae) {
        if (bitmap != null && !failToReuseBitmap) {
          failToReuseBitmap = true;
          // An IllegalArgumentException while decoding into a pooled bitmap switches reuse off.
          // Decrementing sampleFactor repeats the same pass without reuse; this happens at most
          // once, since the flag stays set.
          sampleFactor--; // Retry sampleFactor again, now failToReuseBitmap is set to true.
        }
        LOGD.w(iae);
      } catch (Throwable t) {
        LOGD.w(t);
      }
      // A pooled bitmap that does not hold the result is returned to the pool. This covers a
      // failed decode and a decode that produced a new bitmap.
      if (bitmap != null && reusedOrDecodedBitmap != bitmap) {
        if (reusedOrDecodedBitmap != null) {
          LOGD.w("Region decoder could not reuse bitmap.");
        }
        bitmapPool.releaseBitmap(bitmap);
      }
    }
    return reusedOrDecodedBitmap;
  }
}
