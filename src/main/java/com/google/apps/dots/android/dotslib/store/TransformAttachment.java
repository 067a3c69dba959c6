/*
 * Decodes an image file into a Bitmap sized to a Transform target, using scaling, a resize with a
 * top-weighted crop, or a fit without cropping, while keeping the decoded size under a memory
 * budget derived from the app's memory class. getBitmap reads the bounds and MIME type, builds
 * source and destination rects with generateRects and cropRect, and chooses a config and sample
 * size in getDecodeOptions. It then runs the decode inside RetryWithGC so that an OutOfMemoryError
 * can be retried. The decode either draws 256-pixel tiles from a BitmapRegionDecoder onto the
 * result canvas, or decodes the whole file and scales it with one drawBitmap; a failed tile decode
 * falls back to the whole-file path. Instance fields such as mimeType, the original size and
 * hasAlpha are written during each getBitmap call and read by the later steps, so those steps
 * depend on that call order.
 */
package com.google.apps.dots.android.dotslib.store;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Build;
import android.os.Build.VERSION_CODES;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MemoizingAutoReleaseSupplier;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.io.Closeables;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A wrapper for {@link IFile}s that are intended to be rendered as images. Allows additional
 * transformations (e.g. scaling) to be applied to the input image.
 */
public class TransformAttachment {
  /**
   * Tags a decode path for the statistics counters and the dalvikvm op log; DECODE_ONLY is logged
   * but never counted by logOperation.
   */
  private enum Operation {
    DECODE_ONLY, NORMAL_DECODE_AND_TRANSFORM, TILE_DECODE_AND_TRANSFORM
  }

  /**
   * SOURCE crops and offsets the rect inside the original image; DESTINATION only shortens it and
   * leaves left and top at 0.
   */
  private enum CropMode {
    SOURCE, DESTINATION
  }

  public static final String MIMETYPE_WEBP_ALPHA = "image/webp-alpha";
  public static final String MIMETYPE_WEBP_NOALPHA = "image/webp-noalpha";
  /**
   * procureBitmap refuses to allocate a bitmap with either side larger than this and returns null
   * instead.
   */
  private static final int MAX_BITMAP_DIMENSION = 20000;
  /**
   * Side of the square tile that the region decoder writes into; one tile covers this many source
   * pixels times the sample size.
   */
  private static final int DECODE_TILE_SIZE = 256;
  private static final Logd LOGD = Logd.get(TransformAttachment.class);
  private static final Logd DALVIK_LOGD = new Logd(TransformAttachment.class.getSimpleName() + "-dalvikvm");
  private static final boolean ENABLE_BITMAP_REUSE = false;
  private static final boolean ENABLE_TILE_DECODE = true;
  private static final boolean ENABLE_STATISTICS = false;
  private static final boolean ENABLE_PURGEABLE = false;

  /**
   * These counters change only when ENABLE_STATISTICS is set, and logStatistics reads them.
   */
  private static final AtomicInteger allocationCount = new AtomicInteger();
  private static final AtomicInteger reuseCount = new AtomicInteger();
  private static final AtomicInteger fastTransformCount = new AtomicInteger();
  // tileTransformFailCount counts the number of fast transforms we abandoned because the tile
  // transform could not be completed.
  private static final AtomicInteger tileTransformFailCount = new AtomicInteger();
  private static final AtomicInteger slowTransformCount = new AtomicInteger();
  /**
   * Created lazily by setupStatsTimerIfNeeded and then shared by every instance.
   */
  private static Timer logTimer;

  /**
   * Pairs the result with the MIME type found during the bounds read, which may be one of the two
   * WebP constants above.
   */
  public static class TransformedBitmap {
    public final Bitmap bitmap;
    public final String mimeType;

    public TransformedBitmap(Bitmap bitmap, String mimeType) {
      this.bitmap = bitmap;
      this.mimeType = mimeType;
    }
  }

  /**
   * Each thread gets its own 256x256 ARGB_8888 tile, created on first use through the memoizing
   * supplier, so tile decodes on different threads never write into the same tile.
   */
  private static final ThreadLocal<MemoizingAutoReleaseSupplier<Bitmap>> tileBitmap = new ThreadLocal<MemoizingAutoReleaseSupplier<Bitmap>>() {
      @Override
    protected MemoizingAutoReleaseSupplier<Bitmap> initialValue() {
      return new MemoizingAutoReleaseSupplier<Bitmap>(new Supplier<Bitmap>() {
            @Override
          public Bitmap get() {
            return Bitmap.createBitmap(DECODE_TILE_SIZE,
                DECODE_TILE_SIZE, Bitmap.Config.ARGB_8888);
          }
        }, 10000);
    }
  };

  private final IFile file;
  private final Transform target;
  private final int memoryClass;
  private final int decodedSizeLimitKb;
  /**
   * Size requested from the byte pool for BitmapFactory's inTempStorage on each decode attempt.
   */
  private final int inTempStorageSize;

  /**
   * Written by getBitmap on each call (hasAlpha by getDecodeOptions), then read by generateRects,
   * cropRect, procureBitmap and the decode paths; two concurrent getBitmap calls on one instance
   * share these fields.
   */
  private String mimeType;
  private int originalWidth;
  private int originalHeight;
  private boolean hasAlpha;
  private long fileKbSize;

  /**
   * Returns at once unless ENABLE_STATISTICS is set; otherwise prints all five counters, and the
   * stats timer calls it every five seconds.
   */
  public static void logStatistics() {
    if (!ENABLE_STATISTICS) {
      return;
    }

    LOGD.w("Status: alloc[%d] realloc[%d] fastT[%d] slowT[%d] tileTransformFail[%d]",
        allocationCount.get(), reuseCount.get(), fastTransformCount.get(),
        slowTransformCount.get(), tileTransformFailCount.get());
  }

  public TransformAttachment(AndroidUtil androidUtil, IFile file, Transform target) {
    this.file = file;
    this.target = target;
    this.memoryClass = androidUtil.getPerApplicationMemoryClass();
    // Use up to 1/8th of memory class for a single image, and only decode up to 8mb.
    this.decodedSizeLimitKb = DotsMathUtil.clamp(memoryClass / 8, 1, 8) * 1024;
    this.inTempStorageSize = androidUtil.scaleForMemoryClass(32, 4);  // memoryClass constrained
  }

  /**
   * Shows only the last path segment, so "a/b/c.png" becomes "c.png"; a path ending in '/' or
   * containing no slash is shown whole.
   */
  @Override
  public String toString() {
    String path = file.filePath;
    int slash = path.lastIndexOf('/');
    if (slash > -1 && !path.endsWith("/")) {
      path = path.substring(slash + 1);
    }
    return String.format("TransformAttachment[%s,target[%s]]", path, target);
  }

  public IFile getFile() {
    return file;
  }

  public AssetFileDescriptor makeAssetFileDescriptor()
      throws FileNotFoundException {
    return file.makeAssetFileDescriptor();
  }

  public Transform getTransform() {
    return target;
  }

  /**
   * Reads only the image header through inJustDecodeBounds, so no pixel memory is allocated;
   * outWidth, outHeight and outMimeType carry the result.
   */
  public static Options getBoundsOptions(IFile imageFile) {
    Options o = new Options();
    o.inJustDecodeBounds = true;
    InputStream is = null;
    try {
      is = imageFile.makeInputStream();
      BitmapFactory.decodeStream(is, null, o);
    } catch (IOException e) {
      // On a stream error the options come back as they stand, without the WebP check; getBitmap
      // rejects them unless width and height are both positive.
      return o;
    } finally {
      Closeables.closeQuietly(is);
    }
    // The bounds decode reports no mime type for WebP, so check the header directly.
    if (o.outMimeType == null) {
      byte[] header = readHeader(imageFile, 25);  // Read past the alpha byte.
      if (header != null
          && header[8] == 'W'
          && header[9] == 'E'
          && header[10] == 'B'
          && header[11] == 'P') {
        // Bit 0x10 of byte 24 selects the alpha variant; the 25-byte read above makes that index
        // available.
        boolean hasAlpha = (header[24] & 0x10) > 0;
        o.outMimeType = hasAlpha ? MIMETYPE_WEBP_ALPHA : MIMETYPE_WEBP_NOALPHA;
      }
    }
    return o;
  }

  /**
   * Used only in the log record, so a failed parse affects only what gets logged.
   */
  private Dimensions tryComputeFileDimensions(Options o) {
    return Dimensions.tryParse(o.outWidth, o.outHeight);
  }

  /**
   * Returns a transformed version of the image file.
   */
  public TransformedBitmap getBitmap() {
    return getBitmap(null /* optBitmapPool */);
  }

  public boolean hasAlpha() {
    return hasAlpha;
  }

  /**
   * Returns null when the transform is invalid, the file is missing or its size is unreadable, the
   * rects would be empty, or the decode yields nothing; otherwise returns the bitmap with its MIME
   * type.
   */
  public TransformedBitmap getBitmap(BitmapPool optBitmapPool) {
    // The given pool is not passed on to decoding.
    final BitmapPool finalOptBitmapPool = null;

    LOGD.memInfo();

    // Accepts a null transform or one whose width and height are both positive; anything else
    // falls through to the warning and null.
    if ((target.isNullTransform() || (target.getWidth() > 0 && target.getHeight() > 0))) {
      LOGD.d("getBitmap: %s", file);
      if (!file.exists()) {
        LOGD.w("Image file does not exist: %s", file);
        return null;
      }

      Options bounds = getBoundsOptions(file);
      mimeType = bounds.outMimeType;
      originalWidth = bounds.outWidth;
      originalHeight = bounds.outHeight;

      if (originalWidth <= 0 || originalHeight <= 0) {
        LOGD.w("Unable to read size of image: %s", file);
        return null;
      }

      Dimensions fileDimensions = tryComputeFileDimensions(bounds);
      // Rounds up to whole kilobytes: 1500 bytes gives 2, and an empty file gives 0.
      fileKbSize = (file.length() + 1023) / 1024;
      final Rect srcRect = new Rect();
      final Rect dstRect = new Rect();

      if (!generateRects(srcRect, dstRect)) {
        LOGD.d("Skipped attachment decoding because it would have resulted in an"
            + " zero-sized bitmappath[%s] transform[%s]", file, target);
        return null;
      }

      final Options options = getDecodeOptions(bounds, srcRect, dstRect);
      if (options == null) {
        LOGD.w(String.format("Unable to turn bounds into options: %s", bounds));
        return null;
      }

      // The record keeps the format and arguments unformatted, so the same snapshot can be logged
      // now and again by onOom.
      final LogRecord beforeInfo = makeLogRecord(
          "Before: fileDim%s target[%s] config[%s] sampleSize[%s] fileKb[%,d]"
              + " expectedDecodedKb[%,d] memoryClass[%s] decodedSizeLimitKb[%,d]",
          fileDimensions,
          target,
          options.inPreferredConfig,
          options.inSampleSize,
          fileKbSize,
          getExpectedKBCount(dstRect, options),
          memoryClass,
          decodedSizeLimitKb);
      LOGD.d(beforeInfo);

      // OutOfMemoryError problems with bitmap decoding are common,
      // so be prepared to retry on OOM.
      return new RetryWithGC<TransformedBitmap>() {
        // Kept on the anonymous subclass so that onOom can print them; afterInfo stays null until
        // a decode succeeds.
        LogRecord beforeInfoLocal = beforeInfo;
        LogRecord afterInfo = null;

        @Override
        protected TransformedBitmap work() {
          Bitmap decodedBitmap;

          final BytePool bytePool = DotsDepend.bytePool();
          // A buffer is borrowed on every attempt and returned in the finally block, so a retry
          // after an OutOfMemoryError starts with a fresh one.
          options.inTempStorage = bytePool.acquire(inTempStorageSize);

          try {
            // Regardless of API level, we can't tile-decode if we want purgeable bitmaps.
            if (!target.getPurgeable() && Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN
                && isRegionDecodable(mimeType)) {
              decodedBitmap = tileDecodeAndTransform(options, srcRect, dstRect,
                  finalOptBitmapPool);
            } else {
              decodedBitmap = normalDecodeAndTransform(options, srcRect, dstRect,
                  finalOptBitmapPool);
            }
          } finally {
            bytePool.release(options.inTempStorage);
          }

          // Drops the reference so the options object no longer points at the buffer that was
          // handed back to the pool.
          options.inTempStorage = null;

          if (decodedBitmap == null) {
            LOGD.w(String.format("Unable to decode %skb file as a bitmap with destRect(%s), path: %s",
                fileKbSize, dstRect.toString(), file));
            return null;
          }

          afterInfo = makeLogRecord("After bitmap[%sx%s] kb[%,d] mimeType[%s]",
              decodedBitmap.getWidth(), decodedBitmap.getHeight(),
              getBitmapSizeKb(decodedBitmap), mimeType);
          LOGD.d(afterInfo);

          return new TransformedBitmap(decodedBitmap, mimeType);
        }

        @Override
        protected void onOom(OutOfMemoryError e, boolean postGC) {
          warnIfPresent(beforeInfoLocal, afterInfo);
          LOGD.w("OutOfMemoryError (postGC: %b) file: %s", postGC, file);
        }
      }.run();
    } else {
      LOGD.w("Request TransformedBitmap with invalid transform: %s",
          target.toString());
    }
    return null;
  }

  /**
   * Fills srcRect with the part of the original to read and dstRect with the output size, always
   * starting at 0,0; returns false when either rect would be empty.
   */
  private boolean generateRects(Rect srcRect, Rect dstRect) {
    srcRect.set(0, 0, originalWidth, originalHeight);
    if (target.isResizeTransform() && !target.isNoCrop()) {
      // Crop the source rect, but guide it towards saving the top.
      cropRect(srcRect, CropMode.SOURCE);
    }
    if (srcRect.width() <= 0 || srcRect.height() <= 0) {
      return false;
    }

    dstRect.set(0, 0, originalWidth, originalHeight);
    if (target.isScaleTransform()) {
      float scale = target.getScale();
      // The scale is capped at 1, so the output is never larger than the original: 1000x800 at 0.5
      // gives 500x400, and at 2.0 it stays 1000x800.
      scale = Math.min(1f, scale);
      dstRect.right = Math.round(dstRect.right * scale);
      dstRect.bottom = Math.round(dstRect.bottom * scale);
    } else if (target.isResizeTransform()) {
      if (!target.isNoCrop()) {
        // Crop the destination rect.
        cropRect(dstRect, CropMode.DESTINATION);
        // cropRect in DESTINATION mode leaves left and top at 0, so setting right and bottom makes
        // dstRect exactly the target size.
        dstRect.bottom = target.getHeight();
        dstRect.right = target.getWidth();
      } else {
        // Fits inside the target while keeping the aspect ratio. bottom is updated before right
        // because width() reads right: 1000x500 into 200x200 gives bottom 500*200/1000 = 100, then
        // right 200.
        if (dstRect.width() > target.getWidth()) {
          dstRect.bottom = dstRect.bottom * target.getWidth() / dstRect.width();
          dstRect.right = dstRect.right * target.getWidth() / dstRect.width();
        }
        // The same ordering holds with height(): 500x1000 into 200x200 first becomes 200x400, then
        // right becomes 200*200/400 = 100 and bottom 200, so the result is 100x200.
        if (dstRect.height() > target.getHeight()) {
          dstRect.right = dstRect.right * target.getHeight() / dstRect.height();
          dstRect.bottom = dstRect.bottom * target.getHeight() / dstRect.height();
        }
      }
    }

    // Integer division can reach zero: a 1000x1 image fitted into 200x200 gets bottom 1*200/1000 =
    // 0, and the decode is skipped.
    return dstRect.width() > 0 && dstRect.height() > 0;
  }

  /**
   * Decodes the whole file; unless the rects already match, it then draws srcRect into a new
   * bitmap the size of dstRect and disposes of the decoded one.
   */
  private Bitmap normalDecodeAndTransform(Options options, Rect srcRect, Rect dstRect,
      BitmapPool optBitmapPool) {
    bitmapPoolSetup(options, originalWidth, originalHeight, optBitmapPool);
    Bitmap decodedBitmap = decode(options);
    bitmapPoolCleanup(options, decodedBitmap);
    if (decodedBitmap == null) {
      return null;
    }

    // If the decode got scaled down, reflect that in srcRect, as the dest rect
    // is already computed to be relative to the decoded bitmap dimensions.
    int sampleSize = Math.round((float) originalWidth / decodedBitmap.getWidth());
    // For example, a 1000-pixel-wide file decoded at 250 wide gives a factor of 4.
    RectUtil.divide(srcRect, sampleSize);

    Bitmap transformedBitmap = decodedBitmap;
    // The scaling draw is skipped only when performance, no-crop and purgeable are all set; the
    // decoded bitmap is then returned unscaled.
    if (!srcRect.equals(dstRect) && (!target.getPerformance() ||
            !target.isNoCrop() || !target.getPurgeable())) {
      transformedBitmap = transform(
          decodedBitmap, srcRect, dstRect, options.inPreferredConfig, optBitmapPool);
      // If transform returns null because the size is refused, the decoded bitmap is still
      // disposed of and null is returned.
      if (transformedBitmap != decodedBitmap) {
        disposeBitmap(decodedBitmap, optBitmapPool);
      }
    }

    if (transformedBitmap != null) {
      if (decodedBitmap == transformedBitmap) {
        logOperation(Operation.DECODE_ONLY, transformedBitmap);
      } else {
        logOperation(Operation.NORMAL_DECODE_AND_TRANSFORM, transformedBitmap);
      }
    }

    return transformedBitmap;
  }

  /**
   * Draws the source region into a result the size of dstRect one 256x256 tile at a time, so the
   * full-resolution source is never in memory at once; falls back to normalDecodeAndTransform when
   * tiling is not worthwhile or a tile fails.
   */
  @TargetApi(VERSION_CODES.HONEYCOMB)
  private Bitmap tileDecodeAndTransform(Options decodeOptions, Rect srcRect, Rect dstRect,
      BitmapPool optBitmapPool) {
    Bitmap resultBitmap = null;
    Bitmap decodedBitmap = null;

    int transformSampleSize;
    // An inSampleSize of 0 is treated as 1 for all of the tile arithmetic.
    if (decodeOptions.inSampleSize == 0) {
      transformSampleSize = 1;
    } else {
      transformSampleSize = decodeOptions.inSampleSize;
    }

    // Tiling needs srcRect to be at least one tile wide and high after sampling, which also keeps
    // every tile's top and left inside srcRect. A 1024x768 source at sample 2 is 512x384 and
    // tiles; a 400x400 source at sample 2 is 200x200 and does not.
    boolean doTileDecode = ENABLE_TILE_DECODE
        && !srcRect.equals(dstRect)
        && srcRect.width() / transformSampleSize >= DECODE_TILE_SIZE
        && srcRect.height() / transformSampleSize >= DECODE_TILE_SIZE;
    BitmapRegionDecoder decoder = null;
    Bitmap tile = null;
    if (doTileDecode) {
      tile = getTileBitmap();
      if (tile == null) {
        doTileDecode = false;
      } else {
        decoder = getRegionDecoder();
        if (decoder == null) {
          doTileDecode = false;
        }
      }
    }

    if (doTileDecode) {
      Bitmap.Config originalConfig = decodeOptions.inPreferredConfig;

      // dstRect starts at 0,0, so its right and bottom are its width and height.
      resultBitmap = procureBitmap(dstRect.right, dstRect.bottom,
          decodeOptions.inPreferredConfig, optBitmapPool,
          Operation.TILE_DECODE_AND_TRANSFORM);
      if (resultBitmap == null) {
        return null;
      }

      Canvas canvas = new Canvas(resultBitmap);
      Paint paint = new Paint();
      paint.setFilterBitmap(true);

      Rect substRect = new Rect();
      Rect substTargetSrcRect = new Rect(0, 0, DECODE_TILE_SIZE, DECODE_TILE_SIZE);
      Rect substTargetDstRect = new Rect();

      // Each decodeRegion writes into the per-thread tile, whose config is ARGB_8888, so the
      // preferred config is switched to match; both settings are restored if tiling fails.
      decodeOptions.inBitmap = tile;
      decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

      boolean tileDecodeFailure = false;

      // Each tile covers scaledTileSize source pixels and comes back 256 pixels wide after
      // sampling. Block counts round up: a 1000-pixel height at sample 1 gives 999/256 + 1 = 4
      // rows.
      int scaledTileSize = DECODE_TILE_SIZE * transformSampleSize;
      int maxYBlocks = (srcRect.height() - 1) / scaledTileSize + 1;
      int maxXBlocks = (srcRect.width() - 1) / scaledTileSize + 1;
      // Destination span of one tile; a 1000-pixel source drawn into 500 pixels gives 128.
      float dstTileWidth = (float) scaledTileSize * dstRect.width() / srcRect.width();
      float dstTileHeight = (float) scaledTileSize * dstRect.height() / srcRect.height();

      for (int yBlock = 0; yBlock < maxYBlocks && !tileDecodeFailure; yBlock++) {
        // Rows are clamped to srcRect.bottom and start one full tile above it, so the last row
        // overlaps the one before instead of running past the image: the bottoms are 256, 512, 768
        // and 1000, and the last top is 744.
        substRect.bottom = Math.min(srcRect.bottom, srcRect.top + (yBlock + 1) * scaledTileSize);
        substRect.top = substRect.bottom - scaledTileSize;

        // The destination row is clamped the same way, so it matches the source overlap: with a
        // span of 128, the last row covers 372 to 500.
        float newDstMax = Math.min(dstRect.bottom, (yBlock + 1) * dstTileHeight);
        substTargetDstRect.bottom = Math.round(newDstMax);
        substTargetDstRect.top = Math.round(newDstMax - dstTileHeight);

        for (int xBlock = 0; xBlock < maxXBlocks; xBlock++) {
          // Columns follow the same clamp-and-shift rule as rows.
          substRect.right = Math.min(srcRect.right, srcRect.left + (xBlock + 1) * scaledTileSize);
          substRect.left = substRect.right - scaledTileSize;

          newDstMax = Math.min(dstRect.right, (xBlock + 1) * dstTileWidth);
          substTargetDstRect.right = Math.round(newDstMax);
          substTargetDstRect.left = Math.round(newDstMax - dstTileWidth);

          decodedBitmap = decoder.decodeRegion(substRect, decodeOptions);
          // Any result other than the tile itself means the decoder could not reuse it. The stray
          // bitmap is recycled and both loops stop, because the outer loop also checks
          // tileDecodeFailure.
          if (decodedBitmap != decodeOptions.inBitmap) {
            LOGD.w("Failed to decode into tile bitmap!");
            tileDecodeFailure = true;
            if (decodedBitmap != null) {
              decodedBitmap.recycle();
              decodedBitmap = null;
            }
            break;
          }
          canvas.drawBitmap(decodedBitmap, substTargetSrcRect, substTargetDstRect, paint);
          decodedBitmap = null;
        }
      }

      // On failure the partial result goes back to the pool when there is one, the options are
      // restored, and the whole-file path below runs instead.
      if (tileDecodeFailure) {
        if (optBitmapPool != null) {
          optBitmapPool.releaseBitmap(resultBitmap);
          resultBitmap = null;
        }
        doTileDecode = false;

        decodeOptions.inPreferredConfig = originalConfig;
        decodeOptions.inBitmap = null;
        logFailedTileTransform();
      } else {
        logOperation(Operation.TILE_DECODE_AND_TRANSFORM, resultBitmap);
      }

      decoder.recycle();
    }

    if (!doTileDecode) {
      resultBitmap = normalDecodeAndTransform(decodeOptions, srcRect, dstRect, optBitmapPool);
    }

    return resultBitmap;
  }

  private void markBitmap(Bitmap bitmap, int color) {
    if (bitmap.isMutable()) {
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setTextSize(8);
      paint.setStyle(Style.FILL);
      paint.setColor(color);
      canvas.drawRect(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
          bitmap.getWidth() / 2 + 10, bitmap.getHeight() / 2 + 10, paint);
    }
  }


  /**
   * Returns the calling thread's tile from the ThreadLocal supplier; tileDecodeAndTransform skips
   * tiling if it is null.
   */
  private Bitmap getTileBitmap() {
    return tileBitmap.get().get();
  }

  @TargetApi(10)
  private BitmapRegionDecoder getRegionDecoder() {
    BitmapRegionDecoder decoder = null;
    InputStream in = null;
    try {
      in = file.makeInputStream();
      decoder = BitmapRegionDecoder.newInstance(in, true);
    } catch (IOException e) {
    } finally {
      Closeables.closeQuietly(in);
    }
    return decoder;
  }

  /**
   * Takes a matching bitmap from the pool when one is given, and otherwise allocates a new one;
   * returns null if either side exceeds MAX_BITMAP_DIMENSION.
   */
  private Bitmap procureBitmap(int width, int height, Config config, BitmapPool optBitmapPool,
      Operation op) {
    if (width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION) {
      return null;
    }
    Bitmap rtn = null;
    if (optBitmapPool != null) {
      rtn = optBitmapPool.getPoolBitmap(width, height, config);
    }
    if (rtn == null) {
      gc(op);
      startOp(op);
      rtn = Bitmap.createBitmap(width, height, config);
      finishOp(op);
      logAlloc(op, rtn);
    } else {
      // Only images with alpha need the reused bitmap cleared, because leftover pixels would show
      // through their transparent areas.
      if (hasAlpha) {
        // Only necessary if we just pulled out an old, probably
        // messed-up bitmap.
        new Canvas(rtn).drawColor(0);
      }

      logReuse(op, rtn);
    }
    return rtn;
  }

  /**
   * Recycles the bitmap when no pool is given; otherwise hands it back to the pool for reuse.
   */
  private void disposeBitmap(Bitmap disposedBitmap, BitmapPool optBitmapPool) {
    if (optBitmapPool == null) {
      disposedBitmap.recycle();
    } else {
      optBitmapPool.releaseBitmap(disposedBitmap);
    }
  }

  @SuppressWarnings("unused")
  private void setupStatsTimerIfNeeded() {
    // Starts one shared timer that calls logStatistics every five seconds, after a five-second
    // delay; later calls find it set and do nothing.
    if (logTimer == null) {
      logTimer = new Timer("TransformAttachment");
      logTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          TransformAttachment.logStatistics();
        }
      }, 5000, 5000);
    }
  }

  private void logReuse(Operation op, Bitmap reuseBitmap) {
    if (ENABLE_STATISTICS) {
      setupStatsTimerIfNeeded();
      reuseCount.incrementAndGet();
    }
  }

  private void logAlloc(Operation op, Bitmap allocBitmap) {
    if (ENABLE_STATISTICS) {
      setupStatsTimerIfNeeded();
      allocationCount.incrementAndGet();
    }
  }

  private void logFailedTileTransform() {
    if (ENABLE_STATISTICS) {
      setupStatsTimerIfNeeded();
      tileTransformFailCount.incrementAndGet();
    }
  }

  /**
   * Counts the tile path as a fast transform and the whole-file scale as a slow one; DECODE_ONLY
   * matches no case.
   */
  private void logOperation(Operation op, Bitmap bitmap) {
    if (ENABLE_STATISTICS) {
      setupStatsTimerIfNeeded();
      switch (op) {
        case NORMAL_DECODE_AND_TRANSFORM: {
          slowTransformCount.incrementAndGet();
          break;
        }
        case TILE_DECODE_AND_TRANSFORM:
          fastTransformCount.incrementAndGet();
          break;
      }
    }
  }


  /**
   * If possible, sets the inBitmap option to reuse a bitmap.
   *
   * @param options     a BitmapFactory options object
   * @param dstWidth    the width of the destination image
   * @param dstHeight   the height of the destination image
   * @param optBitmapPool an optional BitmapPool to pull old bitmap from. If not present, no reuse will be done.
   */
  @TargetApi(VERSION_CODES.HONEYCOMB)
  private void bitmapPoolSetup(Options options, int dstWidth, int dstHeight,
      BitmapPool optBitmapPool) {
    // Pool reuse needs API 11, a mutable decode and a pool; the pooled bitmap is requested at the
    // full dimensions passed in, which matches an unsampled decode.
    if (Build.VERSION.SDK_INT >= 11 && options.inMutable
        && optBitmapPool != null) {
      options.inBitmap = optBitmapPool
          .getPoolBitmap(dstWidth, dstHeight, options.inPreferredConfig);
      if (options.inBitmap != null) {
        // Note: reuse logging happens below in bitmapPoolCleanup.

        // Do not use image scaling if we are using inBitmap.
        options.inSampleSize = 1;
      }
    }
  }

  /**
   * Recycles the pool bitmap if it could not be reused.
   *
   * @param options  a BitmapFactory options object
   * @param returnedBitmap the return value of the decode call
   */
  @TargetApi(VERSION_CODES.HONEYCOMB)
  private void bitmapPoolCleanup(Options options, Bitmap returnedBitmap) {
    // decode() already recycles and clears inBitmap when it returns null, so this branch sees a
    // set inBitmap only after a successful decode. The pooled bitmap counts as reused only if the
    // decoder wrote into it; otherwise it is recycled.
    if (Build.VERSION.SDK_INT >= 11 && options.inBitmap != null) {
      if (returnedBitmap == options.inBitmap) {
        logReuse(Operation.DECODE_ONLY, returnedBitmap);
      } else {
        if (returnedBitmap != null) {
          LOGD.w("Failed to re-use bitmap from bitmap pool, %d kb",
              getBitmapSizeKb(returnedBitmap));
        }
        options.inBitmap.recycle();
      }
      options.inBitmap = null;
    } else if (returnedBitmap != null) {
      logAlloc(Operation.DECODE_ONLY, returnedBitmap);
    }
  }

  public static int getBitmapSizeKb(Bitmap bitmap) {
    // Uses row bytes, so row padding is counted; a 100x100 ARGB_8888 bitmap has 400-byte rows,
    // giving 40000 / 1024 = 39 with the remainder dropped.
    return bitmap.getHeight() * bitmap.getRowBytes() / 1024;
  }

  @TargetApi(VERSION_CODES.HONEYCOMB)
  private Bitmap decode(Options options) {
    if (Build.VERSION.SDK_INT >= 11 && options.inBitmap != null) {
      gc(Operation.DECODE_ONLY);
    }

    Bitmap rtn = null;
    startOp(Operation.DECODE_ONLY);
    InputStream in = null;
    try {
      in = file.makeInputStream();
      if (!ENABLE_PURGEABLE && options.inPurgeable) {
        // Purgeable bitmaps are decoded from the stream like any other.
      }
      rtn = BitmapFactory.decodeStream(in, null, options);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } finally {
      Closeables.closeQuietly(in);
    }
    if (rtn == null) {
      if (Build.VERSION.SDK_INT >= 11 && options.inBitmap != null) {
        // The given bitmap could not be used, so recycle it.
        options.inBitmap.recycle();
        options.inBitmap = null;
      }
    }
    finishOp(Operation.DECODE_ONLY);
    return rtn;
  }

  /**
   * A null or empty MIME type counts as decodable, and the prefix test covers both WebP constants.
   */
  private static boolean isRegionDecodable(String mimeType) {
    // Currently only a subset of image formats can be region decoded.
    return Strings.isNullOrEmpty(mimeType) || mimeType.startsWith("image/webp")
        || mimeType.equals("image/png")
        || mimeType.equals("image/jpeg") || mimeType.equals("image/jpg");
  }

  /**
   * Resets rect to the full original, then shortens whichever side is too long for the target's
   * aspect ratio. aspectChange < heightChange means the image is relatively taller: 1000x2000
   * against 100x100 gives 10 and 20, so the height becomes round(2000*10/20) = 1000.
   */
  private void cropRect(Rect rect, CropMode mode) {
    int refWidth = target.getWidth();
    int refHeight = target.getHeight();
    rect.set(0, 0, originalWidth, originalHeight);

    // SOURCE returns early when the original already has the target's aspect ratio; DESTINATION
    // returns early only when the original is already exactly the target size.
    if (mode == CropMode.SOURCE && originalWidth * refHeight / refWidth == originalHeight) {
      return;
    }
    if (mode == CropMode.DESTINATION && originalWidth == refWidth && originalHeight == refHeight) {
      return;
    }

    float aspectChange = (float) originalWidth / refWidth;
    float heightChange = (float) originalHeight / refHeight;
    if (aspectChange < heightChange) {
      int newTargetHeight = Math.round((originalHeight * aspectChange) / heightChange);
      rect.bottom = newTargetHeight;
      if (mode == CropMode.SOURCE) {
        // The offset is a quarter of the cut rather than half, which keeps more of the top:
        // cutting 2000 rows down to 1000 gives an offset of 250, so the rect is 0,250 to
        // 1000,1250.
        rect.offset(0, (originalHeight - newTargetHeight) / 4);
      }
    } else {
      int newTargetWidth = Math.round((originalWidth * heightChange) / aspectChange);
      rect.right = newTargetWidth;
      if (mode == CropMode.SOURCE) {
        // Width cuts are centred: 2000x1000 against 100x100 keeps 1000 columns, offset by 500.
        rect.offset((originalWidth - newTargetWidth) / 2, 0);
      }
    }
  }

  /**
   * Stores the format and arguments at INFO without formatting them; formatting is left to Logd.
   */
  private LogRecord makeLogRecord(String format, Object ... args) {
    LogRecord rtn = new LogRecord(Level.INFO, format);
    rtn.setParameters(args);
    return rtn;
  }

  /**
   * Logs each record as a warning whenever Logd.format turns it into non-empty text.
   */
  private void warnIfPresent(LogRecord ... recs) {
    for (LogRecord rec : recs) {
      String log = Logd.format(rec);
      if (!Strings.isNullOrEmpty(log)) {
        LOGD.w(log);
      }
    }
  }

  @SuppressLint("NewApi")  // we check the SDK_INT condition
  private Options getDecodeOptions(Options bounds, Rect srcRect, Rect dstRect) {

    Options rtn = new Options();
    // Keeps BitmapFactory from applying density scaling on top of the sample size chosen here.
    rtn.inScaled = false;

    if (target.getPurgeable()) {
      rtn.inPurgeable = true;
    } else if (Build.VERSION.SDK_INT >= 11) {
      rtn.inMutable = false;
    }

    // Try to decode using a "compact bitmap", if possible.
    hasAlpha = hasAlphaChannel(file, bounds.outMimeType);
    // hasAlpha is stored for procureBitmap. RGB_565 halves the bytes per pixel and is chosen only
    // for performance transforms of opaque images; dithering hides its banding.
    if (hasAlpha || !target.getPerformance()) {
      rtn.inPreferredConfig = Bitmap.Config.ARGB_8888;
    } else {  // No alpha => Get the bitmap in RGB_565.
      rtn.inPreferredConfig = Bitmap.Config.RGB_565;
      rtn.inDither = true;
    }

    if (Build.VERSION.SDK_INT >= 10) {
      rtn.inPreferQualityOverSpeed = true;
    }

    // Use BitmapFactory's downsampling for performance transforms.
    if (target.getPerformance()) {
      // Rounds the ratio down to a power of two: 1000 into 300 is 3.33, floored to 3, giving 2; a
      // ratio of 5 gives 4; anything under 2 gives 1.
      int sampleSize = (int) Math.floor(Math.max(
          (float) srcRect.width() / dstRect.width(),
          (float) srcRect.height() / dstRect.height()));
      rtn.inSampleSize = 1;
      while (sampleSize > 1) {
        sampleSize >>= 1;
        rtn.inSampleSize <<= 1;
      }
    }

    // Downsample the bitmap until it meets the memory target for this attachment.
    while (getExpectedKBCount(dstRect, rtn) > decodedSizeLimitKb) {
      // Each pass first drops an opaque ARGB_8888 decode to RGB_565, then doubles the sample size.
      // With a 6144 KB limit, an opaque 2000x2000 target starts at 15625 KB, drops to 7812 with
      // RGB_565, then sample 2 gives 1953 and the loop stops.
      if (rtn.inPreferredConfig == Bitmap.Config.ARGB_8888 && !hasAlpha) {
        rtn.inPreferredConfig = Bitmap.Config.RGB_565;
        rtn.inDither = true;
      } else {
        rtn.inSampleSize = rtn.inSampleSize == 0 ? 2 : rtn.inSampleSize * 2;
      }
    }
    return rtn;
  }

  /**
   * See: http://developer.android.com/reference/android/graphics/Bitmap.Config.html#ALPHA_8
   */
  public static int bytesPerPixel(Config config) {
    // Any config not listed here is counted as 4 bytes.
    switch (config) {
      case ALPHA_8:
        return 1;
      case ARGB_4444:
      case RGB_565:
        return 2;
      case ARGB_8888:
      default:
        return 4;
    }
  }

  /**
   * Returns the first bytes of the file, or null if the read throws or returns fewer bytes than
   * asked for.
   */
  private static byte[] readHeader(IFile from, int bytes) {
    try {
      byte[] rtn = new byte[bytes];
      InputStream fis = from.makeInputStream();
      int count = fis.read(rtn);
      fis.close();
      if (count >= bytes) {
        return rtn;
      }
    } catch (IOException e) {
      LOGD.w(e, "Unable to read header for file: %s", from.toString());
    }
    return null;
  }

  /**
   * Decides from the MIME type where it can, reads the PNG color type otherwise, and assumes alpha
   * whenever it cannot tell, including when the PNG header is unreadable.
   */
  public static boolean hasAlphaChannel(IFile finput, String mimeType) {
    // Not currently able to determine GIF alpha in Dalvik.
    if ("image/gif".equals(mimeType)) {
      return true;
    } else if ("image/jpeg".equals(mimeType)) {
      return false;
    } else if (MIMETYPE_WEBP_ALPHA.equals(mimeType)) {
      return true;
    } else if (MIMETYPE_WEBP_NOALPHA.equals(mimeType)) {
      return false;
    } else if ("image/png".equals(mimeType)) {
      // Read the PNG header directly.
      byte[] header = readHeader(finput, 26);
      if (header != null) {
        int bitDepth = header[24];
        int colorType = header[25];
        LOGD.d("PNG bitDepth[%s] colorType[%s]", bitDepth, colorType);
        // http://www.libpng.org/pub/png/spec/1.2/PNG-Chunks.html#C.IHDR
        // The 4 bit of the color type marks an alpha channel.
        return (colorType & 0x4) == 0x4;
      }
    }
    // Uncertain type means we have to assume there is an alpha channel :(
    return true;
  }

  /**
   * Estimates the decoded KB from the destination size; each doubling of the sample size quarters
   * the estimate, and 0 counts as 1. For example, 1000x1000 ARGB_8888 at sample 2 is 4000000/1024
   * = 3906, divided by 4 gives 976.
   */
  private static int getExpectedKBCount(Rect bitmapSize, Options o) {
    int sampleSizeFactor = (o.inSampleSize == 0 ? 1 : o.inSampleSize * o.inSampleSize);
    return (bitmapSize.width() * bitmapSize.height() * bytesPerPixel(o.inPreferredConfig)) / 1024
        / sampleSizeFactor;
  }

  /**
   * Gets a target-sized bitmap from the pool or a new allocation and draws the source region into
   * it, scaled with filtering; returns null when procureBitmap refuses the size.
   */
  private Bitmap transform(Bitmap bitmap, Rect sourceRcx, Rect targetRcx, Config outputFormat,
      BitmapPool optBitmapPool) {
    Bitmap rtn = procureBitmap(targetRcx.width(), targetRcx.height(), outputFormat,
        optBitmapPool, Operation.NORMAL_DECODE_AND_TRANSFORM);
    if (rtn != null) {
      Canvas canvas = new Canvas(rtn);
      Paint paint = new Paint();
      paint.setFilterBitmap(true);
      canvas.drawBitmap(bitmap, sourceRcx, targetRcx, paint);
    }
    return rtn;
  }

  private void gc(Operation op) {
  }

  @SuppressWarnings("unused")
  private void startOp(Operation op) {
    // Marks the start and end of each allocation and decode on the separate dalvikvm logger.
    DALVIK_LOGD.i("starting op %s", op);
  }

  @SuppressWarnings("unused")
  private void finishOp(Operation op) {
    DALVIK_LOGD.i("finished op %s", op);
  }
}
