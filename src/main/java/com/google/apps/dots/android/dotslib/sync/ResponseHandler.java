package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.http.DotsHttpAuthException;
import com.google.apps.dots.android.dotslib.http.NoAuthTokenException;
import com.google.apps.dots.android.dotslib.http.UpgradeRequiredException;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Base class for handling HTTP responses.
 *
 * @param <T> the return type of the callback
 */
public abstract class ResponseHandler<T> {
  private static final Logd LOGD = Logd.get(ResponseHandler.class);
  /**
   * For a 200 response, the value of this header replaces the entity's reported content length.
   */
  private static final String PROTO_LENGTH_HEADER = "X-Dots-Proto-Length";
  // Number of retries allowed after invalidating the auth token.
  private static final int MAX_AUTH_RETRY = 1;
  /**
   * A backend 200, 204 or 302 response without this header is treated as offline.
   */
  private static final String HEADER = "X-Producer";
  
  private HttpUriRequest request;
  private boolean backendRequest = true;
  /**
   * Counts auth retries across recursive execute calls. It is private and never reset, so the
   * limit covers the whole life of this handler.
   */
  private int authRetry = 0;
  /**
   * Kept only so that abortConnection can abort it.
   */
  private BasicManagedEntity managedEntity;

  /**
   * Determines whether the entity stream should be closed (and therefore consumed) after the
   * entity is processed in {@link #handleOk(HttpEntity)}.
   */
  protected boolean autoCloseEntityStream = true;

  /**
   * Sets the request with which the response is associated.
   */
  protected void setRequest(HttpUriRequest request) {
    this.request = request;
  }

  protected void setBackendRequest(boolean isRequest) {
    backendRequest = isRequest;
  }

  /**
   * Returns the callback's result.
   * 
   * @param httpClient SyncHttpClient
   */
  public T execute(HttpClient httpClient)
      throws SyncException {
    // setRequest must be called before execute.
    Preconditions.checkNotNull(request);
    HttpResponse httpResponse = null;
    boolean offlineException = false;
    long startTime = System.currentTimeMillis();
    try {
      LOGD.d("SyncHttpClient: [%s]", request.getRequestLine().toString());
      httpResponse = httpClient.execute(request);
    } catch (UnknownHostException | NoRouteToHostException | ConnectException e) {
      // We are offline.
      offlineException = true;
    } catch (SocketException e) {
      // Every other socket error is also treated as offline.
      offlineException = true;
    } catch (UpgradeRequiredException e) {
      handleUpgradeRequired();
      // Only reached if an override of handleUpgradeRequired returns without throwing.
      offlineException = true;
    } catch (NoAuthTokenException e) {
      return handleNoAuthToken();
    } catch (DotsHttpAuthException e) {
      // We had a problem with our authentication token. Invalidate it and retry.
      return handleHttpAuthException(e, httpClient);
    } catch (IOException e) {
      // The default handleHttpException rethrows; overrides may return a result instead.
      return handleHttpException(new HttpSyncException(e, null));
    }

    if (offlineException) {
      return handleOffline();
    } else if (httpResponse == null) {
      // This should never happen.
      return handleHttpException(new HttpSyncException("Response was null", null));
    }

    httpResponse.getStatusLine();
    int statusCode = httpResponse.getStatusLine().getStatusCode();

    long endTime = System.currentTimeMillis();
    LOGD.d("SyncHttpClient: [%s], [%,d] msecs (ServerPerf)", request.getURI(),
        (endTime - startTime));

    final HttpEntity entity = httpResponse.getEntity();
    if (entity instanceof BasicManagedEntity) {
      managedEntity = (BasicManagedEntity) httpResponse.getEntity();
    }
    // A 204 may have no entity. Any other status without an entity is an error.
    if (entity == null && HttpStatus.SC_NO_CONTENT != statusCode) {
      return handleHttpException(new HttpSyncException("Entity was null", statusCode));
    }
    boolean closeEntityStream = true;
    T result;
    try {
      // This check runs before the status dispatch, so a backend 200 without the header never
      // reaches handleOk.
      if ((HttpStatus.SC_OK == statusCode ||
          HttpStatus.SC_NO_CONTENT == statusCode ||
          HttpStatus.SC_MOVED_TEMPORARILY == statusCode) &&
          backendRequest &&
          httpResponse.getFirstHeader(HEADER) == null) {
        return handleOffline();
      } else if (HttpStatus.SC_OK == statusCode) {

        HttpEntity modifiedEntity = entity;
        Header lastHeader = httpResponse.getLastHeader(PROTO_LENGTH_HEADER);
        if (lastHeader != null) {
          // Report the length given by the proto length header as the content length.
          final int expectedLength = Integer.valueOf(lastHeader.getValue());
          // Only getContentLength is overridden; the content still comes from the wrapped entity.
          modifiedEntity = new HttpEntityWrapper(entity) {
            @Override
            public long getContentLength() {
              return expectedLength;
            }
          };
        }

        result = handleOk(modifiedEntity);
        // A subclass that clears autoCloseEntityStream keeps the stream open after handleOk
        // returns.
        closeEntityStream = autoCloseEntityStream;
      } else if (HttpStatus.SC_NO_CONTENT == statusCode) {
        result = handleNoContent();
      } else if (HttpStatus.SC_FORBIDDEN == statusCode) {
        result = handleForbidden();
      } else {
        result = handleBadStatusCode(statusCode, httpResponse);
      }
    } catch (SyncException e) {
      // The entity is consumed before rethrowing, so the connection is not left with unread
      // content.
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (IOException ioe) {
          LOGD.w(ioe, "Error executing consumeContent()");
        }
      }
      throw e;
    }
    // Non-200 results always consume the entity; a 200 result does so only when
    // autoCloseEntityStream is set.
    if (closeEntityStream && entity != null) {
      try {
        entity.consumeContent();
      } catch (IOException e) {
        LOGD.w(e, "Error executing consumeContent()");
      }
    }
    return result;
  }

  /**
   * Aborts the HTTP connection.
   * <p>
   * This will result in subsequent read calls on the response stream to start throwing IOExceptions
   */
  protected void abortConnection() {
    // Calling this again does nothing once managedEntity has been cleared.
    if (managedEntity != null) {
      try {
        managedEntity.abortConnection();
      } catch (IOException e) {
        LOGD.w(e, "Failed to abort connection");
      }
      managedEntity = null;
    }
  }

  /**
   * Defines how to handle a success response.
   *
   * @param entity the HTTP entity
   * @return the callback result
   */
  protected abstract T handleOk(HttpEntity entity) throws SyncException;

  /**
   * Defines how to handle HTTP 204.
   *
   * @return the callback result
   */
  protected abstract T handleNoContent() throws SyncException;

  /**
   * Defines how to handle a bad status code response.
   *
   * @param statusCode HTTP status code
   * @param response HTTP response
   * @return the callback result
   */
  protected T handleBadStatusCode(int statusCode, HttpResponse response) throws SyncException {
    // Locale.US keeps the number grouping in the message the same whatever the device locale.
    String message = String.format(Locale.US, "Unexpected status code [%,d] for uri %s", statusCode,
        request.getURI().toString());
    LOGD.w(message);
    return handleHttpException(new HttpSyncException(message, statusCode));
  }

  /**
   * Defines how to handle an invalid HTTP authentication exception.
   *
   * @param e the exception
   */
  protected T handleHttpAuthException(DotsHttpAuthException e, HttpClient httpClient)
      throws SyncException {
    // The token is invalidated even when no retry follows.
    DotsDepend.authHelper().invalidateToken();

    // With MAX_AUTH_RETRY of 1, the first auth failure raises authRetry to 1 and retries. A second
    // failure raises it to 2 and throws. Non-backend requests never retry.
    if (++authRetry > MAX_AUTH_RETRY || !backendRequest) {
      throw new InvalidAuthSyncException(e);
    } else {
      // Sends the same request again through the full execute path.
      return execute(httpClient);
    }
  }

  /**
   * Defines how to handle an offline exception. This default method indicates that we
   * are definitely offline. If the network state is unclear, then
   * {@link #handleHttpException(HttpSyncException)} should be called instead.
   */
  protected T handleOffline() throws OfflineSyncException {
    throw new OfflineSyncException();
  }

  /**
   * Defines how to handle a general HTTP exception. Callbacks that do not want to treat HTTP errors
   * as immediate failures can override this default method which simply rethrows {@code e}.
   */
  protected T handleHttpException(HttpSyncException e) throws HttpSyncException {
    throw e;
  }

  /**
   * Defines what to do when the server returns 403.
   */
  protected T handleForbidden() throws ForbiddenSyncException {
    LOGD.w("status code 403 for uri %s", request.getURI().toString());
    throw new ForbiddenSyncException();
  }

  /**
   * Notifies the user when he/she is running an out-of-date app version.
   */
  protected void handleUpgradeRequired() throws FatalSyncException {
    DotsActivity.notifyUserOfRequiredUpgrade();
    throw new UpgradeRequiredSyncException();
  }

  /**
   * Notifies the user of a problem with the selected account.
   */
  protected T handleNoAuthToken() throws FatalSyncException {
    DotsActivity.notifyUserOfAccountProblem();
    throw new InvalidAuthSyncException();
  }
}
