/*
 * Holds one HTTP client of either supported kind and builds an HttpDataSource backed by it,
 * copying the stored request headers onto each source it builds. Swapping the client affects only
 * sources built afterwards, and header changes are passed on only to sources built afterwards.
 */
package com.lorletix.vrmediaplayer;

import com.facebook.akira.http.liger.LigerHttpClient;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class DataSourceProvider {
  /**
   * Typed as Object so that either client fits; createDataSource picks the source class from its
   * runtime type.
   */
  private Object httpClient;

  private HashMap<String,String> requestProperties;

  public DataSourceProvider(LigerHttpClient ligerHttpClient) {
    this.httpClient = ligerHttpClient;
  }

  public DataSourceProvider(OkHttpClient okHttpClient) {
    this.httpClient = okHttpClient;
  }

  public void resetHttpClient(LigerHttpClient ligerHttpClient) {
    this.httpClient = ligerHttpClient;
  }

  public void resetHttpClient(OkHttpClient okHttpClient) {
    this.httpClient = okHttpClient;
  }

  public void setRequestProperty(String name, String value) {
    // Created on first use; null means no headers, which clearRequestProperties restores.
    if (requestProperties == null) {
      requestProperties = new HashMap<String,String>();
    }
    requestProperties.put(name, value);
  }

  public void clearRequestProperties() {
    requestProperties = null;
  }

  public HttpDataSource createDataSource(
      String userAgent,
      Predicate<String> contentTypePredicate,
      TransferListener listener) {
    HttpDataSource dataSource = null;

    // If the client is of neither type, such as null, no source is built and null is returned.
    if (this.httpClient instanceof OkHttpClient) {
      dataSource = new OkHttpDataSource(
          userAgent,
          contentTypePredicate,
          listener,
          (OkHttpClient) httpClient);
    } else if (this.httpClient instanceof LigerHttpClient) {
      dataSource = new LigerDataSource(
          userAgent,
          contentTypePredicate,
          listener,
          (LigerHttpClient) httpClient);
    }

    if (dataSource != null && requestProperties != null) {
      for (Map.Entry<String,String> requestProperty : requestProperties.entrySet()) {
        dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
      }
    }

    return dataSource;

  }

  public HttpDataSource createDataSource(
      String userAgent,
      Predicate<String> contentTypePredicate) {
    // Builds a source with no transfer listener.
    return createDataSource(userAgent, contentTypePredicate, null);
  }

}
