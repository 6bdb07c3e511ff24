/*
 * Builds the Unity-facing player with an HTTP client chosen by whether Stetho can be enabled, logs
 * a creation lifecycle event, and attaches adaptive-viewport and player analytics, both named
 * under the fbakira logger.
 */
package com.facebook.akira.vrmediaplayer;

import android.content.Context;

import com.facebook.akira.AkiraApplication;
import com.facebook.akira.debug.AkiraStethoEnabler;
import com.facebook.akira.logging.AkiraAnalytics;
import com.lorletix.vrmediaplayer.DataSourceProvider;
import com.lorletix.vrmediaplayer.UnityVrMediaPlayer;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

public class AkiraUnityVrMediaPlayer extends UnityVrMediaPlayer {

  private static final String LOGGER_NAME = "fbakira";

  public AkiraUnityVrMediaPlayer(Context unityContext) {
    super(
      unityContext,
      AkiraStethoEnabler.canEnableStetho()
        // Debug only
        ? new DataSourceProvider(AkiraApplication.getOkHttpClientForDebug())
        : new DataSourceProvider(AkiraApplication.getLegacyLigerHttpClient())
    );

    AkiraAnalytics.logLifecycleEvent("unityVrMediaPlayer_creation");

    setAdaptiveViewportAnalytics(
      new AkiraFacebookAdaptiveViewportAnalytics(
        this,
        LOGGER_NAME,
        LOGGER_NAME + "_adaptive_viewport_analytics"
      )
    );
    // Overrides the default event name, so player events are logged as
    // fbakira_vr_media_player_analytics.
    setPlayerAnalytics(
      new AkiraFacebookPlayerAnalytics(
        LOGGER_NAME,
        LOGGER_NAME + "_vr_media_player_analytics"
      )
    );
  }

  /**
   * Viewport analytics are reported for every movie and every streaming type.
   */
  @Override
  public boolean shouldReportViewportAnalytics(VrMediaPlayer.MovieDef movieDef, String streamingType) {
    return true;
  }

}
