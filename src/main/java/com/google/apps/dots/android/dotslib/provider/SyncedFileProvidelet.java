/*
 * Serves synced files by treating the URI's last path segment as the file name and opening it
 * through the file synchronizer. The whole file is exposed from offset 0 with unknown length. The
 * content type is guessed from the file extension in the URI string, and is null when no type is
 * known.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;

import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Content provider for synced files on disk.
 */
public class SyncedFileProvidelet extends AbstractProvidelet {
  public static final String PATH = "synced";

  private String getFilename(Uri uri) {
    return uri.getLastPathSegment();
  }

  public String getContentType(Uri uri) {
    return URLConnection.guessContentTypeFromName(uri.toString());
  }

  @Override
  public AssetFileDescriptor openAssetFile(int match, Uri uri,
      String mode, ContentProvider contentProvider)
      throws FileNotFoundException {
    String filename = getFilename(uri);
    ParcelFileDescriptor pfd
        = DotsDepend.fileSynchronizer().getParcelFileDescriptor(filename);
    return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }
}
