/*
 * Runs an HttpRequest on one of two transports and reduces the outcome to a Response holding the
 * status, the fully read body and an error flag. perform picks OkHttp, through
 * OkHttpSandboxHelper, when the sandbox endpoint is in use or Stetho can be enabled. Otherwise it
 * uses the Liger client. On either path a thrown Throwable is reported to ErrorReporter and
 * becomes an error Response instead of propagating. Each non-error Response reads its whole body
 * into memory at construction, unzipping it first when the headers mark it as gzip.
 */
package com.facebook.akira.http;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.debug.AkiraStethoEnabler;
import com.facebook.akira.http.liger.LigerHttpClient;
import com.facebook.akira.http.liger.SyncHttpRequestAction;
import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.http.protocol.HttpResponse;
import com.facebook.akira.http.protocol.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.internal.Util;

public class TigonHelper {
  private static final String TAG = "TigonHelper";

  private static final int READ_BUFFER_SIZE = 16384;
  private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";

  static {
    // If the library is missing, loadLibrary throws UnsatisfiedLinkError and the class fails to
    // initialize, so none of its static methods can run.
    System.loadLibrary("aktigon");
  }

  public static native long createNativeTigonService();

  public static native void deleteNativeTigonService(long nativeTigonService);

  public static TigonHelper.Response perform(final HttpRequest.Builder requestBuilder) {
    // The User-Agent is added only on this path, before build(); a request passed straight to
    // perform(HttpRequest) gets one on the Liger path only, where the client adds its own if the
    // request has none.
    requestBuilder.addHeader("User-Agent", AkiraUserAgentHelper.GetUserAgentString());
    HttpRequest request = requestBuilder.build();
    return TigonHelper.perform(request);
  }

  public static TigonHelper.Response perform(final HttpRequest request) {
    TigonHelper.Response tigonResponse;

    // Route the perform() through OkHttp when using the FB sandbox or when Stetho can be
    // enabled for live debugging of requests.
    if(AkiraHttpEndpointOverrider.isUsingFBSandbox() || AkiraStethoEnabler.canEnableStetho()) {
      tigonResponse = TigonHelper.performViaOkHttp(request);
    } else {
      try {
        HttpResponse httpResponse = null;

        final LigerHttpClient ligerHttpClient = AkiraApplication.getLigerHttpClient();
        final SyncHttpRequestAction httpRequestAction = new SyncHttpRequestAction(request);
        // Blocks while proxy settings are refreshed and up to 10 redirects are followed.
        httpResponse = ligerHttpClient.perform(httpRequestAction);

        tigonResponse = new Response(httpResponse);

      } catch (final Throwable e) {
        // This could be an IOException from liger or a NullPointerException from the app
        logError(e);
        // An error Response has no HttpResponse, so callers must check hasError() before calling
        // getStatusCode().
        tigonResponse = new Response(true);
      }
    }

    return tigonResponse;
  }

  public static TigonHelper.Response performViaOkHttp(final HttpRequest httpRequest) {
    Response tigonResponse;
    try {
      final okhttp3.Response response = OkHttpSandboxHelper.perform(httpRequest);
      // Converting reads the whole body; a failure while reading sets hasError inside Response
      // instead of reaching this catch.
      tigonResponse = new Response(response, httpRequest);

    } catch(final Throwable e) {
      ErrorReporter.getInstance().handleException(e);
      tigonResponse = new Response(true);
    }

    return tigonResponse;
  }

  private static void logError(final Throwable e) {
    ErrorReporter.getInstance().handleException(e);
  }

  /**
   * The header name matches in any case, but only the exact values "gzip" or "GZIP" count. A
   * value such as "Gzip" or "gzip, br" is read as uncompressed.
   */
  private static boolean isStreamCompressed(final List<Header> headersList) {
    for (Header header : headersList) {
      if (CONTENT_ENCODING_HEADER.equalsIgnoreCase(header.name) &&
          ("gzip".equals(header.value) || "GZIP".equals(header.value))) {
        return true;
      }
    }
    return false;
  }

  public static class Response {
    private HttpResponse httpResponse;
    /**
     * Set by fetchBody; stays null when there is no body or reading fails, which getBodyLength
     * reports as 0.
     */
    private byte[] bodyBytes;
    private boolean hasError;

    public Response(final HttpResponse httpResponse) {
      this.httpResponse = httpResponse;
      fetchBody();
    }

    public Response(final okhttp3.Response response, final HttpRequest request) {
      // Collect the headers
      final List<Header> headers = new ArrayList<Header>();
      // toMultimap groups repeated headers under one name, and they are flattened back into one
      // Header per value, so a reply with two Set-Cookie lines yields two entries.
      for (final Map.Entry<String, List<String>> header : response.headers().toMultimap().entrySet()) {
        List<String> values = header.getValue();
        for (String dup : values) {
          headers.add(new Header(header.getKey(), dup));
        }
      }

      // The reason phrase is not carried over and is left empty. response.body() is assumed
      // non-null here.
      final HttpResponse httpResponse = new HttpResponse(request, response.code(), "", headers);
      httpResponse.setBody(new ResponseBody(response.body().byteStream()));
      this.httpResponse = httpResponse;
      fetchBody();
    }

    public Response(boolean hasError) {
      this.hasError = hasError;
    }

    public boolean hasError() {
      return hasError;
    }

    public int getStatusCode() {
      return httpResponse.getStatusCode();
    }

    public byte[] getBody() {
      return bodyBytes;
    }

    public int getBodyLength() {
      return bodyBytes == null ? 0 : bodyBytes.length;
    }

    private void fetchBody() {
      ResponseBody body = httpResponse.getBody();

      if (body != null) {
        try {
          InputStream bodyStream = body.getByteStream();
          // The choice is made from the response headers, and the gzip wrapper makes bodyBytes
          // hold the decoded bytes.
          if (isStreamCompressed(httpResponse.getAllHeaders())) {
            bodyStream = new GZIPInputStream(bodyStream);
          }
          byte[] chunk = new byte[READ_BUFFER_SIZE];
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();

          int count;
          // Reads to end of stream, so with 16384-byte chunks a 40000-byte body takes at least
          // three reads.
          while ((count = bodyStream.read(chunk, 0, chunk.length)) != -1) {
            buffer.write(chunk, 0, count);
          }

          buffer.flush();
          bodyBytes = buffer.toByteArray();

          Util.closeQuietly(buffer);

        } catch (final Throwable e) {
          // A failure such as a corrupt gzip stream marks the Response as failed. Bytes read so
          // far are dropped, since bodyBytes is only set after the loop.
          logError(e);
          hasError = true;

        } finally {
          // The body is closed on every path, success or failure.
          Util.closeQuietly(body);
        }
      }
    }
  }

}
