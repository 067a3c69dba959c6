/*
 * Works as a pair on an HttpClient. Request asks for gzip on outgoing requests, and Response wraps
 * any entity marked gzip in GzipDecompressingEntity, which unpacks the data as it is read.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Asks servers for gzip-compressed responses and unpacks the ones that arrive compressed.
 */
public class GzipInterceptors {
  private static final String ACCEPT_ENCODING = "Accept-Encoding";
  private static final String GZIP = "gzip";

  /** Adds "Accept-Encoding: gzip" to requests that name no encoding. */
  public static class Request implements HttpRequestInterceptor {
    @Override
    public void process(HttpRequest request, HttpContext context)
        throws HttpException, IOException {
      // An Accept-Encoding header the caller already set, such as one asking for identity, is left
      // as it is.
      if (!request.containsHeader(ACCEPT_ENCODING)) {
        request.addHeader(ACCEPT_ENCODING, GZIP);
      }
    }
  }

  /** Replaces a gzip-encoded response entity with one that reads the unpacked content. */
  public static class Response implements HttpResponseInterceptor {
    @Override
    public void process(HttpResponse response, HttpContext context)
        throws HttpException, IOException {
      HttpEntity entity = response.getEntity();
      // A response with no body has no entity and passes through untouched.
      if (entity == null) {
        return;
      }
      Header contentEncoding = entity.getContentEncoding();
      if (contentEncoding != null) {
        // Content-Encoding may list several codings; one gzip element among them is enough, and
        // only one wrapper is added.
        for (HeaderElement codec : contentEncoding.getElements()) {
          if (codec.getName().equalsIgnoreCase(GZIP)) {
            response.setEntity(new GzipDecompressingEntity(entity));
            return;
          }
        }
      }
    }
  }

  private static class GzipDecompressingEntity extends HttpEntityWrapper {
    GzipDecompressingEntity(HttpEntity entity) {
      super(entity);
    }

    @Override
    public InputStream getContent() throws IOException {
      // Each call wraps a fresh stream from the wrapped entity, so bytes are unpacked only as the
      // caller reads them.
      return new GZIPInputStream(wrappedEntity.getContent());
    }

    /** The unpacked length is not known in advance. */
    @Override
    public long getContentLength() {
      // -1 is HttpEntity's value for an unknown length; the wrapped entity's own length counts
      // compressed bytes.
      return -1;
    }
  }
}
