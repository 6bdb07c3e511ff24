/*
 * Byte-level helpers. readAll drains a stream into a byte array; convertInputStreamToString
 * decodes that array as UTF-8, and executePost uses it to return a POST's response body. The
 * finally block disconnects the connection whether the post returns or throws.
 */
package com.lorletix.vrmediaplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Stream and HTTP helpers of the player and its DRM callback.
 */
public class VideoUtil {

  public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  public static String convertInputStreamToString(InputStream inputStream) throws IOException {
    return new String(readAll(inputStream), StandardCharsets.UTF_8);
  }

  /**
   * Posts the body (none when null) with the request properties and returns the response body. A
   * status other than 2xx throws IOException.
   */
  public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod("POST");
      // Output is enabled only when there is a body, so a null body sends a POST without one and
      // getOutputStream is never called.
      connection.setDoOutput(data != null);
      if (requestProperties != null) {
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
          connection.setRequestProperty(property.getKey(), property.getValue());
        }
      }
      if (data != null) {
        try (OutputStream out = connection.getOutputStream()) {
          out.write(data);
        }
      }
      // Any code outside 200 to 299, such as 404 or 500, throws before the response body is read.
      int responseCode = connection.getResponseCode();
      if (responseCode < 200 || responseCode > 299) {
        throw new IOException("Response code: " + responseCode + " for " + url);
      }
      try (InputStream in = connection.getInputStream()) {
        return readAll(in);
      }
    } finally {
      connection.disconnect();
    }
  }

  private static byte[] readAll(InputStream inputStream) throws IOException {
    // Reads in chunks of at most 4096 bytes until read returns -1. For example, a 10000-byte
    // stream can come in reads of 4096, 4096 and 1808 bytes. The stream is not closed here;
    // executePost closes its own stream with try-with-resources.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = inputStream.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
}
