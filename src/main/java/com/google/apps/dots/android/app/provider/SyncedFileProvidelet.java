/*
 * Serves files kept by the FileSynchronizer. The file is named by the Uri's last path segment, and
 * its descriptor is wrapped whole in an AssetFileDescriptor.
 */
package com.google.apps.dots.android.app.provider;

import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.FileSynchronizer;
import com.google.inject.Provider;

import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Providelet for accessing synced files on disk.
 */
public class SyncedFileProvidelet extends AbstractProvidelet {
  public static final String PATH = "synced";

  private final Provider<FileSynchronizer> fileSynchronizer;

  public SyncedFileProvidelet() {
    // The Provider is stored, and it is asked for a FileSynchronizer on each open.
    fileSynchronizer = DotsDepend.getProvider(FileSynchronizer.class);
  }

  private String getFilename(Uri uri) {
    return uri.getLastPathSegment();
  }

  public String getContentType(Uri uri) {
    // Guesses from the extension at the end of the full Uri text. For example, a Uri ending in
    // .png gives image/png, and an unknown extension gives null.
    return URLConnection.guessContentTypeFromName(uri.toString());
  }

  @Override
  public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode,
      ContentProvider contentProvider) throws FileNotFoundException {
    String filename = getFilename(uri);
    ParcelFileDescriptor pfd = fileSynchronizer.get().getParcelFileDescriptor(filename);
    // Offset 0 with length -1, AssetFileDescriptor's unknown-length value, exposes the whole file
    // from its start.
    return new AssetFileDescriptor(pfd, 0, -1L);
  }
}
