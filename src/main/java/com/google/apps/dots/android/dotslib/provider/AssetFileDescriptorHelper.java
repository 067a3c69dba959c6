package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper for working with {@link AssetFileDescriptor}s.
 */
public class AssetFileDescriptorHelper {
  /**
   * Supplies the content. It may block, and it may return null.
   */
  public static interface AssetFileDescriptorProvider {
    public AssetFileDescriptor get() throws FileNotFoundException;
  }

  private static final Logd LOGD = Logd.get(AssetFileDescriptorHelper.class);

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static AssetFileDescriptor getNonBlockingAssetFileDescriptor(final Uri uri,
      ContentProvider contentProvider, final AssetFileDescriptorProvider provider)
          throws FileNotFoundException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      // The content provider pipe mechanism introduced in 3.0 doesn't work on pre-3.0 providers, so
      // open the content synchronously.
      return provider.get();
    } else {
      // The writer runs on a background thread. The read end comes back at once, before any data
      // has been written.
      ParcelFileDescriptor pumpedPfd = contentProvider.openPipeHelper(uri, null /*mimeType*/,
          null /*opts*/, null /*args*/, new ContentProvider.PipeDataWriter<Void>() {
        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
            Bundle opts, Void args) {
          try {
            // Note that provider.get() may perform a network fetch, etc. and is done here
            // asynchronously on a writer thread, as we don't want to stall the UI thread.
            AssetFileDescriptor afd = provider.get();
            // A null descriptor writes nothing, so the reader sees an empty stream.
            if (afd != null) {
              InputStream is = afd.createInputStream();
              try {
                FileOutputStream os = new FileOutputStream(output.getFileDescriptor());
                ByteStreams.copy(is, os);
              } finally {
                is.close();
              }
            }
          } catch (FileNotFoundException e) {
            LOGD.w("File not found at uri: " + uri);
          } catch (IOException e) {
            LOGD.w("Unable to write to data pipe for uri: " + uri);
          }
        }
      });
      // Offset 0 and length -1 (unknown length), since the pipe's size isn't known in advance.
      return new AssetFileDescriptor(pumpedPfd, 0, -1);
    }
  }
}
