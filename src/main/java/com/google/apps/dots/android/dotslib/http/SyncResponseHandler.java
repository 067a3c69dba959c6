/*
 * Posts the serialized request header to the sync URI and keeps the response body open, then reads
 * it as a series of gzip-compressed response headers, each prefixed with its length and followed
 * by its item data. handleOk stores the body stream and marks the handler ready. nextResponse then
 * parses one header at a time and hands the same stream to a SyncResponseData, so that response's
 * items must be consumed before nextResponse is called again. A DONE header, or abortConnection,
 * drops the stream and clears ready.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.sync.ResponseHandler;
import com.google.apps.dots.android.dotslib.sync.SyncException;
import com.google.apps.dots.android.dotslib.util.LimitedInputStream;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;
import com.google.protobuf.CodedInputStream;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Sends a sync request and reads the streamed responses. Each call to nextResponse() returns
 * the next SyncResponseData, or null once the server signals it is done.
 */
public class SyncResponseHandler extends ResponseHandler<Void> {
  private static final Logd LOGD = Logd.get(SyncResponseHandler.class);
  /**
   * Body stream shared with every SyncResponseData returned; null when not ready.
   */
  private InputStream is;
  /**
   * True only between a successful handleOk and either DONE or an abort.
   */
  private boolean ready = false;

  public SyncResponseHandler(SyncRequestHeader requestHeader) {
    // Responses are read later through nextResponse, after handleOk has returned, so the body must
    // outlive it.
    autoCloseEntityStream = false;  // Keep stream open
    String uri = DotsDepend.dotsUris().getBlastSyncUri();
    HttpPost request = new HttpPost(uri);
    request.setEntity(new ByteArrayEntity(requestHeader.toByteArray()));
    request.addHeader("X-App-XSRF", "true");
    setRequest(request);
  }

  public boolean isReady() {
    return ready;
  }

  @Override
  public void abortConnection() {
    // Does nothing when no stream is held, so repeated calls or calls before any response are
    // harmless.
    if (is != null) {
      super.abortConnection();
      is = null;
      ready = false;
      LOGD.i("Aborted stream");
    }
  }

  @Override
  protected Void handleOk(HttpEntity entity) throws SyncException {
    try {
      LOGD.i("Received stream");
      is = entity.getContent();
      ready = true;
    } catch (IOException e) {
      LOGD.w("Error handling sync response");
      Closeables.closeQuietly(is);
      throw new SyncException(e);
    }
    return null;
  }

  /**
   * Leaves ready false, which is how SyncResponseHandlerExecutor tells a 204 apart from a body.
   */
  @Override
  protected Void handleNoContent() {
    return null;
  }

  public SyncResponseData nextResponse() throws IOException {
    if (ready) {
      // Each header is prefixed with its gzip'd length.
      int length = CodedInputStream.readRawVarint32(is.read(), is);
      // The gzip reader is bounded by that length, so parsing stops at the end of the header and
      // the item data that follows is left unread.
      GZIPInputStream gs = new GZIPInputStream(new LimitedInputStream(is, length));

      SyncResponseHeader header;
      try {
        header = SyncResponseHeader.parseFrom(gs);
      } finally {
        Closeables.closeQuietly(gs);
      }

      LOGD.i("Received SyncResponseHeader of type %s", header.getResponseType());
      if (header.getResponseType() == SyncResponseHeader.ResponseType.DONE) {
        is.close();
        is = null;
        ready = false;
        LOGD.i("Closed stream");
        // Signal we're done.
        return null;
      }
      return new SyncResponseData(header, is);
    }
    return null;
  }
}
