/*
 * Runs one HTTP request and returns the full response body as bytes, or null on any failure.
 * perform uses OkHttpSandboxHelper when the sandbox override or debug inspector is active;
 * otherwise it uses the app's Liger client with a request from configureRequest. Either way the
 * response becomes a ResponseHolder. Its stream is gunzipped when Content-Encoding says gzip and
 * is then drained into a byte array. Exceptions are reported and swallowed, and the stream and
 * response body are closed in finally.
 */
package com.facebook.akira.http;

import android.util.Log;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.debug.AkiraStethoEnabler;
import com.facebook.akira.http.liger.LigerHttpClient;
import com.facebook.akira.http.liger.SyncHttpRequestAction;
import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpMethod;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.http.protocol.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.internal.Util;

public class LigerHelper {
    private static final String TAG = "LigerHelper";

    /**
     * Client-neutral view of a response, so decoding and reading do not depend on which transport
     * produced it. responseStream is null when there was no body.
     */
    static class ResponseHolder {
        public final String urlFullPath;
        public final int responseCode;
        public final Map<String, List<String>> headersMultiMap;
        public final InputStream responseStream;

        public ResponseHolder(String urlFullPath, int code,
                Map<String, List<String>> map, InputStream stream) {
            this.urlFullPath = urlFullPath;
            responseCode = code;
            headersMultiMap = map;
            responseStream = stream;
        }
    }

    private static final String contentEncodingHeader = "Content-Encoding";

    /**
     * Each header becomes a one-element list. If a name repeats, put replaces the earlier list, so
     * only the last value survives.
     */
    static private Map<String, List<String>> getHeadersAsMultimap(List<Header> headers) {
        Map<String, List<String>> headersMultimap = new HashMap<String, List<String>>();
        for (Header header : headers) {
            List<String> headerValues = new ArrayList<String>();
            headerValues.add(header.value);
            headersMultimap.put(header.name, headerValues);
        }
        return headersMultimap;
    }

    /**
     * Returns only after the whole body has been read. On the Liger path getParameters is appended
     * to the URL even when shouldPost is true, and no request body is set.
     */
    public static byte[] perform(boolean shouldPost, String urlString, String getParameters,
            String contentType, String acceptHeader, boolean allowGZip) {
        HttpResponse res = null;
        ResponseHolder rh = null;
        try {
            if (AkiraHttpEndpointOverrider.isUsingFBSandbox()
                    || AkiraStethoEnabler.canEnableStetho()) {
                rh = OkHttpSandboxHelper.perform(shouldPost, urlString, getParameters, contentType,
                        acceptHeader, allowGZip);
            } else {
                if (getParameters != null) {
                    urlString = urlString + "?" + getParameters;
                }

                HttpRequest request = configureRequest(shouldPost,
                        urlString, contentType, acceptHeader, allowGZip);

                LigerHttpClient ligerClient = AkiraApplication.getLigerHttpClient();
                try {
                    res = ligerClient.perform(new SyncHttpRequestAction(request));
                } catch (IOException ie) {
                    // The message uses stripQuery so the token in the query string stays out of
                    // the report. The IOException is kept as the cause.
                    throw new Exception("Unable to connect to " + stripQuery(urlString), ie);
                }

                rh = new ResponseHolder(urlString, res.getStatusCode(),
                        getHeadersAsMultimap(res.getAllHeaders()),
                        (res.getBody() != null) ? res.getBody().getByteStream() : null);
            }

            if (rh == null) {
                // OkHttpSandboxHelper has reported the failure.
                return null;
            }
            // A response with no body is logged with its status code, never its query, and treated
            // like a failure.
            if (rh.responseStream == null) {
                Log.d(TAG, "Response is null: url: " + stripQuery(rh.urlFullPath)
                        + " responseCode: " + rh.responseCode);
                return null;
            }
            InputStream responseStream = rh.responseStream;

            // Handle gzip compression if any
            if (isStreamCompressed(rh.headersMultiMap)) {
                responseStream = new GZIPInputStream(responseStream);
            }

            // Convert inputStream to byte array
            ByteArrayOutputStream responseData = new ByteArrayOutputStream();
            // The stream is read in 16 KiB chunks until read returns -1, so bodies of any length
            // accumulate in memory.
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int numRead = 0;
            while ((numRead = responseStream.read(buffer, 0, buffer.length)) != -1) {
                responseData.write(buffer, 0, numRead);
            }
            responseData.flush();
            byte[] result = responseData.toByteArray();
            Util.closeQuietly(responseData);
            return result;
        } catch (Exception e) {
            // Reported exceptions fall through to the final return null after the cleanup below.
            ErrorReporter.getInstance().handleException(e);
        }  finally {
            // Closing the stream here covers the early null-return paths too. closeConnection then
            // releases the Liger body when there is one.
            if (rh != null) {
                Util.closeQuietly(rh.responseStream);
            }

            closeConnection(res);
        }

        return null;
    }

    // Drops the query string so access tokens don't end up in logs or error reports
    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    /**
     * Accept-Encoding: identity is sent only when allowGZip is false. Otherwise the header is left
     * to the client, and perform still decodes gzip whenever the response declares it.
     */
    private static HttpRequest configureRequest(boolean shouldPost, String urlString,
            String contentType, String acceptHeader, boolean allowGZip) {

        HttpRequest.Builder requestBuilder = new HttpRequest.Builder()
                                    .setUrl(urlString)
                                    .setMethod((shouldPost)
                                            ? HttpMethod.POST : HttpMethod.GET);

        requestBuilder.addHeader("User-Agent", AkiraUserAgentHelper.GetUserAgentString());

        if (!allowGZip) {
            requestBuilder.addHeader("Accept-Encoding", "identity");
        }

        if (contentType != null) {
            requestBuilder.addHeader("Content-Type", contentType);
        }
        if (acceptHeader != null) {
            requestBuilder.addHeader("Accept", acceptHeader);
        }
        return requestBuilder.build();
    }

    private static boolean isStreamCompressed(Map<String, List<String>> headers) {
        // Matching uses the exact key Content-Encoding and the exact values "gzip" or "GZIP".
        // Other casings such as "content-encoding" or "Gzip" are read as uncompressed.
        if (headers.containsKey(contentEncodingHeader)) {
            for (String s : headers.get(contentEncodingHeader)) {
                if ("gzip".equals(s) || "GZIP".equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeConnection(HttpResponse response) {
        // A null response or null body means there is nothing to release.
        if (response != null && response.getBody() != null) {
            Util.closeQuietly(response.getBody());
        }
    }

    /**
     * 16 × 1024 = 16384 bytes per read call in perform.
     */
    private static final int READ_BUFFER_SIZE = 1024 * 16;
}
