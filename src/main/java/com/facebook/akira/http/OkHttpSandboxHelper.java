/*
 * Sends HTTP requests through the debug OkHttp client after rewriting the URL with
 * AkiraHttpEndpointOverrider. The first perform builds a GET or POST from loose strings, wraps the
 * result in a LigerHelper.ResponseHolder, and on any exception reports it to ErrorReporter and
 * returns null. The second perform takes an HttpRequest, copies its headers, streams its body and
 * hands back the raw OkHttp Response, letting failures propagate. Both block on execute() until
 * the server replies.
 */
package com.facebook.akira.http;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpMethod;
import com.facebook.akira.http.protocol.HttpRequest;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class OkHttpSandboxHelper {

  private final static String TAG = "OkHttpSandboxHelper";
  /**
   * Chunk size for copying a request body into the OkHttp sink, 16 KiB per read.
   */
  private static final int READ_BUFFER_SIZE = 16384;

  public static LigerHelper.ResponseHolder perform(
      final boolean isPostRequest,
      final String url,
      final String body,
      final String contentType,
      final String acceptType,
      final boolean allowCompression) {
    String overrideURL = AkiraHttpEndpointOverrider
        .getOverrideEndpoint(url);
    if (body != null) {
      overrideURL = overrideURL + "?" + body;
    }

    LigerHelper.ResponseHolder responseHolder = null;

    try {
      final Request.Builder requestBuilder = new Request.Builder()
          .url(overrideURL)
          .addHeader("User-Agent", AkiraUserAgentHelper.GetUserAgentString());
      // Without compression, Accept-Encoding is set to identity to ask for an uncompressed reply;
      // otherwise no Accept-Encoding is set here and the client's default applies.
      if (!allowCompression) {
        requestBuilder.addHeader("Accept-Encoding", "identity");
      }
      if (acceptType != null) {
        requestBuilder.addHeader("Accept", acceptType);
      }

      if (!isPostRequest) {
        requestBuilder.method("GET", null);
      } else {
        // This POST body writes no bytes of its own, because the payload travels in the query
        // string, and only the content type is declared.
        requestBuilder.method("POST", new RequestBody() {
          @Override
          public MediaType contentType() {
            return MediaType.parse(contentType);
          }

          @Override
          public void writeTo(final BufferedSink sink) throws IOException {
            sink.outputStream().close();
          }
        });
      }

      Request request = requestBuilder.build();

      OkHttpClient httpClient = AkiraApplication.getOkHttpClientForDebug();
      final Response response = httpClient.newCall(request).execute();
      // Only the status and a multimap of the headers are copied; the body stream is passed on
      // unread and unclosed, so whoever uses the holder must close it.
      responseHolder = new LigerHelper.ResponseHolder(overrideURL,
          response.code(),
          response.headers().toMultimap(),
          response.body() != null ? response.body().byteStream() : null);

    } catch (final Exception e) {
      // Any exception, including a malformed URL rejected by url(), is reported and swallowed, so
      // callers get null and must check for it.
      ErrorReporter.getInstance().handleException(e);
    }

    return responseHolder;
  }

  /**
   * Headers are copied as given. GET and DELETE go out without a body; POST needs a non-null body,
   * since contentType() and writeTo() both read it. Failures reach the caller as IOException.
   */
  public static Response perform(final HttpRequest request) throws IOException {
    final String overrideURL = AkiraHttpEndpointOverrider
        .getOverrideEndpoint(request.uri.toString());

    final Request.Builder requestBuilder = new Request.Builder().url(overrideURL);
    for (Header header : request.getHeaders()) {
      requestBuilder.addHeader(header.name, header.value);
    }

    // Any method other than GET or DELETE falls into the POST branch.
    if (request.method == HttpMethod.GET) {
      requestBuilder.method("GET", null);
    } else if (request.method == HttpMethod.DELETE) {
      requestBuilder.method("DELETE", null);
    } else {
      requestBuilder.method("POST", new RequestBody() {
        @Override
        public MediaType contentType() {
          return MediaType.parse(request.body.getContentType().value);
        }

        @Override
        public void writeTo(final BufferedSink sink) throws IOException {
          InputStream in = request.body.openInputStream();
          try {
            byte[] buffer = new byte[READ_BUFFER_SIZE];

            int count;
            // Copies until read returns -1, so an empty body writes nothing.
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
              sink.write(buffer, 0, count);
            }
          } finally {
            // The input stream is closed even if a read or write fails, before the sink's stream
            // is closed.
            in.close();
            sink.outputStream().close();
          }
        }
      });
    }

    final Request okRequest = requestBuilder.build();
    final OkHttpClient okHttpClient = AkiraApplication.getOkHttpClientForDebug();
    // The caller owns the returned Response and its body.
    return okHttpClient.newCall(okRequest).execute();
  }
}
