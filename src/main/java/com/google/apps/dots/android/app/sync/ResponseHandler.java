package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.auth.AuthHelper;
import com.google.apps.dots.android.app.http.DotsHttpAuthException;
import com.google.apps.dots.android.app.http.NoAuthTokenException;
import com.google.apps.dots.android.app.http.UpgradeRequiredException;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Base class for sync response handlers.
 */
public abstract class ResponseHandler<T> {
  private static final Logd LOGD = Logd.get(ResponseHandler.class);

  /**
   * Only responses that carry this header count as coming from the backend.
   */
  private static final String HEADER = "X-Producer";
  private static final String PROTO_LENGTH_HEADER = "X-Dots-Proto-Length";

  /**
   * One retry is allowed after the token is invalidated. A second auth failure throws.
   */
  private static final int MAX_AUTH_RETRY = 1;

  private Context context;
  private HttpUriRequest request;
  private boolean backendRequest = true;
  /**
   * Counts auth retries across the recursive execute calls on this handler. It is never reset, so
   * a reused handler gets no further retries.
   */
  private int authRetry = 0;
  private BasicManagedEntity managedEntity;

  /**
   * When this is false, a 200 response's entity stays open after handleOk for the caller to read.
   */
  protected boolean autoCloseEntityStream = true;

  /**
   * Used to display appropriate error UI if something goes wrong with sync or http requests.
   */
  protected void setContextForErrorUI(Context context) {
    this.context = context;
  }

  protected void setRequest(HttpUriRequest request) {
    this.request = request;
  }

  protected void setBackendRequest(boolean value) {
    backendRequest = value;
  }

  /**
   * Execute the request with the given client and return the response.
   * <p>
   * This method will handle dispatching to the appropriate method based on response results. If the
   * response is successful, this method also calls
   * {@link org.apache.http.HttpEntity#consumeContent()} on the result.
   */
  public T execute(HttpClient client) throws SyncException {
    // setRequest must be called before execute.
    Preconditions.checkNotNull(request);

    HttpResponse response = null;
    boolean offline = false;

    long before = System.currentTimeMillis();
    try {
      LOGD.d("SyncHttpClient: [%s]", request.getRequestLine().toString());
      response = client.execute(request);
    } catch (UnknownHostException | NoRouteToHostException | ConnectException e) {
      // An unreachable host or a refused connection is treated as offline, not as an HTTP error.
      offline = true;
    } catch (SocketException e) {
      // The connection may have been closed mid-stream; this is treated as being offline.
      offline = true;
    } catch (UpgradeRequiredException e) {
      handleUpgradeRequired();
      // This is reached only if an override of handleUpgradeRequired returns instead of throwing.
      offline = true;
    } catch (NoAuthTokenException e) {
      // No request is retried here. The handler decides the outcome.
      return handleNoAuthToken();
    } catch (DotsHttpAuthException e) {
      return handleHttpAuthException(e, client);
    } catch (IOException ioe) {
      return handleHttpException(new HttpSyncException(ioe, null));
    }

    if (offline) {
      return handleOffline();
    }

    if (response == null) {
      return handleHttpException(new HttpSyncException("Response was null", null));
    }
    response.getStatusLine();
    int statusCode = response.getStatusLine().getStatusCode();
    long after = System.currentTimeMillis();
    LOGD.d("SyncHttpClient: [%s], [%,d] msecs (ServerPerf)", request.getURI(), after - before);
    HttpEntity entity = response.getEntity();
    if (entity instanceof BasicManagedEntity) {
      // Kept so that the connection can be aborted later.
      managedEntity = (BasicManagedEntity) response.getEntity();
    }
    // HTTP 204 "No Content" responses must not have an entity
    if (entity == null && 204 != statusCode) {
      return handleHttpException(new HttpSyncException("Entity was null", statusCode));
    }

    boolean closeEntityStream = true;
    T value;
    try {
      // Report failure to contact http server if not coming from the Dots backend.
      if ((200 == statusCode || 204 == statusCode || 302 == statusCode) && backendRequest
          && response.getFirstHeader(HEADER) == null) {
        // Non-backend requests, set with setBackendRequest(false), skip this check.
        return handleOffline();
      }

      if (200 == statusCode) {
        // Some streaming protos use a header to indicate the length of the bytestring.
        Header protoLengthHeader = response.getLastHeader(PROTO_LENGTH_HEADER);
        if (protoLengthHeader != null) {
          // The header value must be a decimal int. Otherwise NumberFormatException propagates out
          // of execute.
          final int protoLength = Integer.valueOf(protoLengthHeader.getValue());

          // Only the reported length changes. The content is still read from the wrapped entity.
          entity = new HttpEntityWrapper(entity) {
            @Override
            public long getContentLength() {
              return protoLength;
            }
          };
        }
        value = handleOk(entity);
        // A 200 response is the only case where the entity can be left open.
        closeEntityStream = autoCloseEntityStream;
      } else if (204 == statusCode) {
        value = handleNoContent();
      } else if (403 == statusCode) {
        value = handleForbidden();
      } else {
        value = handleBadStatusCode(statusCode, response);
      }
    } catch (SyncException e) {
      // On failure the entity is drained even when autoCloseEntityStream is false, and then the
      // exception is rethrown.
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (IOException ioe) {
          LOGD.w(ioe, "Error executing consumeContent()");
        }
      }
      throw e;
    }

    if (closeEntityStream && entity != null) {
      try {
        entity.consumeContent();
      } catch (IOException ioe) {
        LOGD.w(ioe, "Error executing consumeContent()");
      }
    }
    return value;
  }

  protected abstract T handleNoContent() throws SyncException;

  protected abstract T handleOk(HttpEntity entity) throws SyncException;

  protected void abortConnection() {
    // Once aborted, the entity is cleared, so a repeated call does nothing.
    if (managedEntity != null) {
      try {
        managedEntity.abortConnection();
      } catch (IOException ioe) {
        LOGD.w(ioe, "Failed to abort connection");
      }
      managedEntity = null;
    }
  }

  /**
   * Called when the response has a status code other than 200, 204 or 403.
   *
   * @param statusCode the status code from the response.
   * @throws SyncException You should always throw an exception here.
   **/
  protected T handleBadStatusCode(int statusCode, HttpResponse response) throws SyncException {
    String msg = String.format("Unexpected status code [%,d] for uri %s", statusCode,
        request.getURI().toString());
    LOGD.w(msg);
    return handleHttpException(new HttpSyncException(msg, statusCode));
  }

  /**
   * Called when executing the request throws a {@link DotsHttpAuthException}. Invalidates the
   * token and retries backend requests once.
   *
   * @param e the exception thrown
   **/
  protected T handleHttpAuthException(DotsHttpAuthException e, HttpClient client)
      throws SyncException {
    // The token is invalidated even when no retry follows.
    DotsDepend.getInstance(AuthHelper.class).invalidateToken();
    authRetry++;
    // Non-backend requests are never retried. The first failure makes authRetry 1, which is within
    // the limit and retries. The second makes it 2 and throws.
    if (backendRequest && authRetry <= MAX_AUTH_RETRY) {
      // The retry reuses the same request object.
      return execute(client);
    }
    throw new InvalidAuthSyncException(e);
  }

  /**
   * Called when the server could not be reached.
   *
   * @throws OfflineSyncException the exception to be thrown.
   */
  protected T handleOffline() throws OfflineSyncException {
    throw new OfflineSyncException();
  }

  /**
   * Called when an IOException occurred or the response or its entity was missing.
   *
   * @param e the caught exception.
   * @throws HttpSyncException the exception to be thrown.
   */
  protected T handleHttpException(HttpSyncException e) throws HttpSyncException {
    throw e;
  }

  /**
   * Called when a 403 is returned from the server.
   *
   * @throws ForbiddenSyncException the exception to be thrown.
   */
  protected T handleForbidden() throws ForbiddenSyncException {
    LOGD.w("status code 403 for uri %s", request.getURI().toString());
    throw new ForbiddenSyncException();
  }

  protected void handleUpgradeRequired() throws FatalSyncException {
    // Without setContextForErrorUI the user is not notified, but the exception is still thrown.
    if (context != null) {
      DotsActivity.notifyUserOfRequiredUpgrade(context);
    }
    throw new UpgradeRequiredSyncException();
  }

  protected T handleNoAuthToken() throws FatalSyncException {
    if (context != null) {
      DotsActivity.notifyUserOfAccountProblem(context);
    }
    throw new InvalidAuthSyncException();
  }

}
