/*
 * Plays a VR movie through one of two engines, chosen per movie by MovieDef.useMediaPlayer:
 * ExoPlayer, fed by renderers that a RendererBuilder builds asynchronously, or the platform
 * MediaPlayer. startMovie releases the previous movie, records its settings and starts either the
 * MediaPlayer or a builder. The builder is given the callbackId that is current after that
 * release, so onRenderers and onRenderersError ignore builds that a later release has made stale.
 * Engine, renderer, chunk and DRM events come back to this object as listener callbacks. They are
 * passed on to the PlayerController, to PlayerAnalytics and, for 360 DASH movies, to
 * AdaptiveViewportAnalytics. Offline DRM key fetches wait in a static deque and each runs as an
 * ordinary movie start, which finishes on key response, DRM error or release.
 */
package com.lorletix.vrmediaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;
import android.webkit.URLUtil;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleSurface;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.Util;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveChunkSampleSource;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveDashChunkSource;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;
import com.lorletix.vrmediaplayer.adaptive.HeadOrientationAccuracyMeter;
import com.lorletix.vrmediaplayer.adaptive.LoadTimeAccuracyMeter;
import com.lorletix.vrmediaplayer.adaptive.ViewPredictionTrackRenderer;
import com.lorletix.vrmediaplayer.audio.AudioSpatializerController;
import com.lorletix.vrmediaplayer.drm.OfflineDrmSessionManager;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;
import com.lorletix.vrmediaplayer.mpd.VrProjectionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * A client-side VR media player backed by ExoPlayer or MediaPlayer.
 */
public class VrMediaPlayer implements
    AdaptiveChunkSampleSource.EventListener,
    AudioManager.OnAudioFocusChangeListener,
    BandwidthMeter.EventListener,
    ChunkSampleSource.EventListener,
    ExoPlayer.Listener,
    MediaCodecAudioTrackRenderer.EventListener,
    MediaCodecVideoTrackRenderer.EventListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener,
    StreamingDrmSessionManager.EventListener,
    TextRenderer {

  /**
   * Names looked up through isExperimentOn. The names listed in ALWAYS_ON_EXPERIMENTS count as on
   * whatever addExperiment was given for them.
   */
  public static final String EXP_CAN_READ_WRITING_GROUP = "can_read_writing_group";
  public static final String EXP_EXOPLAYER_FAST_UPDATE = "exoplayer_fast_update";
  public static final String EXP_LOAD_PREDICTION_DATA = "load_prediction_data";
  public static final String EXP_VIEW_PREDICTION_READY = "view_predict_ready";
  public static final String EXP_FORCE_EVERY_FRAME_LOGGING = "force_every_frame_logging";
  public static final String EXP_DONT_DROP_DELAYED_FRAME = "dont_drop_delayed_frame";
  public static final String EXP_INIT_CHUNK_PREFETCHING = "init_chunk_prefetching_v2";
  public static final String EXP_ASYNC_SPATIAL_AUDIO_CONSUMPTION = "async_spatial_audio_consumption";
  public static final String EXP_LIGER_DATA_SOURCE = "liger_data_source";
  public static final String EXP_DISABLE_DS_CHUNK_CACHING = "disable_ds_chunk_caching";
  public static final String EXP_CHUNK_LOAD_TIME_FEEDBACK_LOOP = "chunk_load_time_feedback_loop";
  public static final String EXP_DS_PASSIVE_QUALITY_BOOSTING_2 = "ds_passive_quality_boosting_2";
  public static final String EXP_TIME_BASED_VIEWPORT_OPTIMIZED_EVALUATOR =
      "time_based_viewport_optimized_evaluator";
  public static final String EXP_CDN_PREHEATING = "cdn_preheating";
  public static final String EXP_MEDIA_CHUNK_PARALLEL_FETCHING = "media_chunk_parallel_fetching";
  public static final String EXP_CONTENT_BASED_HEAD_PREDICTION = "content_based_head_prediction";
  /**
   * The constructor copies these names into a HashSet. A player that already exists therefore
   * ignores later changes to this array's contents.
   */
  public static final String[] ALWAYS_ON_EXPERIMENTS = new String[] {
    EXP_INIT_CHUNK_PREFETCHING, EXP_TIME_BASED_VIEWPORT_OPTIMIZED_EVALUATOR,
    EXP_CAN_READ_WRITING_GROUP,
  };

  /**
   * Compared case-insensitively with MovieDef.streamingType in startMovie. PYRAMID_DASH and
   * DYNAMIC_STREAMING_DASH are rewritten to DASH and turn adaptive viewport on.
   */
  public static final String STREAMING_TYPE_DASH = "DASH";
  public static final String STREAMING_TYPE_DASH_LIVE = "DASH_LIVE";
  public static final String STREAMING_TYPE_PYRAMID_DASH = "PYRAMID_DASH";
  public static final String STREAMING_TYPE_DYNAMIC_STREAMING_DASH = "DYNAMIC_STREAMING_DASH";

  /**
   * maybeReportViewportChange passes only VIEWPORT_TYPE_ORIENTED to the controller.
   */
  public static final String VIEWPORT_TYPE_DEFAULT = "default";
  public static final String VIEWPORT_TYPE_ORIENTED = "oriented";

  /**
   * Values passed through onPlayerStateChanged on the MediaPlayer path. On the ExoPlayer path
   * getPlaybackState returns ExoPlayer's own state, and isPlaybackBuffering compares that value
   * against these.
   */
  public static final int STATE_IDLE = 1;
  public static final int STATE_PREPARING = 2;
  public static final int STATE_BUFFERING = 3;
  public static final int STATE_READY = 4;
  public static final int STATE_ENDED = 5;

  public static final String[] SUPPORTED_FORMATS = new String[] {".mp4", ".m4v", ".3gp", ".3g2", ".ts",
      ".webm", ".mkv", ".wmv", ".asf", ".avi", ".flv"};

  private static final String TAG = "VrMediaPlayer";
  /**
   * maybeStartFakeEncoder compares Build.BOARD against this, ignoring case.
   */
  private static final String QUALCOMM_SNAPDRAGON_820_BOARD = "msm8996";

  // Upper bound for delaying work until a frame's presentation time.
  private static final long MAX_RELEASE_DELAY_MS = 1000;

  /**
   * Minimum wall-clock spacing between the per-frame reports that onTextureRendered posts.
   * EXP_FORCE_EVERY_FRAME_LOGGING lifts it.
   */
  private static final long ON_TEXTURE_RENDERED_DELAY_MS = 200;

  /**
   * Given to ExoPlayer as its rendering interval only when EXP_EXOPLAYER_FAST_UPDATE is on.
   */
  private static final int DECODER_UPDATE_INTERVAL_MS = 7;

  /**
   * The same flags encode the key set in saveOfflineLicense and decode it in loadOfflineLicense,
   * so a license file reads back to the bytes that were written.
   */
  private static final int BASE64_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE;

  // Buffering time used in adaptive viewport
  private static final int ADAPTIVE_VIEWPORT_MIN_BUFFERING_REBUFFERING = 1000;

  static {
    // Runs when the class is first initialised. If the native library cannot be loaded, the class
    // fails to initialise.
    System.loadLibrary("vrmediaplayer");
  }

  /**
   * Receives playback events for every movie. NoopPlayerAnalytics is installed by default so that
   * the calls need no null check.
   */
  public interface PlayerAnalytics {
    /**
     * startMovie fills this in and passes it to PlayerAnalytics.onStartMovie, and also to
     * AdaptiveViewportAnalytics when the movie reports viewport analytics.
     */
    public class VideoInfo {
      public boolean is360;
      public String uniqueID;
      public boolean useAdaptiveViewport;
      public String channel;
      public String url;
      public String dataSource;
      public String streamingType;
      public String provider;
      public long startMovieTimeNs;
      public String projection;
    }
    public void onError(Throwable t);
    public void onSoftError(Throwable t);
    public void onStateChanged(boolean playWhenReady, int playbackState);
    public void onDroppedFrames(long elapsedTimeUs, long count);
    public void onBandwidthSample(long elapsedTimeUs, long bytes, long bandwidthBytesPerSecond);
    public void onStartMovie(VideoInfo videoInfo);
    public void onVideoSizeChanged(int width, int height);
    public void onResume();
    public void onPause();
    public void onRelease();
    public void onSeek(long pos);
    public void onDataSourceChanged(String ds);
    public void onSampleSourceChanged(String ss);
  }

  /**
   * Gets chunk load events from ChunkSampleSource, cut down to ids, media times and byte counts.
   */
  public interface ChunkSourceListener {
    void onLoadStarted(int sourceId, String formatId, int trigger, boolean isInitialization,
        int mediaStartTimeMs, int mediaEndTimeMs, long length);
    void onLoadCompleted(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs, long bytesLoaded);
    void onDownstreamFormatChanged(int sourceId, String formatId, int trigger, int mediaTimeMs);
    void onDownstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs,
        long downloadedBytes, long totalBytes);
  }

  public interface AdaptiveViewportController {
    /**
     * Called when the viewport is changed, through exoplayer binding a new stream to a new
     * texture.
     *
     * @param viewportType One of VIEWPORT_TYPE_DEFAULT or VIEWPORT_TYPE_ORIENTED.
     * @param vrMetadata Metadata of the new viewport, if known.
     * @param issuedAtDecoderTime The nanoTime at which the new stream is expected to be visible.
     */
    public void onViewportChange(String viewportType, VrMetadata vrMetadata,
        long issuedAtDecoderTime);

    /**
     * @return The predicted head orientation timeDeltaSec seconds ahead.
     */
    public float[] getHeadOrientationPrediction(double timeDeltaSec);

  }

  /**
   * Every call into this interface is gated by reportViewportAnalytics, which is set only for 360
   * movies played as DASH.
   */
  public interface AdaptiveViewportAnalytics {
    /**
     * Called to report the current movie the player is playing.
     */
    public void onStartMovie(PlayerAnalytics.VideoInfo videoInfo);

    /**
     * Called when the viewport of the displayed stream changes.
     */
    public void onViewportChange(String formatId);

    /**
     * If there is a size change in the video. Called after onVideoSizeChanged from the video
     * interface.
     */
    public void onVideoSizeChanged(int width, int height);

    /**
     * Called for each bandwidth sample.
     */
    public void onBandwidthSample(long elapsedTimeUs, long bytesDownloaded,
        long bandwidthBitsPerSecond, long serverTimeMs, long bufferLengthMs);

    /**
     * Called when the player state changes, necessary to mark stalling.
     */
    public void onStateChanged(boolean playWhenReady, int playbackState);

    /**
     * @param textureRenderedTimeNs presentation time of the rendered frame in ns.
     * @param headOrientation The predicted head orientation at that time.
     */
    public void onTextureRendered(long textureRenderedTimeNs, float[] headOrientation);

    /**
     * Called when the current Format of the video is changed so you can see when the size of the
     * video chunks is changing.
     * @param format the new format.
     */
    public void onDownstreamFormatChanged(Format format);

    /**
     * Signal that the associated movie playback is ending so in-progress logging is recorded
     * before the session ends.
     */
    public void onStopMovieOrRelease();

    /**
     * Signals a DataSource was changed.
     */
    public void onDataSourceChanged(String dataSource);

    /**
     * Signals a SampleSource was changed.
     */
    public void onSampleSourceChanged(String sampleSource);

    /**
     * Signals a change to the audio track renderers.
     */
    public void onAudioTrackRenderers(String audioTrackDetails);

    public void onSingleFrameDropped(int width, int height);

    public void onDroppedFrames(long eventTimeUs, int droppedFramesCount);

    public void onFrameDecoded(
        long positionUs, long presentationTimeUs, long decodingDurationNs);

    public void onFrameStall(long stallIntervalNs);

  }

  /**
   * Supplies the surfaces, the resume position and the policy answers the player asks for, and
   * receives its results. startMovie, release and the audio focus methods call it without a null
   * check, so the player needs a non-null controller.
   */
  public interface PlayerController {
    boolean AllowAudioFocus();

    boolean AllowResolution(int width, int height);

    long getDelayedRenderOffsetNs();

    long getSeekPositionMsToResume();

    SurfaceTexture getSubtitleTexture();

    boolean isPlayWhenReady();

    void onDroppedFrames(int count, long elapsedMs);

    void onEncryptedMovie(String url);

    void onError(Exception e);

    void onExtractAudio(String mimeType, String rendererName, int rendererCount);

    void onExtractVideo(int width, int height, long durationMs, float frameRate, String mimeType,
        String rendererName);

    void onFBProjectionChanged(String videoLayout);

    void onOfflineDRMResult(String downloadUrl, boolean success);

    void onRelease(Exception fatalException);

    void onSeekComplete();

    void onSoftError(Throwable t);

    void onStartVideo();

    void onStateChanged(boolean playWhenReady, int playbackState);

    void onStreamingSample(long bytes, long bitrate, long responseTimeMs, long bufferLengthMs,
        long elapsedMs);

    void onSubtitleInfo(String selectedSubtitle, Collection<String> availableSubtitles);

    void onTexturesReleased(int count);

    void onVideoSizeChanged(int width, int height);

    int popFramesSkippedByRenderer();

    SurfaceTexture prepareNewVideo();
  }

  // Forwards renderer builder results to the player.
  private class InternalRendererBuilderCallback implements RendererBuilderCallback {

    @Override
    public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer,
        List<TrackRenderer> audioRenderers, List<TextTrackRenderer> textRenderers,
        ViewPredictionTrackRenderer viewPredictionRenderer, int callbackId) {
      VrMediaPlayer.this.onRenderers(videoRenderer, audioRenderers, textRenderers,
          viewPredictionRenderer, callbackId);
    }

    @Override
    public void onRenderersError(Exception e, int callbackId) {
      VrMediaPlayer.this.onRenderersError(e, callbackId);
    }

    /**
     * onRenderers reports this mime type to the controller only when it is non-null. release
     * clears it for the next movie.
     */
    @Override
    public void onSelectAudioTrack(String audioMimeType) {
      VrMediaPlayer.this.rendererBuilderAudioMimeType = audioMimeType;
    }
  }

  /**
   * Handles one DRM session's offline license work. A queued key request saves the fetched key and
   * reports the result; any other instance only restores a saved key. New requests go to the front
   * of the static deque, and completing one starts whatever is then at the front. While one
   * request runs, later requests are therefore served newest first. Example: A runs, then B and C
   * arrive, so the deque is C, B, A; A completes and C starts, then B.
   */
  private static class OfflineDrmSessionEventListener
      implements OfflineDrmSessionManager.EventListener {

    private final PlayerController playerController;
    private final VrMediaPlayer vrMediaPlayer;
    private boolean isRequestingOfflineKey;
    private String downloadUrl;
    private final MovieDef movieDef;
    /**
     * Shared by all players in the process. Every access locks the deque itself, and startMovie is
     * always called after the lock is released.
     */
    private static ArrayDeque<OfflineDrmSessionEventListener> offlineKeyRequests =
        new ArrayDeque<OfflineDrmSessionEventListener>();

    /**
     * Queues a key fetch whose result is reported against downloadUrl. The movie starts here only
     * when the deque was empty before this call; otherwise it waits for onKeyFetchRequestComplete
     * of the requests ahead of it.
     */
    public static void submitKeyFetchRequest(MovieDef movieDef,
        String downloadUrl, PlayerController playerController, VrMediaPlayer vrMediaPlayer) {

      OfflineDrmSessionEventListener requestToProcess = null;
      synchronized (offlineKeyRequests) {
        offlineKeyRequests.addFirst(new OfflineDrmSessionEventListener(
            movieDef, downloadUrl, true, playerController, vrMediaPlayer));
        if (offlineKeyRequests.size() == 1) {
          requestToProcess = offlineKeyRequests.peekFirst();
        }
      }

      if (requestToProcess != null) {
        vrMediaPlayer.startMovie(movieDef, requestToProcess);
      }
    }

    /**
     * Used for normal playback of a movie that has a license path. isRequestingOfflineKey is
     * false, so onRestoreDrmSession loads the saved key, and this instance is never queued.
     */
    OfflineDrmSessionEventListener(MovieDef movieDef, PlayerController playerController, VrMediaPlayer vrMediaPlayer) {
      this.isRequestingOfflineKey = false;
      this.downloadUrl = null;
      this.movieDef = movieDef;
      this.playerController = playerController;
      this.vrMediaPlayer = vrMediaPlayer;
    }

    private OfflineDrmSessionEventListener(MovieDef movieDef, String downloadUrl,
        boolean isRequestingOfflineKey, PlayerController playerController, VrMediaPlayer vrMediaPlayer) {
      this.isRequestingOfflineKey = isRequestingOfflineKey;
      this.downloadUrl = downloadUrl;
      this.movieDef = movieDef;
      this.playerController = playerController;
      this.vrMediaPlayer = vrMediaPlayer;
    }

    /**
     * Called directly from the DRM callbacks and again from the task that release posts. Removal
     * succeeds only once, so whichever of these calls comes second does nothing. The next movie is
     * started outside the lock.
     */
    private void onKeyFetchRequestComplete() {
      OfflineDrmSessionEventListener listenerToProcess = null;

      synchronized (offlineKeyRequests) {
        // Removes this request wherever it sits, then starts whichever request is now at the
        // front. An empty queue ends the chain, and so does a request that is no longer queued
        // (already completed, or not a key request).
        if (offlineKeyRequests.remove(this) && offlineKeyRequests.size() > 0) {
          listenerToProcess = offlineKeyRequests.peekFirst();
        }
      }

      if (listenerToProcess != null) {
        vrMediaPlayer.startMovie(listenerToProcess.movieDef, listenerToProcess);
      }
    }

    @Override
    public int onDrmPostKeyRequestType() {
      // Required for retrieving offline keys
      return MediaDrm.KEY_TYPE_OFFLINE;
    }

    /**
     * A DRM error goes to the player's onError, which releases the movie. A queued request also
     * reports failure for its downloadUrl, and then the queue moves on.
     */
    @Override
    public void onDrmSessionManagerError(Exception e) {
      vrMediaPlayer.onError(e);
      if (isRequestingOfflineKey) {
        playerController.onOfflineDRMResult(downloadUrl, false);
      }
      onKeyFetchRequestComplete();
    }

    @Override
    public void onDrmKeyResponse(byte[] keySetId) {
      VrLog.d(TAG, "onDrmKeyResponse keySetId: " + Arrays.toString(keySetId));
      // The key has been retrieved, so stop playback and release all resources.
      vrMediaPlayer.stopMovie();
      assert movieDef.offlineDRMLicensePath != null && movieDef.offlineDRMLicensePath.length() > 2;

      boolean keyResult = false;
      // A null or empty key set, or one that could not be written, is reported as a failure.
      if (keySetId != null && keySetId.length > 0) {
        keyResult = saveOfflineLicense(keySetId, movieDef.offlineDRMLicensePath);
      }

      // The request fields are cleared after reporting, so a later onDrmSessionManagerError on
      // this listener reports no second result.
      playerController.onOfflineDRMResult(downloadUrl, keyResult);
      downloadUrl = null;
      isRequestingOfflineKey = false;
      onKeyFetchRequestComplete();
    }

    /*
     *  Load cached DRM KeySetId for offline playback - only if offlineDRMLicensePath was specified
     * */
    public byte[] onRestoreDrmSession() {
      byte[] savedKeySetId = null;

      // Only load offline synchronously - not while trying to download offline keys
      if (!isRequestingOfflineKey) {
        // A path of two characters or fewer counts as absent. startMovie uses the same length test
        // to decide whether to attach a listener at all.
        if (movieDef.offlineDRMLicensePath != null
            && movieDef.offlineDRMLicensePath.length() > 2) {
            savedKeySetId = loadOfflineLicense(movieDef.offlineDRMLicensePath);
        }
      }

      return savedKeySetId;
    }

    /**
     * Reads the whole file as JSON and Base64-decodes its keySetId string. A missing file, a
     * directory, a read failure, malformed JSON or a missing keySetId all give null, and the error
     * is only logged. The stream is closed even when reading fails.
     */
    private byte[] loadOfflineLicense(String licensePath) {
      byte[] savedKeySetId = null;

      VrLog.d(TAG, "loadOfflineLicense from " + licensePath);
      try {
        File licenseFile = new File(licensePath);
        if (licenseFile.exists() && !licenseFile.isDirectory()) {
          FileInputStream fis = new FileInputStream(licenseFile);
          String licenseJsonStr;
          try {
            licenseJsonStr = VideoUtil.convertInputStreamToString(fis);
          } finally {
            fis.close();
          }
          JSONObject licenseJson = new JSONObject(licenseJsonStr);

          // Load persisted key
          String keySetIdStr = licenseJson.getString("keySetId");
          savedKeySetId = Base64.decode(keySetIdStr, BASE64_FLAGS);
        }
      } catch (IOException e) {
        VrLog.d(TAG, e, "sessionRestored IOException: ");
      } catch (Exception e) {
        VrLog.d(TAG, e, "sessionRestored Exception: ");
      }

      return savedKeySetId;
    }

    /** Returns whether the key set was written to the license file. */
    private boolean saveOfflineLicense(byte[] keySetId, String licensePath) {

      VrLog.d(TAG, "saveOfflineLicense");
      // A null or empty path fails at once. Longer paths are opened for writing and any I/O or
      // JSON error returns false.
      if (licensePath == null || licensePath.isEmpty()) {
        VrLog.d(TAG, "saveOfflineLicense empty licensePath");
        return false;
      }

      try {
        // Create key set JSON
        String savedKeySetString = Base64.encodeToString(keySetId, 0, keySetId.length, BASE64_FLAGS);
        JSONObject json = new JSONObject();
        json.put("keySetId", savedKeySetString);

        // Persist key set JSON
        VrLog.d(TAG, "SAVING - savedKeySet: " + Arrays.toString(keySetId));
        FileWriter file = new FileWriter(licensePath);
        try {
          file.write(json.toString());
          VrLog.d(TAG, "Saved " + licensePath);
        } catch (IOException e) {
          // The failure is printed and rethrown, so the outer handler logs it and the method
          // returns false.
          e.printStackTrace();
          throw e;
        } finally {
          // Flushes and closes even if the write failed, and closes even if the flush failed.
          // Errors from either are caught by the outer handler.
          try {
            file.flush();
          } finally {
            file.close();
          }
        }
        return true;
      } catch (Exception e) {
        VrLog.d(TAG, e, "saveOfflineLicense error - ");
      }
      return false;
    }
  }

  /**
   * Describes one movie for startMovie. Empty strings mean not given. streamingType picks the
   * engine path, and pathName wins over streamingVideoURL only when streamingType or
   * streamingVideoURL is empty. offlineDRMLicensePath counts only when it is longer than two
   * characters.
   */
  public static class MovieDef {
    public String pathName = "";
    public String streamingVideoURL = "";
    public String dashVideoManifestPlaylist = ""; // optional, otherwise fetch from streamingVideoURL
    public String streamingVideoProxyURL = "";
    public String viewPredictionDataURL = ""; // optional
    public String streamingSecuritylvl = "";
    public String streamingType = "";
    public String offlineDRMLicensePath = "";
    public boolean resumePlayback = false;
    public boolean isEncrypted = false;
    public boolean loop = false;
    public boolean isSocialMode = false;
    public boolean is360 = false;
    public boolean useMediaPlayer = false;
    public String uniqueID = "";
    public String currentChannel = "";
    public String provider = "";
    public String projection = "";
    // spatial audio properties
    public boolean enableFocus = false;
    public float offFocusLeveldB = 0;
    public float focusWidthDegrees = 0;
  }

  interface RendererBuilderCallback {
    /**
     * Invoked with the results from a {@link RendererBuilder}.
     *
     * @param videoRenderer The built video renderer.
     * @param audioRenderers The built audio renderers. null if no audio track is present in the
     * video.
     * @param textRenderers The built text renderers.
     * @param viewPredictionRenderer The built viewPredictionRenderer
     * @param callbackId The callback ID provided to
     * {@link RendererBuilder#buildRenderers(RendererBuilderCallback, int)}
     */
    void onRenderers(MediaCodecVideoTrackRenderer videoRenderer,
        List<TrackRenderer> audioRenderers, List<TextTrackRenderer> textRenderers,
        ViewPredictionTrackRenderer viewPredictionRenderer, int callbackId);
    /**
     * Invoked if a {@link RendererBuilder} encounters an error.
     *
     * @param e Describes the error.
     * @param callbackId The callback ID provided to
     * {@link RendererBuilder#buildRenderers(RendererBuilderCallback, int)}
     */
    void onRenderersError(Exception e, int callbackId);

    /**
     * Called when the builder determines the exact mime-type of the audio track.
     */
    void onSelectAudioTrack(String rendererBuilderAudioMimeType);
  }

  interface RendererBuilder {
    void buildRenderers(RendererBuilderCallback callback, int callbackId);
  }

  /**
   * Default controller. It ignores viewport changes and predicts a new zero array of three values
   * each call, so onTextureRendered can negate an element in place without affecting later calls.
   */
  private static class NoopAdaptiveViewportController implements AdaptiveViewportController {
    @Override
    public void onViewportChange(String viewportType, VrMetadata vrMetadata,
        long issuedAtDecoderTime) {
    }

    @Override
    public float[] getHeadOrientationPrediction(double timeDeltaSec) {
      return new float[3];
    }
  }

  /**
   * Default analytics, so that each report can be made without a null check. setPlayerAnalytics
   * replaces it.
   */
  private static class NoopPlayerAnalytics implements PlayerAnalytics {
    @Override
    public void onError(Throwable t) {
    }

    @Override
    public void onSoftError(Throwable t) {
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onDroppedFrames(long elapsedTimeUs, long count) {
    }

    @Override
    public void onBandwidthSample(long elapsedTimeUs, long bytes, long bandwidthBytesPerSecond) {
    }

    @Override
    public void onStartMovie(VideoInfo videoInfo) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onSeek(long pos) {
    }

    @Override
    public void onDataSourceChanged(String dataSource) {
    }

    @Override
    public void onSampleSourceChanged(String sampleSource) {
    }
  }

  /**
   * Default viewport analytics. Calls reach it only when reportViewportAnalytics is set.
   */
  private static class NoopAdaptiveViewportAnalytics implements AdaptiveViewportAnalytics {
    @Override
    public void onStartMovie(PlayerAnalytics.VideoInfo videoInfo) {
    }

    @Override
    public void onViewportChange(String formatId) {
    }

    @Override
    public void onTextureRendered(long textureRenderedTimeNs, float[] headOrientation) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onBandwidthSample(long elapsedTimeUs, long bytesDownloaded,
        long bandwidthBitsPerSecond, long serverTimeMs, long bufferLengthMs) {
    }

    @Override
    public void onDownstreamFormatChanged(Format format) {
    }

    @Override
    public void onStopMovieOrRelease() {
    }

    @Override
    public void onDataSourceChanged(String dataSource) {
    }

    @Override
    public void onSampleSourceChanged(String sampleSource) {
    }

    @Override
    public void onSingleFrameDropped(int videoWidth, int videoHeight) {
    }

    @Override
    public void onDroppedFrames(long eventTimeUs, int droppedFramesCount) {
    }

    @Override
    public void onFrameDecoded(long positionUs, long presentationTimeUs, long decodingDurationNs) {
    }

    @Override
    public void onAudioTrackRenderers(String audioTrackDetails) {
    }

    @Override
    public void onFrameStall(long stallIntervalNs) {
    }
  }

  /**
   * Default chunk listener, replaced by setVideoChunkSourceListener.
   */
  private static class NoopChunkSourceListener implements ChunkSourceListener {
    @Override
    public void onLoadStarted(int sourceId, String formatId, int trigger, boolean isInitialization,
        int mediaStartTimeMs, int mediaEndTimeMs, long length) {
    }

    @Override
    public void onLoadCompleted(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs,
        long bytesLoaded) {
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, String formatId, int trigger,
        int mediaTimeMs) {
    }

    @Override
    public void onDownstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs,
        long downloadedBytes, long totalBytes) {
    }
  }

  private final Context context;
  private final RendererBuilderCallback rendererBuilderCallback;
  protected final PlayerController playerController;
  /**
   * Main-looper handler. Bandwidth samples, the delayed per-frame and viewport reports, and
   * release's key-completion task all run on it.
   */
  private final Handler mainHandler;
  private PlayerAnalytics playerAnalytics;
  private ChunkSourceListener videoChunkSourceListener;

  /**
   * Created lazily by getTextParserLooper and quit by release.
   */
  private HandlerThread textParserThread;

  private boolean is360 = false;
  /**
   * Set per movie by shouldReportViewportAnalytics. It gates every AdaptiveViewportAnalytics
   * report, and release uses its value from before the reset to decide whether to send
   * onStopMovieOrRelease.
   */
  private boolean reportViewportAnalytics = false;

  /**
   * Last size ExoPlayer reported. setPlayWhenReady re-reports it when a size arrived while
   * play-when-ready was off.
   */
  private int latestVideoWidth = 0;
  private int latestVideoHeight = 0;
  /**
   * Wall-clock time of the last throttled frame report. release sets it to zero, so a movie's
   * first rendered frame always passes the throttle.
   */
  private long lastOnTextureRenderedMs = 0;

  protected ExoPlayer exoPlayer;
  private boolean useAdaptiveViewport = false;
  private final HeadOrientationAccuracyMeter headOrientationAccuracyMeter;
  private final LoadTimeAccuracyMeter loadTimeAccuracyMeter;
  private final BandwidthMeter bandwidthMeter;
  private AdaptiveViewportController adaptiveViewportController = null;
  private AdaptiveViewportAnalytics adaptiveViewportAnalytics = null;
  private DataSourceProvider dataSourceProvider;

  /**
   * Read by maybeStartFakeEncoder; on by default.
   */
  private boolean fakeEncoderEnabled = true;
  private final FakeEncoder fakeEncoder;

  private MediaCodecVideoTrackRenderer videoRenderer;
  private List<TrackRenderer> audioRenderers;
  private List<TextTrackRenderer> textRenderers;
  private TextTrackRenderer selectedSubtitle;
  private SubtitleSurface subtitleSurface;
  public ViewPredictionTrackRenderer viewPredictionRenderer;
  /**
   * True from startMovie until onRenderers (ExoPlayer) or onPrepared (MediaPlayer). Meanwhile
   * getPlaybackState reports STATE_PREPARING and the MediaPlayer queries leave the player alone.
   */
  private boolean isPreparingMedia = false;
  private String rendererBuilderAudioMimeType;

  private final AudioManager audioManager;

  private AudioSpatializerController audioSpatializerController;
  /**
   * numReleasedFrames counts onTextureRendered calls and numConsumedFrames counts
   * updateLastTextureConsumed calls. onDroppedFrames compares the two and then resets both.
   */
  private long numReleasedFrames = 0;
  private long numConsumedFrames = 0;
  /**
   * Frames rendered since the movie started, returned by getVideoTextureFrameCount.
   */
  private int totalDecodedFrames = 0;
  private int numDroppedFrames = 0;
  /**
   * Updated from video input formats and from downstream formats that carry a frame rate. release
   * resets it to zero.
   */
  private float currentFrameRate = 0;
  /**
   * Last projection reported through onFBProjectionChanged. It starts as UNKNOWN, so the first
   * VrFormat with a different key is reported.
   */
  private VrProjectionType currentFBProjectionType;

  /**
   * A TreeMap, so generateExperimentsString writes keys in sorted order.
   */
  private final Map<String, Boolean> experiments;
  private final Set<String> alwaysOnExperiments;
  private String experimentsString;
  /**
   * Marks experimentsString as stale after addExperiment.
   */
  private boolean experimentsNeedUpdate = false;

  private boolean loopPlayback = false;
  private String currentMovieFilename = "";
  /**
   * True when the ExoPlayer path runs with a non-empty streaming type.
   */
  private boolean isOnlineStreamingVideo = false;
  /**
   * Used when onRenderers creates the ExoPlayer. Adaptive viewport movies use the adaptiveViewport
   * pair instead.
   */
  private int minBufferingTimeMs;
  private int minRebufferingTimeMs;
  private int adaptiveViewportMinBufferingTimeMs;
  private int adaptiveViewportMinRebufferingTimeMs;

  /**
   * Kept across movies and reapplied through setMute by onRenderers, onPrepared and resumeMovie.
   */
  private boolean isMuted;
  private float volume;
  /**
   * Only stored and read back in this class.
   */
  private boolean clearCacheOnPlay = false;

  private MediaPlayer mediaPlayer;
  /**
   * Filled by the MediaPlayer callbacks. They record the buffering percentage, the buffering flag
   * from onInfo, the state last passed to onPlayerStateChanged, and whether getDuration may query
   * the player.
   */
  private int mediaPlayerBufferingPercentage = 0;
  private boolean mediaPlayerIsBuffering = false;
  private int mediaPlayerState = STATE_IDLE;
  private boolean mediaPlayerFileFormatReady;
  /**
   * Copied from MovieDef.useMediaPlayer in startMovie and left unchanged by release. The getters
   * keep taking the last movie's engine branch and return defaults once that engine is gone.
   */
  private boolean useMediaPlayer = false;

  // Counts the changes to the underlying renderer builder. Lets us ignore old callbacks.
  private int callbackId = 0;

  // The offline key request that the current movie plays for, until its key comes.
  private OfflineDrmSessionEventListener offlineKeyRequest;

  /**
   * Starts with no-op listeners so that every report can be made without a null check. The
   * bandwidth meter posts its samples on the main handler back to onBandwidthSample. In ExoPlayer
   * terms, minBufferingTimeMs is the data needed to start or to resume after a seek, and
   * minRebufferingTimeMs the data needed after the buffer runs dry. Defaults are 2500 ms and 5000
   * ms, and 1000 ms for both with adaptive viewport.
   */
  public VrMediaPlayer(Context context, PlayerController playerController, AudioManager audioManager, DataSourceProvider dataSourceProvider) {
    this.context = context;
    this.playerController = playerController;
    this.audioManager = audioManager;
    mainHandler = new Handler(context.getMainLooper());
    rendererBuilderCallback = new InternalRendererBuilderCallback();
    experiments = new TreeMap<String, Boolean>();
    alwaysOnExperiments = new HashSet<String>(Arrays.asList(ALWAYS_ON_EXPERIMENTS));
    playerAnalytics = new NoopPlayerAnalytics();
    videoChunkSourceListener = new NoopChunkSourceListener();
    adaptiveViewportController = new NoopAdaptiveViewportController();
    adaptiveViewportAnalytics = new NoopAdaptiveViewportAnalytics();
    headOrientationAccuracyMeter = new HeadOrientationAccuracyMeter();
    loadTimeAccuracyMeter = new LoadTimeAccuracyMeter();
    bandwidthMeter = new DefaultBandwidthMeter(mainHandler, this);
    // Default buffering times
    minRebufferingTimeMs = 5000;
    minBufferingTimeMs = 2500;
    adaptiveViewportMinBufferingTimeMs = ADAPTIVE_VIEWPORT_MIN_BUFFERING_REBUFFERING;
    adaptiveViewportMinRebufferingTimeMs = ADAPTIVE_VIEWPORT_MIN_BUFFERING_REBUFFERING;
    volume = 1.0f;
    isMuted = false;
    currentFBProjectionType = VrProjectionType.UNKNOWN;
    this.dataSourceProvider = dataSourceProvider;
    fakeEncoder = new FakeEncoder();
  }

  /**
   * Runs AdaptiveViewportMath.precalculateAngularDistance ahead of any movie. startMovie runs it
   * again for adaptive movies.
   */
  public void prepare() {
    AdaptiveViewportMath.precalculateAngularDistance();
  }

  /**
   * Must not be null, since reports go to this object without a null check. The same holds for the
   * other listener setters below.
   */
  public void setPlayerAnalytics(PlayerAnalytics analytics) {
    playerAnalytics = analytics;
  }

  public void setVideoChunkSourceListener(ChunkSourceListener listener) {
    videoChunkSourceListener = listener;
  }

  public void setAdaptiveViewportController(AdaptiveViewportController controller) {
    adaptiveViewportController = controller;
  }

  public void setAdaptiveViewportAnalytics(AdaptiveViewportAnalytics controller) {
    adaptiveViewportAnalytics = controller;
  }

  public void setAudioSpatializerController(
      AudioSpatializerController audioSpatializerController) {
    this.audioSpatializerController = audioSpatializerController;
  }

  /**
   * Buffer length is the buffered position minus the current position, in ms. The log shows bytes
   * and bitrate in MiB rounded to three places; 1572864 bytes appears as 1.5. Elapsed time reaches
   * both analytics sinks in microseconds, so 250 ms becomes 250000.
   */
  @Override
  public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate, long serverTimeMs) {
    long bufferLength = getBufferedPosition() - getCurrentPosition();
    VrLog.v(TAG, "onBandwidthSample " + (Math.round((double)bytes / (1024 * 1024) * 1000) / 1000.0) +
        "MB " + elapsedMs + "ms" +
        " = " + (Math.round((double)bitrateEstimate / (1024 * 1024) * 1000) / 1000.0) +
        "MB/s, response time " + serverTimeMs + "ms, buffered " + bufferLength + "ms");
    if (playerController != null) {
      playerController.onStreamingSample(bytes, bitrateEstimate, serverTimeMs, bufferLength,
          elapsedMs);
    }
    playerAnalytics.onBandwidthSample(1000L * elapsedMs, bytes, bitrateEstimate);
    if (reportViewportAnalytics) {
      adaptiveViewportAnalytics.onBandwidthSample(1000L * elapsedMs, bytes, bitrateEstimate, serverTimeMs, bufferLength);
    }
  }

  /**
   * The total drop count for an event adds three parts: ExoPlayer's count, frames released but
   * never consumed since the last event, and frames the controller says its renderer skipped.
   * Example: count 2, 30 released, 27 consumed and 1 skipped gives 2 + 3 + 1 = 6. This adds to
   * numDroppedFrames and is reported at elapsed × 1000 µs.
   */
  @Override
  public void onDroppedFrames(int count, long elapsed) {
    VrLog.d(TAG, "onDroppedFrames count = " + count + "\t\telapsed = " + elapsed + " ms");
    if (playerController != null) {
      playerController.onDroppedFrames(count, elapsed);
    }

    // report any frames that exoplayer dropped that vrMediaPlayer thought it drew.
    long missedFrames = 0;
    // With no consumption recorded, the difference would count every released frame as missed, so
    // it stays zero.
    if (numConsumedFrames > 0) {
      missedFrames = numReleasedFrames - numConsumedFrames;
    }
    numReleasedFrames = 0;
    numConsumedFrames = 0;

    long skippedFrames = popFramesSkippedByRenderer();
    long df = count + missedFrames + skippedFrames;

    numDroppedFrames += df;
    long eventTimeUs = 1000 * elapsed;
    playerAnalytics.onDroppedFrames(eventTimeUs, df);
    if (reportViewportAnalytics) {
      adaptiveViewportAnalytics.onDroppedFrames(eventTimeUs, (int) df);
    }
  }

  /**
   * Logged always, and forwarded only for movies that report viewport analytics.
   */
  @Override
  public void onSingleFrameDropped(int videoWidth, int videoHeight) {
    VrLog.d(TAG, "Single frame dropped. Resolution " + videoWidth + " x " + videoHeight);
    if (reportViewportAnalytics) {
      adaptiveViewportAnalytics.onSingleFrameDropped(videoWidth, videoHeight);
    }
  }

  /**
   * A format whose frame rate is NO_VALUE keeps the previous rate. The controller receives the
   * duration in ms and the video renderer's class name, or an empty name if no renderer is set
   * yet.
   */
  @Override
  public void onVideoInputFormatChanged(MediaFormat format) {
    String videoRendererName = videoRenderer == null ? ""
        : videoRenderer.getClass().getName();
    if (format.frameRate != MediaFormat.NO_VALUE) {
      currentFrameRate = format.frameRate;
    }
    if (playerController != null) {
      playerController.onExtractVideo(format.width, format.height, format.durationUs / 1000, currentFrameRate,
          format.mimeType, videoRendererName);
    }
  }

  /**
   * The size is always recorded but reaches listeners only while the controller wants
   * play-when-ready. setPlayWhenReady sends it later otherwise.
   */
  @Override
  public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    latestVideoWidth = width;
    latestVideoHeight = height;
    if (playerController != null && playerController.isPlayWhenReady()) {
      onVideoSizeChanged(width, height);
    }
  }

  /**
   * Shared by both engines. It also sets mediaPlayerFileFormatReady, which lets getDuration query
   * the MediaPlayer. A zero width or height is treated as fatal and releases the movie, while
   * analytics still gets the zero size first.
   */
  private void onVideoSizeChanged(int width, int height) {
    mediaPlayerFileFormatReady = true;

    playerAnalytics.onVideoSizeChanged(width, height);
    if (reportViewportAnalytics) {
      adaptiveViewportAnalytics.onVideoSizeChanged(width, height);
    }

    VrLog.d(TAG, "onVideoSizeChanged: " + width + "x" + height);

    if (width != 0 && height != 0) {
      playerController.onVideoSizeChanged(width, height);
      if (subtitleSurface != null) {
        subtitleSurface.setSize(width, height);
      }
    } else {
      onError(new IllegalArgumentException("The video size is 0. Could be because there was no video,"
          + " no display surface was set," + "or the value was not determined yet."));
    }
  }

  public int getNumDroppedFrames() {
    return numDroppedFrames;
  }

  public int getFrameRate() {
    return Math.round(currentFrameRate);
  }

  /**
   * Ordinary release: the controller's onRelease receives null.
   */
  public void release() {
    release(null);
  }

  // Permit the caller to specify if the release is due to an exception (Exception) so the
  // client doesn't need to track this (to pass to onRelease) when calling release().
  private void release(Exception fatalException) {
    VrLog.d(TAG, "release");
    callbackId++; // Ignore in-progress builds
    // A key request whose movie is released before its key came is done, so that the queue
    // goes on. It is completed once this release is over, on the main thread.
    if (offlineKeyRequest != null) {
      // Copied and cleared first, so the posted task completes this exact request even if a new
      // movie records another request before the task runs.
      final OfflineDrmSessionEventListener keyRequest = offlineKeyRequest;
      offlineKeyRequest = null;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          keyRequest.onKeyFetchRequestComplete();
        }
      });
    }
    // Captured before the reset below, so onStopMovieOrRelease is sent only for movies that were
    // reporting viewport analytics.
    boolean reportViewportAnalyticsWas = reportViewportAnalytics;
    mediaPlayerBufferingPercentage = 0;
    lastOnTextureRenderedMs = 0;
    isPreparingMedia = false;
    is360 = false;
    reportViewportAnalytics = false;
    mediaPlayerIsBuffering = false;
    currentMovieFilename = "";
    isOnlineStreamingVideo = false;
    mediaPlayerFileFormatReady = false;
    useAdaptiveViewport = false;

    if (exoPlayer != null) {
      // The field is cleared before the engine is released, so code reached during that release
      // takes the no-player branches.
      ExoPlayer exoPlayerCopy = exoPlayer;
      exoPlayer = null;
      exoPlayerCopy.release();
    }

    if (mediaPlayer != null) {
      MediaPlayer mediaPlayerCopy = mediaPlayer;
      mediaPlayer = null;
      mediaPlayerCopy.release();
      mediaPlayerState = STATE_IDLE;
    }

    releaseAudioFocus();
    if (reportViewportAnalyticsWas) {
      adaptiveViewportAnalytics.onStopMovieOrRelease();
    }
    playerAnalytics.onRelease();

    fakeEncoder.release();

    numReleasedFrames = 0;
    numConsumedFrames = 0;
    numDroppedFrames = 0;
    totalDecodedFrames = 0;
    currentFrameRate = 0;
    videoRenderer = null;
    audioRenderers = null;
    textRenderers = null;
    // textRenderers is already null here, so nothing gets selected. The call clears the subtitle
    // cues while subtitleSurface still exists, and tells the controller if a subtitle had been
    // selected.
    selectSubtitle(null);
    rendererBuilderAudioMimeType = null;
    if (textParserThread != null) {
      textParserThread.quit();
      textParserThread = null;
    }
    if (subtitleSurface != null) {
      subtitleSurface.release();
      subtitleSurface = null;
    }

    // Called on every release, including one from stopMovie when nothing was playing.
    if (playerController != null) {
      playerController.onRelease(fatalException);
    }
  }

  /**
   * Every hard error ends in release, and the controller's onRelease then receives this exception.
   * Soft errors below only report.
   */
  private void onError(Exception e) {
    VrLog.e(TAG, e, getMessage(e));
    playerAnalytics.onError(e);
    if (playerController != null) {
      playerController.onError(e);
    }

    release(e);
  }

  private void onSoftError(Throwable e) {
    VrLog.w(TAG, e, getMessage(e));
    playerAnalytics.onSoftError(e);
    if (playerController != null) {
      playerController.onSoftError(e);
    }
  }

  /**
   * Falls back to fixed text when the exception has no message, so the log call always gets a
   * string.
   */
  private String getMessage(Throwable e) {
    String message = e.getMessage();
    if (message == null) {
      message = "Exception message unavaible";
    }
    return message;
  }

  @Override
  public void onDrawnToSurface(Surface surface) {
    VrLog.v(TAG, "onDrawnToSurface");
  }

  // Maintain freeform map of experiment names to their enabled state. These are serialized as
  // comma-delimited key=on/off pairs in order by the key string.
  public void addExperiment(String name, boolean state) {
    // Adding a name again overwrites its state. The cached string is rebuilt lazily by the next
    // getExperimentsString.
    experiments.put(name, state);
    experimentsNeedUpdate = true;
  }

  /**
   * Always-on names are on even when added as off; names never added are off.
   */
  public boolean isExperimentOn(String name) {
    return alwaysOnExperiments.contains(name) || (experiments.containsKey(name) && experiments.get(name));
  }

  /**
   * Returns null until the first addExperiment, because the cache is built only once it is marked
   * stale.
   */
  public String getExperimentsString() {
    if (experimentsNeedUpdate) {
      experimentsString = generateExperimentsString(experiments);
      experimentsNeedUpdate = false;
    }
    return experimentsString;
  }

  /**
   * Entries come in key order. Example: a on and b off give "a=on,b=off". Always-on experiments
   * appear only if they were added explicitly.
   */
  private static String generateExperimentsString(Map<String, Boolean> experiments) {
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, Boolean> expEntry : experiments.entrySet()) {
      if (builder.length() > 0) {
        builder.append(',');
      }
      builder.append(expEntry.getKey());
      builder.append('=');
      builder.append(expEntry.getValue() ? "on" : "off");
    }
    return builder.toString();
  }

  /**
   * Called when the video buffer switches to another format id. This drives the viewport change
   * reports.
   */
  @Override
  public void onBufferFormatIdChanged(final String formatId, final long issuedAtDecoderTime) {
    maybeReportViewportChange(formatId, issuedAtDecoderTime);
  }

  /**
   * Per-frame decode timings arrive here but are not passed on.
   */
  @Override
  public void onFrameDecoded(long positionUs, long presentationTimeUs, long decodingDurationNs) {
  }

  // MediaCodecVideoTrackRenderer.EventListener
  @Override
  public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
      long initializationDurationMs) {
    VrLog.v(TAG, "onDecoderInitialized " + (decoderName == null ? "null" : decoderName));
  }

  /**
   * Decoder, crypto, DRM session and audio track failures are all fatal and release the movie.
   */
  @Override
  public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
    onError(e);
  }

  @Override
  public void onCryptoError(MediaCodec.CryptoException e) {
    onError(e);
  }

  @Override
  public void onDrmSessionManagerError(Exception e) {
    onError(e);
  }


  // MediaCodecAudioTrackRenderer.EventListener
  @Override
  public void onAudioInputFormatChanged(MediaFormat format) {
    // Reports the first audio renderer's class name and the number of audio renderers. Both are
    // empty or zero before onRenderers has run.
    String audioRendererName = (audioRenderers == null || audioRenderers.size() == 0) ? "" :
        audioRenderers.get(0).getClass().getName();
    if (playerController != null)
      playerController.onExtractAudio(format.mimeType, audioRendererName,
          audioRenderers != null ? audioRenderers.size() : 0);
  }

  @Override
  public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
    onError(e);
  }

  @Override
  public void onAudioTrackWriteError(AudioTrack.WriteException e) {
    onError(e);
  }

  Handler getMainHandler() {
    return mainHandler;
  }

  /**
   * Starts a new parser thread on the first call after each release, which quits the old thread.
   */
  Looper getTextParserLooper() {
    if (textParserThread == null) {
      textParserThread = new HandlerThread("textParser");
      textParserThread.start();
    }
    return textParserThread.getLooper();
  }

  Context getContext() {
    return context;
  }

  /**
   * Null until onRenderers creates the ExoPlayer, and again after release.
   */
  Looper getPlaybackLooper() {
    return exoPlayer != null ? exoPlayer.getPlaybackLooper() : null;
  }

  /**
   * Does nothing when the controller disallows focus. The result is only logged, and the movie
   * starts either way.
   */
  void requestAudioFocus() {
    if (playerController.AllowAudioFocus()) {
      int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN);
      if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        VrLog.v(TAG, "startMovie(): GRANTED audio focus");
      } else if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
        VrLog.v(TAG, "startMovie(): FAILED to gain audio focus");
      }
    }
  }

  /**
   * Gated by the same controller answer as requestAudioFocus.
   */
  private void releaseAudioFocus() {
    if (playerController.AllowAudioFocus()) {
      audioManager.abandonAudioFocus(this);
    }
  }

  /**
   * Focus changes are only logged; playback and volume stay as they are.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    if (playerController.AllowAudioFocus()) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          VrLog.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_GAIN");
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          VrLog.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS");
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          VrLog.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT");
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          VrLog.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
          break;
      }
    }
  }

  /**
   * Counts every frame. The heavier reporting is throttled and posted to the main thread, timed
   * for the frame's presentation.
   */
  @Override
  public void onTextureRendered(final long presentationTimeNs) {
    numReleasedFrames++;
    totalDecodedFrames++;
    if (playerController != null) {
      playerController.onTexturesReleased(1);
    }

    // Throttle per-frame reporting unless every frame should be logged.
    long currentTimeMs = System.currentTimeMillis();
    // Example with the 200 ms spacing: last report at 1000 ms, so a frame at 1150 ms is skipped
    // and one at 1200 ms is reported.
    if (isExperimentOn(EXP_FORCE_EVERY_FRAME_LOGGING) ||
        lastOnTextureRenderedMs + ON_TEXTURE_RENDERED_DELAY_MS <= currentTimeMs) {
      lastOnTextureRenderedMs = currentTimeMs;
      // The flag is captured now, so the delayed report follows the movie state at the time the
      // frame was rendered.
      final boolean reportViewportAnalyticsFinal = reportViewportAnalytics;
      getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // Orientation is predicted when the task runs, near the frame's presentation time. Its
          // first component is negated in place before both reports.
          float[] headOrientation = getHeadOrientationPrediction(0.0);
          headOrientation[0] *= -1;
          if (reportViewportAnalyticsFinal) {
            adaptiveViewportAnalytics.onTextureRendered(presentationTimeNs, headOrientation);
          }
          headOrientationAccuracyMeter.onTextureRendered(headOrientation);
        }
      }, getDelayForPresentationTime(presentationTimeNs));
    }
  }

  /**
   * Each call takes the skipped frames counted since the previous call; onDroppedFrames adds them
   * to its total.
   */
  public int popFramesSkippedByRenderer() {
    return playerController != null ? playerController.popFramesSkippedByRenderer() : 0;
  }

  public void reportStallNs(long stallInterval) {
    if (reportViewportAnalytics) {
      adaptiveViewportAnalytics.onFrameStall(stallInterval);
    }
  }

  public long getDelayedRenderOffsetNs() {
    return playerController.getDelayedRenderOffsetNs();
  }

  /**
   * Needs all three: adaptive viewport, the enable flag and a matching board. A start failure is
   * only logged and playback goes on.
   */
  private void maybeStartFakeEncoder() {
    if (useAdaptiveViewport && fakeEncoderEnabled && QUALCOMM_SNAPDRAGON_820_BOARD.equalsIgnoreCase(
        Build.BOARD)) {
      try {
        fakeEncoder.start();
      } catch (IOException e) {
        VrLog.e(TAG, e, "FakeEncoder failed to start");
      }
    }
  }

  /**
   * Receives a finished build and turns it into a running ExoPlayer. Results whose callbackId no
   * longer matches are dropped. After that, a missing video renderer is fatal while missing audio
   * is not. The method stores the renderers, creates the player with the right buffering times and
   * prepares it with every renderer. It then sends the surface, restores mute, play state and
   * position, and reports audio and subtitle details.
   */
  public void onRenderers(final MediaCodecVideoTrackRenderer videoRenderer,
                          final List<TrackRenderer> audioRenderers, final List<TextTrackRenderer> textRenderers,
                          final ViewPredictionTrackRenderer viewPredictionRenderer, final int callbackId) {
    VrLog.d(TAG, "onRenderers callbackId = " + callbackId);
    if (this.callbackId != callbackId) {
      // Ignore - we may be release()-ing the player, stopping or replacing the video.
      return;
    }

    if (videoRenderer == null) {
      onError(new IllegalStateException("onRenderers: videoRenderer is null"));
      return;
    }

    // Missing audio is a soft error, so the movie still plays with video and any text or
    // prediction renderers.
    if (audioRenderers == null || audioRenderers.size() == 0) {
      onSoftError(new IllegalStateException("onRenderers: audioRenderer is null or empty"));
    } else {
      if (rendererBuilderAudioMimeType != null) {
        if (playerController != null) {
          String audioRendererName = audioRenderers.get(0).getClass().getName();
          playerController.onExtractAudio(rendererBuilderAudioMimeType, audioRendererName, audioRenderers.size());
        }
      }
    }

    isPreparingMedia = false;
    this.videoRenderer = videoRenderer;
    this.audioRenderers = audioRenderers;
    this.textRenderers = textRenderers;
    this.viewPredictionRenderer = viewPredictionRenderer;

    // The count must equal the length of the array given to prepare: one video renderer plus every
    // audio, text and view prediction renderer. Two audio tracks, one subtitle track and
    // prediction give 1 + 2 + 1 + 1 = 5.
    int numRenderers = 1;
    if (audioRenderers != null)
      numRenderers += audioRenderers.size();

    if (textRenderers != null) {
      numRenderers += textRenderers.size();
      // Subtitles get a surface only when the controller provides a texture. Without one, onCues
      // has nothing to draw on.
      if (playerController.getSubtitleTexture() != null) {
        // Allow text to be rendered to this OpenGL Texture
        subtitleSurface = new SubtitleSurface(context, playerController.getSubtitleTexture());
      }
    }

    if (viewPredictionRenderer != null) {
      numRenderers++;
    }

    assert(exoPlayer == null);
    // Example with defaults: an adaptive movie uses 1000/1000 ms, and any other movie uses
    // 2500/5000 ms.
    int minBuffer = useAdaptiveViewport ? adaptiveViewportMinBufferingTimeMs : minBufferingTimeMs;
    int minRebuffer = useAdaptiveViewport ? adaptiveViewportMinRebufferingTimeMs : minRebufferingTimeMs;
    exoPlayer = ExoPlayer.Factory.newInstance(numRenderers, minBuffer, minRebuffer);
    exoPlayer.addListener(this);
    if (isExperimentOn(EXP_EXOPLAYER_FAST_UPDATE)) {
      exoPlayer.setRenderingIntervalMs(DECODER_UPDATE_INTERVAL_MS);
    }

    // Transfers all renderers (video and audio) from builder to the player
    List<TrackRenderer> initRenderers = new ArrayList<TrackRenderer>();
    // Array order is the audio renderers, then the video renderer, then the text renderers, then
    // view prediction.
    if (audioRenderers != null) {
      initRenderers.addAll(audioRenderers);
    }
    initRenderers.add(videoRenderer);
    if (textRenderers != null) {
      initRenderers.addAll(textRenderers);
    }
    if (viewPredictionRenderer != null) {
      // Enable the experiment
      addExperiment(EXP_VIEW_PREDICTION_READY, true);
      initRenderers.add(viewPredictionRenderer);
    }

    exoPlayer.prepare(initRenderers.toArray(new TrackRenderer[initRenderers.size()]));

    // Each ExoPlayer movie gets a new Surface around the texture the controller prepares for it.
    // It is sent as a message to the video renderer after prepare.
    exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, prepareMovieSurface());

    // Make sure we set the playback muted state and volume after the player is prepared so that
    // these settings are preserved
    setMute(isMuted);
    // Play state and start position come from the controller. seekTo also reports the seek to
    // analytics.
    exoPlayer.setPlayWhenReady(playerController.isPlayWhenReady());
    seekTo(playerController.getSeekPositionMsToResume());
    maybeStartFakeEncoder();

    if (audioRenderers != null) {
      // Class simple names joined by commas; reported only for viewport-analytics movies.
      StringBuilder audioTrackRenderersBuilder = new StringBuilder();
      for (TrackRenderer audioRenderer : audioRenderers) {
        if (audioTrackRenderersBuilder.length() > 0) {
          audioTrackRenderersBuilder.append(',');
        }
        audioTrackRenderersBuilder.append(audioRenderer.getClass().getSimpleName());
      }
      if (reportViewportAnalytics) {
        adaptiveViewportAnalytics.onAudioTrackRenderers(audioTrackRenderersBuilder.toString());
      }
    }

    // The selection is always empty at this point, because selectedSubtitle can only be set once
    // textRenderers is non-null and nothing selects between storing them and here.
    playerController.onSubtitleInfo(getSelectedSubtitle(), getAvailableSubtitles());
  }

  /**
   * Re-reports the last known size on each call. This is how a size that arrived while
   * play-when-ready was off reaches the controller.
   */
  public void setPlayWhenReady(boolean val) {
    // Without a built player (the MediaPlayer path, or renderers still being built) there is
    // nothing to set.
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(val);
    }

    // Report the last known video size, if there is one
    if (latestVideoHeight != 0 && latestVideoWidth != 0) {
      onVideoSizeChanged(latestVideoWidth, latestVideoHeight);
    }
  }

  /**
   * Errors from current builds are fatal and release the movie.
   */
  public void onRenderersError(Exception e, int callbackId) {
    VrLog.d(TAG, "onRenderersError callbackId = " + callbackId);
    // Errors from stale builds are ignored.
    if (this.callbackId == callbackId) {
      onError(e);
    }
  }

  /**
   * Only stored and read back in this class.
   */
  public void setClearCacheOnPlay(boolean value) {
    clearCacheOnPlay = value;
  }

  public boolean isClearCacheOnPlay() {
    return clearCacheOnPlay;
  }

  /**
   * MediaPlayer failures are soft errors, so the movie stays loaded. Analytics hears of the pause
   * even without a player.
   */
  public void pauseMovie() {
    VrLog.d(TAG, "pauseMovie()");
    playerAnalytics.onPause();
    if (useMediaPlayer) {
      if (mediaPlayer != null) {
        try {
          mediaPlayer.pause();
        } catch (Exception e) {
          onSoftError(e);
        }
      }
    } else {
      if (exoPlayer != null) {
        exoPlayer.setPlayWhenReady(false);
      }
    }
  }

  /**
   * Mute and volume are reapplied after restarting, through setMute.
   */
  public void resumeMovie() {
    VrLog.d(TAG, "resumeMovie()");
    playerAnalytics.onResume();
    if (useMediaPlayer) {
      if (mediaPlayer != null) {
        try {
          mediaPlayer.start();
        } catch (Exception e) {
          onSoftError(e);
        }
        setMute(isMuted);
      }
    } else {
      if (exoPlayer != null) {
        exoPlayer.setPlayWhenReady(true);
        setMute(isMuted);
      }
    }
  }

  /**
   * Always ends in release, so the controller gets onRelease even when nothing was playing. A
   * MediaPlayer stop failure goes through onError, which releases before this does.
   */
  public void stopMovie() {
    VrLog.d(TAG, "stopMovie()");
    if (useMediaPlayer) {
      if (mediaPlayer != null) {
        try {
          VrLog.d(TAG, "movie stopped");
          mediaPlayer.stop();
        } catch (Exception e) {
          onError(e);
        }
      }
    } else {
      if (exoPlayer != null) {
        VrLog.d(TAG, "movie stopped");
        exoPlayer.stop();
      }
    }
    totalDecodedFrames = 0;
    release();
  }

  /**
   * A license path longer than two characters attaches an unqueued listener, so the DRM session
   * can restore a saved key. Otherwise no listener is passed.
   */
  public void startMovie(MovieDef movieDef) {
    startMovie(movieDef,
        movieDef.offlineDRMLicensePath != null && movieDef.offlineDRMLicensePath.length() > 2 ?
            new OfflineDrmSessionEventListener(movieDef, playerController, this) : null);
  }

  /**
   * Starts a movie on either engine; offlineDrmSessionEventListener may be null. Names, streaming
   * type and adaptive mode are worked out first. Then, under the object's lock, the previous movie
   * is released, state and analytics are set up, and either a MediaPlayer is created or a renderer
   * builder is started. The ExoPlayer itself is created later, in onRenderers.
   */
  public void startMovie(MovieDef movieDef, OfflineDrmSessionEventListener offlineDrmSessionEventListener) {
    String streamingType;
    // Example: pathName "a.mp4" with streamingType "DASH" and an empty URL plays "a.mp4". With the
    // type and URL both set, the URL wins. An empty pathName always means the URL.
    String currentMovieFilename =
        !TextUtils.isEmpty(movieDef.pathName) &&
        (TextUtils.isEmpty(movieDef.streamingType) || TextUtils.isEmpty(movieDef.streamingVideoURL)) ?
        movieDef.pathName : movieDef.streamingVideoURL;

    // Adaptive viewport streaming types are played as DASH.
    boolean effectiveUseAdaptiveViewport = false;
    if (STREAMING_TYPE_DYNAMIC_STREAMING_DASH.equalsIgnoreCase(movieDef.streamingType) ||
        STREAMING_TYPE_PYRAMID_DASH.equalsIgnoreCase(movieDef.streamingType)) {
      streamingType = STREAMING_TYPE_DASH;
      effectiveUseAdaptiveViewport = true;
    } else {
      streamingType = movieDef.streamingType;
    }

    VrLog.d(TAG, "[startMovie " + currentMovieFilename + "] " +
        "[streamingType " + streamingType + "] " +
        "[offlineLicensePath " + movieDef.offlineDRMLicensePath + "] " +
        "[securityLevel " + movieDef.streamingSecuritylvl + "] " +
        "[is360 " + movieDef.is360 +"] " +
        "[ID " + movieDef.uniqueID + "] " +
        "[channel " + movieDef.currentChannel + "] " +
        "[provider " + movieDef.provider + "] " +
        "[predictionData " + movieDef.viewPredictionDataURL + "] " +
        "[projection " + movieDef.projection + "]");

    if (!TextUtils.isEmpty(movieDef.dashVideoManifestPlaylist)) {
      VrLog.d(TAG, "dashVideoManifestPlaylist available");
    }

    synchronized (this) {
      // release runs first, so the previous engine, the counters and any unfinished key request
      // are cleared, and callbackId moves on, before this movie's request is recorded.
      release();
      if (offlineDrmSessionEventListener != null
          && offlineDrmSessionEventListener.isRequestingOfflineKey) {
        offlineKeyRequest = offlineDrmSessionEventListener;
      }
      requestAudioFocus();
      if (movieDef.isEncrypted)
        playerController.onEncryptedMovie(currentMovieFilename);
      this.currentMovieFilename = currentMovieFilename;
      if (movieDef.useMediaPlayer) {
        onPlayerStateChanged(true, STATE_IDLE);
      }
      // Stays true until the engine is ready, so getPlaybackState reports STATE_PREPARING in
      // between.
      isPreparingMedia = true;

      boolean isNetworkCodePath = URLUtil.isNetworkUrl(currentMovieFilename);
      useMediaPlayer = movieDef.useMediaPlayer;
      is360 = movieDef.is360;
      useAdaptiveViewport = effectiveUseAdaptiveViewport;

      // Local files are reported to analytics as "LOCAL" rather than by path.
      String dataSourceUriString = isNetworkCodePath ? currentMovieFilename : "LOCAL";
      PlayerAnalytics.VideoInfo videoInfo = new PlayerAnalytics.VideoInfo();
      videoInfo.url = dataSourceUriString;
      videoInfo.streamingType = streamingType;
      videoInfo.useAdaptiveViewport = effectiveUseAdaptiveViewport;
      videoInfo.is360 = movieDef.is360;
      videoInfo.uniqueID = movieDef.uniqueID;
      videoInfo.channel = movieDef.currentChannel;
      videoInfo.provider = movieDef.provider;
      videoInfo.projection = !TextUtils.isEmpty(movieDef.projection) ? movieDef.projection : "UNKNOWN";

      // Uses the rewritten type, so adaptive DASH variants count as DASH here.
      reportViewportAnalytics = shouldReportViewportAnalytics(movieDef, streamingType);

      if (playerController != null) {
        playerController.onStartVideo();
      }
      playerAnalytics.onStartMovie(videoInfo);
      if (reportViewportAnalytics) {
        adaptiveViewportAnalytics.onStartMovie(videoInfo);
      }

      String viewPredictionDataURL = null;
      // Prediction data is fetched only with EXP_LOAD_PREDICTION_DATA on; otherwise the builder
      // gets null.
      if (isExperimentOn(EXP_LOAD_PREDICTION_DATA)) {
        viewPredictionDataURL = movieDef.viewPredictionDataURL;
      }

      if (effectiveUseAdaptiveViewport) {
        AdaptiveViewportMath.precalculateAngularDistance();
      }

      if (movieDef.useMediaPlayer) {
        assert (mediaPlayer == null);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);

        // Any setup failure is fatal. onError releases the movie and this method returns early.
        try {
          mediaPlayer.setSurface(prepareMovieSurface());
          VrLog.v(TAG, "mediaPlayer.setDataSource()");
          mediaPlayer.setDataSource(currentMovieFilename);
        } catch (IllegalArgumentException Ex) {
          onError(Ex);
          return;
        } catch (IllegalStateException Ex) {
          onError(Ex);
          return;
        } catch (IOException Ex) {
          onError(Ex);
          return;
        }

        try {
          // prepareAsync for URL's, otherwise just prepare (synchronously) for local files.
          if (currentMovieFilename.startsWith("http")) {
            VrLog.v(TAG, "mediaPlayer.prepareAsync()");
            mediaPlayer.prepareAsync();
          } else {
            VrLog.v(TAG, "mediaPlayer.prepare()");
            mediaPlayer.prepare();
          }
        } catch (IllegalStateException Ex) {
          onError(Ex);
          return;
        } catch (IOException Ex) {
          onError(Ex);
          return;
        }
      } else {
        // Any non-empty streaming type counts as online, including types that fall through to
        // DefaultRendererBuilder.
        isOnlineStreamingVideo = streamingType.length() > 0;

        RendererBuilder rendererBuilder;

        VrLog.d(TAG, "Is offline drm: " + (offlineDrmSessionEventListener != null));

        // Builders are chosen by case-insensitive type. DASH and DASH_LIVE share one builder, told
        // apart by the liveDash flag, then come SmoothStreaming and HLS. Anything else, including
        // an empty type, uses DefaultRendererBuilder.
        if (STREAMING_TYPE_DASH.equalsIgnoreCase(streamingType)
            || STREAMING_TYPE_DASH_LIVE.equalsIgnoreCase(streamingType)) {
          MediaDrmCallback mediaDrmCallback = null;
          // A proxy URL backs the DRM callback; without one the builder gets a null callback.
          if (movieDef.streamingVideoProxyURL.length() > 0) {
            VrLog.d(TAG, "Proxy URL : " + movieDef.streamingVideoProxyURL);
            mediaDrmCallback = new WidevineTestMediaDrmCallback(movieDef.streamingVideoProxyURL);
          }
          if (TextUtils.isEmpty(movieDef.dashVideoManifestPlaylist)) {
            VrLog.d(TAG, "DASH Streaming from URL : " + currentMovieFilename);
          } else {
            VrLog.d(TAG, "DASH Streaming from provided manifest playlist of length "
                    + movieDef.dashVideoManifestPlaylist.length());
          }
          final boolean liveDash = STREAMING_TYPE_DASH_LIVE.equalsIgnoreCase(streamingType);
          rendererBuilder = new DashRendererBuilder(this, currentMovieFilename,
                  movieDef.dashVideoManifestPlaylist, viewPredictionDataURL,
                  movieDef.streamingSecuritylvl, mediaDrmCallback,
                  effectiveUseAdaptiveViewport,
                  offlineDrmSessionEventListener,
                  audioSpatializerController, dataSourceProvider, liveDash)
              .setPlayerAnalytics(playerAnalytics)
              .setAdaptiveViewportAnalytics(adaptiveViewportAnalytics)
              .setBandwidthMeter(bandwidthMeter)
              .setHeadOrientationAccuracyMeter(headOrientationAccuracyMeter)
              .setLoadTimeAccuracyMeter(loadTimeAccuracyMeter);
        } else if (streamingType.compareToIgnoreCase("SmoothStreaming") == 0) {
          VrLog.d(TAG, "Smooth Streaming from URL : " + currentMovieFilename);
          rendererBuilder = new SmoothStreamingRendererBuilder(this, currentMovieFilename,
              audioSpatializerController, bandwidthMeter);
        } else if (streamingType.compareToIgnoreCase("HLS") == 0) {
            VrLog.d(TAG, "HLS Streaming from URL : " + currentMovieFilename);
            rendererBuilder = new HlsRendererBuilder(this, currentMovieFilename,
                audioSpatializerController, bandwidthMeter);
        } else {
          VrLog.d(TAG, "Direct url or ondisk video : " + currentMovieFilename);
          rendererBuilder = new DefaultRendererBuilder(this, dataSourceProvider, currentMovieFilename,
              audioSpatializerController);
        }

        // The builder gets the callbackId current after this movie's release, so onRenderers
        // accepts only this build's results.
        rendererBuilder.buildRenderers(rendererBuilderCallback, callbackId);
      }
    }

    // reset the MediaCodec frame counter
    totalDecodedFrames = 0;
  }

  /**
   * Example: a 360 movie of type DYNAMIC_STREAMING_DASH is rewritten to DASH and reports; a 360
   * DASH_LIVE or HLS movie does not, and neither does any non-360 movie.
   */
  public boolean shouldReportViewportAnalytics(MovieDef movieDef, String streamingType) {
    return (movieDef != null && movieDef.is360 && STREAMING_TYPE_DASH.equalsIgnoreCase(streamingType));
  }

  public int getVideoTextureFrameCount() {
    return totalDecodedFrames;
  }

  /**
   * Any value outside the five ExoPlayer states maps to "Unknown".
   */
  public static String getPlaybackStateString(int playbackState) {
    String stateString;
    switch (playbackState) {
      case ExoPlayer.STATE_IDLE:
        stateString = "STATE_IDLE";
        break;
      case ExoPlayer.STATE_PREPARING:
        stateString = "STATE_PREPARING";
        break;
      case ExoPlayer.STATE_BUFFERING:
        stateString = "STATE_BUFFERING";
        break;
      case ExoPlayer.STATE_READY:
        stateString = "STATE_READY";
        break;
      case ExoPlayer.STATE_ENDED:
        stateString = "STATE_ENDED";
        break;
      default:
        stateString = "Unknown";
        break;
    }
    return stateString;
  }

  /**
   * Called by ExoPlayer and by this class's MediaPlayer callbacks. Listeners are told only through
   * maybeReportPlayerState, which drops repeats.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    VrLog.d(TAG, "onPlayerStateChanged: " + playWhenReady + " " + getPlaybackStateString(playbackState));
    if (playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_READY) {
      VrLog.d(TAG, "Current available buffer " + (getBufferedPosition() - getCurrentPosition()) + "ms");
    }

    // ExoPlayer looping is done here by seeking to zero and resuming. MediaPlayer loops natively
    // through setLooping.
    if (playbackState == ExoPlayer.STATE_ENDED && !useMediaPlayer && loopPlayback) {
      seekTo(0);
      resumeMovie();
    }

    if (useMediaPlayer) {
      mediaPlayerState = playbackState;
    }

    maybeReportPlayerState();
  }

  @Override
  public void onPlayWhenReadyCommitted() {
    VrLog.v(TAG, "onPlayWhenReadyCommitted");
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    onError(e);
  }

  /**
   * Priority order: preparing beats everything, then the MediaPlayer branch, where buffering beats
   * its recorded state, then ExoPlayer's state, and STATE_IDLE when there is no player.
   */
  public int getPlaybackState() {
    return isPreparingMedia ? STATE_PREPARING :
        useMediaPlayer ? (mediaPlayerIsBuffering ? STATE_BUFFERING : mediaPlayerState) :
            exoPlayer != null ? exoPlayer.getPlaybackState() : STATE_IDLE;
  }

  /**
   * The MediaPlayer path always answers true. The ExoPlayer path needs built video and audio
   * renderers with every audio renderer enabled, so an empty audio list also passes.
   */
  public boolean hasAudioVideoTracks() {
    if (useMediaPlayer) {
      return true;
    }

    if ((exoPlayer == null) || (videoRenderer == null) || (audioRenderers == null)) {
      return false;
    }

    for (TrackRenderer audioRenderer : audioRenderers) {
      if (!exoPlayer.isRendererEnabled(audioRenderer)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Languages are sorted and null languages skipped. Duplicates stay, and the list is empty before
   * renderers exist.
   */
  public Collection<String> getAvailableSubtitles() {
    List<String> subtitles;
    if (textRenderers != null) {
      subtitles = new ArrayList<String>();
      for (TextTrackRenderer renderer : textRenderers) {
        String language = renderer.getLanguage();
        if (language != null) {
          subtitles.add(renderer.getLanguage());
        }
      }
      Collections.sort(subtitles);
    } else {
      subtitles = Collections.emptyList();
    }
    return subtitles;
  }

  /**
   * An empty language picks the first text renderer. Otherwise the first renderer whose language
   * equals the argument is picked, and Util.areEqual lets null match a renderer with a null
   * language. All others are deselected. The controller hears only of real changes. The chosen
   * renderer's last cues are shown at once, or cleared when nothing matches, which returns false.
   */
  public boolean selectSubtitle(String language) {
    boolean subtitleDisplayed = true;
    TextTrackRenderer formerlySelected = selectedSubtitle;
    selectedSubtitle = null;
    if (textRenderers != null) {
      for (TextTrackRenderer renderer : textRenderers) {
        renderer.setSelected(false);
        if (selectedSubtitle == null &&
             // Select if we don't care about language, or it is explicitly selected.
            ("".equals(language) || Util.areEqual(language, renderer.getLanguage()))) {
          renderer.setSelected(true);
          selectedSubtitle = renderer;
        }
      }
    }
    if (formerlySelected != selectedSubtitle) {
      playerController.onSubtitleInfo(getSelectedSubtitle(), getAvailableSubtitles());
    }

    if (selectedSubtitle != null) {
      onCues(selectedSubtitle.getLastCues());
    } else {
      onCues(null);
      subtitleDisplayed = false;
    }
    return subtitleDisplayed;
  }

  public String getSelectedSubtitle() {
    return selectedSubtitle == null ? "" : selectedSubtitle.getLanguage();
  }

  public boolean isPlaybackBuffering() {
    int state = getPlaybackState();
    return state == STATE_PREPARING || state == STATE_BUFFERING;
  }

  /**
   * On the ExoPlayer path this means play-when-ready is set, even while buffering.
   */
  public boolean isPlaying() {
    boolean ret = false;
    if (useMediaPlayer) {
      if (mediaPlayer != null && !isPreparingMedia) {
        try {
          ret = mediaPlayer.isPlaying();
        } catch (IllegalStateException t) {
          onSoftError(t);
        }
      }
    } else {
      if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Returns 0 while preparing or without a player. MediaPlayer state errors are soft.
   */
  public long getCurrentPosition() {
    long pos = 0;
    if (useMediaPlayer) {
      if (mediaPlayer != null && !isPreparingMedia) {
        try {
          pos = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException ise) {
          onSoftError(ise);
        }
      }
    } else {
      if (exoPlayer != null) {
        pos = exoPlayer.getCurrentPosition();
      }
    }
    return pos;
  }

  public float[] getHeadOrientationPrediction(double timeDeltaSec) {
    return adaptiveViewportController.getHeadOrientationPrediction(timeDeltaSec);
  }

  /**
   * The MediaPlayer is queried only after onPrepared or a size change has marked the format ready;
   * until then this returns 0.
   */
  public long getDuration() {
    long dur = 0;
    if (useMediaPlayer) {
      if (mediaPlayer != null && mediaPlayerFileFormatReady) {
        try {
          dur = mediaPlayer.getDuration();
        } catch (IllegalStateException ise) {
          onSoftError(ise);
        }
      }
    } else {
      if (exoPlayer != null) {
        dur = exoPlayer.getDuration();
      }
    }
    return dur;
  }

  /**
   * Always 0 on the MediaPlayer path.
   */
  public long getBufferedPosition() {
    return !useMediaPlayer && exoPlayer != null ?
        exoPlayer.getBufferedPosition() :
        0;
  }

  /**
   * The MediaPlayer figure comes from onBufferingUpdate.
   */
  public int getBufferedPercentage() {
    return useMediaPlayer ? mediaPlayerBufferingPercentage :
        exoPlayer != null ? exoPlayer.getBufferedPercentage() :  0;
  }

  /**
   * The MediaPlayer path clamps to 0..duration. Example: -500 gives 0, and 90000 with a 60000 ms
   * duration gives 60000. ExoPlayer is clamped only at zero. Analytics receives the raw value even
   * when no player exists.
   */
  public void seekTo(long ms) {
    VrLog.d(TAG, "seekTo " + ms);
    if (useMediaPlayer) {
        if (mediaPlayer != null && !isPreparingMedia) {
            try {
                mediaPlayer.seekTo((int)Math.min(Math.max(0, ms), getDuration()));
            } catch (IllegalStateException ise) {
                onSoftError(ise);
            }
        }
    } else {
      if (exoPlayer != null) {
        exoPlayer.seekTo(Math.max(0, ms));
      }
    }
    playerAnalytics.onSeek(ms);
  }

  /**
   * Start at -1 and false, so the first report always goes out. release leaves them unchanged.
   */
  private int lastReportedPlaybackState = -1;
  private boolean lastReportedPlayWhenReady = false;

  /**
   * Reports isPlaying and getPlaybackState as a pair, sending them to all three listeners only
   * when either differs from the last report.
   */
  private void maybeReportPlayerState() {
    boolean playWhenReady = isPlaying();
    int playbackState = getPlaybackState();

    if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
      playerAnalytics.onStateChanged(playWhenReady, playbackState);
      if (reportViewportAnalytics) {
        adaptiveViewportAnalytics.onStateChanged(playWhenReady, playbackState);
      }
      playerController.onStateChanged(playWhenReady, playbackState);
      lastReportedPlayWhenReady = playWhenReady;
      lastReportedPlaybackState = playbackState;
    }
  }

  public String getCurrentMovieFilename() {
    return currentMovieFilename;
  }

  public boolean isOnlineStreamingVideo() {
    return isOnlineStreamingVideo;
  }

  /**
   * Set the buffering and rebuffering time used in the video player
   * @param minBufferingTimeMs The buffering time in ms
   * @param minRebufferingTimeMs The rebuffering time in ms
   */
  public void setBufferingTime(int minBufferingTimeMs, int minRebufferingTimeMs) {
    // Takes effect when onRenderers next creates an ExoPlayer. A running player keeps its values,
    // and MediaPlayer never uses them.
    this.minBufferingTimeMs = minBufferingTimeMs;
    this.minRebufferingTimeMs = minRebufferingTimeMs;
  }

  public void setAdaptiveViewportBufferingTime(int minBufferingTimeMs, int minRebufferingTimeMs) {
    // Used instead of setBufferingTime's values for adaptive viewport movies created after this
    // call.
    this.adaptiveViewportMinBufferingTimeMs = minBufferingTimeMs;
    this.adaptiveViewportMinRebufferingTimeMs = minRebufferingTimeMs;
  }

  public void setLooping(boolean looping) {
    // Stored for ExoPlayer's ENDED handling and passed straight to a MediaPlayer that already
    // exists.
    loopPlayback = looping;
    if (useMediaPlayer && mediaPlayer != null) {
      mediaPlayer.setLooping(looping);
    }
  }

  public boolean isLooping() {
    return loopPlayback;
  }

  public boolean isEnded() {
    // mediaPlayerState is updated only on the MediaPlayer path, so ExoPlayer endings are not seen
    // here.
    return mediaPlayerState == STATE_ENDED;
  }

  public void onCompletion(MediaPlayer mp) {
    VrLog.v(TAG, "mediaPlayer.onCompletion");
    // Completion is reported with play-when-ready false.
    onPlayerStateChanged(false, STATE_ENDED);
  }

  public void onSeekComplete(MediaPlayer mp) {
    VrLog.v(TAG, "mediaPlayer.onSeekComplete");
    playerController.onSeekComplete();
  }

  public void onPrepared(MediaPlayer mp) {
    VrLog.v(TAG, "mediaPlayer.onPrepared");
    // Callbacks from a player that has been replaced or released are ignored.
    if (mp == mediaPlayer) {
        isPreparingMedia = false;
        mediaPlayerFileFormatReady = true;

        // Volume is set again on each new MediaPlayer, through setMute.
        setMute(isMuted); // Volume needs reset after mediaPlayer reset.

        seekTo(playerController.getSeekPositionMsToResume());

        try {
          mediaPlayer.start();
        }
        catch (Exception Ex) {
          onError(Ex);
          return;
        }
        // READY goes out only after start succeeds. A start failure is fatal and releases instead.
        onPlayerStateChanged(true, STATE_READY);
    }
  }

  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    onVideoSizeChanged(width, height);
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    mediaPlayerBufferingPercentage = percent;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    // The buffering flag overrides mediaPlayerState in getPlaybackState until buffering ends.
    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
      mediaPlayerIsBuffering = true;
      onPlayerStateChanged(true, STATE_BUFFERING);
    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
      mediaPlayerIsBuffering = false;
      onPlayerStateChanged(true, STATE_READY);
   }

   // return value appears convention only.
   return false;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    boolean handled = false;
    if (mp == mediaPlayer) {
      switch (extra) {
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
          onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_UNSUPPORTED"));
          handled = true;
          break;
        case MediaPlayer.MEDIA_ERROR_MALFORMED:
          onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_MALFORMED"));
          handled = true;
          break;
        case MediaPlayer.MEDIA_ERROR_IO:
          onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_IO"));
          handled = true;
          break;
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
          onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_TIMED_OUT"));
          handled = true;
          break;
        default:
          switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
              onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_UNKNOWN"));
              handled = true;
              break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
              onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_SERVER_DIED"));
              handled = true;
              break;
            default:
              onSoftError(new IllegalArgumentException("MediaPlayer.onError: unknown arguments"));
              break;
          }
          break;
      }
    }
    return handled;
  }

  // expects volume to already be properly set.
  public void setMute(boolean isMuted) {
    // The flag is stored even without a player, so the next engine picks it up. Muting sends
    // volume 0 and unmuting sends the stored volume to each audio renderer or to both MediaPlayer
    // channels; with volume 0.5, unmute sends 0.5.
    if (useMediaPlayer) {
      if (mediaPlayer != null) {
        if (isMuted) {
          mediaPlayer.setVolume(0.0f, 0.0f);
        } else {
          mediaPlayer.setVolume(volume, volume);
        }
      }
    } else {
      if (exoPlayer != null) {
        if (audioRenderers != null && audioRenderers.size() > 0) {
          for (TrackRenderer audioRenderer : audioRenderers) {
            if (isMuted) {
              exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.0f);
            } else {
              exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
            }
          }
        }
      }
    }
    this.isMuted = isMuted;
  }

  public boolean isMuted() {
    return isMuted;
  }

  public void setVolume(float volume) {
    // Applied through setMute, so a muted player stays silent until it is unmuted.
    this.volume = volume;
    setMute(isMuted);
  }

  public float getVolume() {
    return volume;
  }

  /**
   * Returns this so calls can be chained. The flag matters only at the next maybeStartFakeEncoder.
   */
  public VrMediaPlayer setFakeEncoderEnabled(boolean fakeEncoderEnabled) {
    this.fakeEncoderEnabled = fakeEncoderEnabled;
    VrLog.d(TAG, "Note: Fake encoder is now enabled for all S7 Qualcomm devices by default.");
    return this;
  }

  /**
   * Provides a Surface for playback, backed by the SurfaceTexture the PlayerController prepares
   * for the new video.
   */
  protected Surface prepareMovieSurface() {
    // Each call asks the controller for a new texture, so it should run once per movie.
    SurfaceTexture effectiveSurfaceTexture = playerController.prepareNewVideo();
    return new Surface(effectiveSurfaceTexture);
  }

  /**
   * Asks the controller whether a flat resolution may be played.
   */
  boolean isResolutionAllowed(int flatW, int flatH) {
    return playerController.AllowResolution(flatW, flatH);
  }

  /**
   * For adaptive movies, finds the new format's VrMetadata by going from the video renderer's
   * sample source to its chunk source and then to the representation for this format id. The
   * controller is told at once with the decoder time. The accuracy meter and the analytics are
   * told on the main thread when the frame should be visible. This needs videoRenderer to be set.
   */
  private void maybeReportViewportChange(String formatId, long issuedAtDecoderTime) {
    if (useAdaptiveViewport) {
      VrMetadata vrMetadata = null;
      SampleSource sampleSource = videoRenderer.getSampleSource();
      if (sampleSource instanceof AdaptiveChunkSampleSource) {
        AdaptiveChunkSampleSource adaptiveSampleSource = (AdaptiveChunkSampleSource) sampleSource;
        ChunkSource chunkSource = adaptiveSampleSource.getChunkSource();
        if (chunkSource instanceof AdaptiveDashChunkSource) {
          AdaptiveDashChunkSource dashChunkSource = (AdaptiveDashChunkSource) chunkSource;
          DashChunkSource.RepresentationHolder holder =
              dashChunkSource.getRepresentationHolderByFormatId(formatId);
          if (holder != null && holder.representation != null &&
              holder.representation.getFormat() instanceof VrFormat) {
            VrFormat vrFormat = (VrFormat) holder.representation.getFormat();
            vrMetadata = vrFormat.getVrMetadata();
          }
        }
      }
      assert (vrMetadata != null);

      adaptiveViewportController.onViewportChange(
        VIEWPORT_TYPE_ORIENTED, vrMetadata, issuedAtDecoderTime);
      final VrMetadata finalVrMetadata = vrMetadata;
      getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          headOrientationAccuracyMeter.onViewportChange(formatId, finalVrMetadata);
        }
      }, getDelayForPresentationTime(issuedAtDecoderTime));
    }

    if (reportViewportAnalytics) {
      getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          adaptiveViewportAnalytics.onViewportChange(formatId);
        }
      }, getDelayForPresentationTime(issuedAtDecoderTime));
    }
  }

  private static long getDelayForPresentationTime(long expectedPresentationTimeNs) {
    // Converts a nanoTime target into a posting delay in ms, clamped to 0..1000. Example: 350 ms
    // ahead gives 350, 2 s ahead gives 1000, and a time already past gives 0.
    return Math.max(
        0, Math.min(MAX_RELEASE_DELAY_MS, (expectedPresentationTimeNs - System.nanoTime()) / 1000000));
  }

  public void updateLastTextureConsumed(boolean consumed) {
    // Each call counts one consumed frame toward onDroppedFrames' missed-frame difference, and the
    // flag is passed on to the video renderer when there is one.
    numConsumedFrames++;
    if (videoRenderer != null) {
      videoRenderer.updateLastTextureConsumed(consumed);
    }
  }

  /**
   * Builds an encrypted ExoPlayer MovieDef and queues a key fetch for it. licenseServerURL is only
   * the label reported back in onOfflineDRMResult.
   */
  public void requestOfflineDRMKey(String offlineLicensePath, String licenseServerURL,
                                   String streamingVideoURL, String streamingVideoProxyURL,
                                   String streamingType, String streamingSecurityLevel) {
    VrLog.d(TAG, "requestOfflineDRMKey " + offlineLicensePath + " " + streamingVideoURL +
                                   " " + streamingVideoProxyURL + " " + streamingType + " "  + streamingSecurityLevel);
    MovieDef movieDef = new MovieDef();
    movieDef.streamingVideoURL = streamingVideoURL;
    movieDef.streamingVideoProxyURL = streamingVideoProxyURL;
    movieDef.streamingSecuritylvl = streamingSecurityLevel;
    movieDef.streamingType = streamingType;
    movieDef.offlineDRMLicensePath = offlineLicensePath;
    movieDef.isEncrypted = true;
    movieDef.useMediaPlayer = false;

    OfflineDrmSessionEventListener.submitKeyFetchRequest(movieDef, licenseServerURL, playerController, this);
  }

  /**
   * Initialization chunks are flagged so the listener can tell them apart from media chunks.
   */
  @Override
  public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
      int mediaStartTimeMs, int mediaEndTimeMs) {
      videoChunkSourceListener.onLoadStarted(sourceId, format.id, trigger,
          type == Chunk.TYPE_MEDIA_INITIALIZATION,
          mediaStartTimeMs, mediaEndTimeMs, length);
  }

  /**
   * Only source, media times and byte count are forwarded.
   */
  @Override
  public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger,
      Format format, int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs,
      long loadDurationMs) {
      videoChunkSourceListener.onLoadCompleted(sourceId, mediaStartTimeMs, mediaEndTimeMs,
          bytesLoaded);
  }

  @Override
  public void onLoadCanceled(int sourceId, long bytesLoaded) {
    // Nothing to do.
  }

  @Override
  public void onLoadError(int sourceId, IOException e) {
    // Nothing to do.
  }

  @Override
  public void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
    // Nothing to do.
  }

  /**
   * Forwards the format id, and the whole format for viewport-analytics movies. A positive frame
   * rate replaces the current one. For a VrFormat, the controller is told of the layout only when
   * the projection key differs from the last one reported.
   */
  public void onDownstreamFormatChanged(int sourceId, Format format, int trigger,
      int mediaTimeMs) {
      videoChunkSourceListener.onDownstreamFormatChanged(sourceId, format.id, trigger, mediaTimeMs);
      if (reportViewportAnalytics) {
        adaptiveViewportAnalytics.onDownstreamFormatChanged(format);
      }

    if (format.frameRate > 0) {
      currentFrameRate = format.frameRate;
    }

    if (!(format instanceof VrFormat)) {
      return;
    }
    VrMetadata vrMetadata = ((VrFormat)format).getVrMetadata();
    if (playerController != null) {
      if (!currentFBProjectionType.key.equals(vrMetadata.projectionType.key)) {
        playerController.onFBProjectionChanged(vrMetadata.projectionType.videoLayout);
        currentFBProjectionType = vrMetadata.projectionType;
      }
    }
  }

  @Override
  public void onCues(List<Cue> cues) {
    if (subtitleSurface != null) {
      subtitleSurface.setCues(cues);
    }
  }

  @Override
  public void onFormat(MediaFormat format) {
    playerController.onSubtitleInfo(getSelectedSubtitle(), getAvailableSubtitles());
  }
}
