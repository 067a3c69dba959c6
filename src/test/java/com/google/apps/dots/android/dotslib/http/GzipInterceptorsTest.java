/*
 * Runs the request and response interceptors on bare Apache HTTP objects, with no client or
 * connection. The request side adds "Accept-Encoding: gzip" only where no encoding is named. The
 * response side replaces a gzip-encoded entity with one that yields the unpacked bytes, and leaves
 * other entities as they are.
 */
package com.google.apps.dots.android.dotslib.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.io.ByteStreams;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class GzipInterceptorsTest {

  @Test
  public void requestsAskForGzipUnlessTheyNameAnEncoding() throws Exception {
    BasicHttpRequest plain = new BasicHttpRequest("GET", "/sync");
    new GzipInterceptors.Request().process(plain, new BasicHttpContext());
    assertEquals("gzip", plain.getFirstHeader("Accept-Encoding").getValue());

    BasicHttpRequest named = new BasicHttpRequest("GET", "/sync");
    named.addHeader("Accept-Encoding", "identity");
    new GzipInterceptors.Request().process(named, new BasicHttpContext());
    // A request that already names an encoding keeps its single header, and no second
    // Accept-Encoding is added.
    assertEquals(1, named.getHeaders("Accept-Encoding").length);
    assertEquals("identity", named.getFirstHeader("Accept-Encoding").getValue());
  }

  @Test
  public void gzipResponsesAreUnpackedAndOthersLeftAlone() throws Exception {
    byte[] body = "the post's bytes".getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
      zip.write(body);
    }
    // The Content-Encoding lists another token first and spells gzip in capitals, so the match
    // must look through comma-separated tokens and ignore case.
    HttpResponse gzip = response(zipped.toByteArray(), "x-custom, GZIP");
    new GzipInterceptors.Response().process(gzip, new BasicHttpContext());
    assertArrayEquals(body, ByteStreams.toByteArray(gzip.getEntity().getContent()));
    // The unpacked size is unknown until the body is read, so the replacement entity reports -1
    // instead of the compressed length.
    assertEquals(-1, gzip.getEntity().getContentLength());

    HttpResponse plain = response(body, null);
    HttpEntity entity = plain.getEntity();
    new GzipInterceptors.Response().process(plain, new BasicHttpContext());
    // With no Content-Encoding, the very same entity object stays on the response.
    assertSame(entity, plain.getEntity());
  }

  private static HttpResponse response(byte[] bytes, String contentEncoding) throws IOException {
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    ByteArrayEntity entity = new ByteArrayEntity(bytes);
    // A null contentEncoding leaves the entity without a Content-Encoding header.
    entity.setContentEncoding(contentEncoding);
    response.setEntity(entity);
    return response;
  }
}
