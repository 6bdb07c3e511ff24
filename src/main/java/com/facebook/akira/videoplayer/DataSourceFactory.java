package com.facebook.akira.videoplayer;

import com.facebook.akira.AkiraApplication;
import com.facebook.akira.debug.AkiraStethoEnabler;
import com.facebook.akira.http.AkiraHttpEndpointOverrider;
import com.facebook.akira.http.AkiraUserAgentHelper;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Creates the HTTP data source for playback and chooses the client on each call. The OkHttp debug
 * client is used when the sandbox endpoint or Stetho is enabled, and a LigerDataSource over the
 * app's Liger client is used otherwise. Both get the current user agent and the optional bandwidth
 * meter.
 */
public class DataSourceFactory implements DataSource.Factory {

  /**
   * Stays null when the no-argument constructor is used, and is passed on as it is.
   */
  private DefaultBandwidthMeter bandwidthMeter;

  public DataSourceFactory() {
  }

  public DataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
    this.bandwidthMeter = bandwidthMeter;
  }

  @Override
  public DataSource createDataSource() {
    String userAgent = AkiraUserAgentHelper.GetUserAgentString();

    // The check runs on every call, so a changed setting applies to data sources created
    // afterward.
    if (AkiraHttpEndpointOverrider.isUsingFBSandbox() || AkiraStethoEnabler.canEnableStetho()) {
      return new OkHttpDataSource(
          AkiraApplication.getOkHttpClientForDebug(),
          userAgent,
          null,
          bandwidthMeter);
    } else {
      return new LigerDataSource(
          userAgent,
          null,
          bandwidthMeter,
          AkiraApplication.getLigerHttpClient());
    }
  }
}
