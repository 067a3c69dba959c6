/*
 * Wraps the content provider of the target package, whose authority is the package name plus
 * ".exported". It builds URIs for attachments, edition and post queries, and stored blobs. The
 * stream methods return null when the provider reports the file as missing. Callers own any
 * returned stream or cursor and must close it.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CurrentsClient implements Constants {

  private static final ScreensaverLog LOG = ScreensaverLog.get(CurrentsClient.class);

  private final Context context;
  private final String contentUriBase;
  private final String targetPackageName;

  public CurrentsClient(Context context, String currentsPackageName) {
    this.context = context;
    this.targetPackageName = currentsPackageName;
    this.contentUriBase = "content://" + currentsPackageName + ".exported";
  }

  public String getTargetPackageName() {
    return targetPackageName;
  }

  public InputStream getAttachmentStream(String attachmentId) {
    String uri = contentUriBase + "/att/" + attachmentId + "?noplaceholder";
    Uri u = Uri.parse(uri);
    ContentResolver res = context.getContentResolver();
    InputStream stream = null;
    try {
      // FileNotFoundException is swallowed, so a missing attachment yields a null stream.
      stream = res.openInputStream(u);
    } catch (FileNotFoundException e) {
    }
    return stream;
  }

  public Cursor queryEditions(String orderBy) {
    String uri = contentUriBase + "/edition";
    LOG.d(false, "queryEditions uri: " + uri);
    Uri u = Uri.parse(uri);
    ContentResolver res = context.getContentResolver();
    return res.query(u, null, null, null, orderBy);
  }

  public Cursor queryPosts(String orderBy) {
    String uri = contentUriBase + "/posts";
    LOG.d(false, "queryPosts uri: " + uri);
    Uri u = Uri.parse(uri);
    ContentResolver res = context.getContentResolver();
    return res.query(u, null, null, null, orderBy);
  }

  private InputStream readBlob(String dirName, String appId, String blobId) {
    // Blob URIs have the form /blob/<dirName>/<appId>/<blobId> under the provider base.
    String uri = String.format(contentUriBase + "/blob/%s/%s/%s", dirName, appId, blobId);
    Uri u = Uri.parse(uri);
    ContentResolver res = context.getContentResolver();
    InputStream stream = null;
    try {
      stream = res.openInputStream(u);
    } catch (FileNotFoundException e) {
    }
    return stream;
  }

  /**
   * Reads the blob stored under directory "pr" for this post and parses it as a PostResult. A
   * missing blob, or an IOException while reading or parsing, gives null, and an opened stream is
   * always closed.
   */
  public DotsShared.PostResult readPostResult(String appId, String postId) {
    InputStream blob = readBlob("pr", appId, postId);
    if (blob == null) {
      return null;
    }

    try {
      return DotsShared.PostResult.newBuilder().mergeFrom(blob).build();
    } catch (IOException e) {
      return null;
    } finally {
      Closeables.closeQuietly(blob);
    }
  }

}
