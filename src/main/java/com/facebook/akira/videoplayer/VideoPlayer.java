/*
 * Runs one ExoPlayer on its own handler thread and reports playback, progress, video size, audio
 * layout and errors to native code, using long handles passed to static native methods. The play,
 * playDash and playLive methods each post a teardown of the current playback and a logging setup.
 * That setup builds the JSON event payload, a new PlayerStateMachine and a 200 ms timer. The
 * methods then choose an audio renderer and post prepare, so the steps run in call order on the
 * handler thread. The DASH manifest parser calls back into this object with projection, stereo
 * mode and audio channel layout. A spatial layout moves audio from the default renderer to the 360
 * renderer and starts the AudioEngine, unless audio is disabled.
 */
package com.facebook.akira.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.logging.XAnalytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.video.VideoListener;
import com.twobigears.audio360.AudioEngine;
import com.twobigears.audio360.AudioObject;
import com.twobigears.audio360.ChannelMap;
import com.twobigears.audio360.Event;
import com.twobigears.audio360.EventListener;
import com.twobigears.audio360.TBVector;
import com.twobigears.audio360exo2.Audio360Sink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ExoPlayer based video player that reports its events to native callbacks.
 * Supports progressive, DASH and live DASH playback.
 */
public class VideoPlayer implements
    AkiraDashManifestParser.Listener,
    Player.EventListener,
    VideoListener,
    MediaSourceEventListener {

  /**
   * These values index audioRenderers: slot 0 is the 360 renderer and slot 1 the default one.
   * COUNT sizes the array, and INVALID marks a slot that setAudioRenderer has not filled.
   */
  public static final int AUDIO_RENDERER_360 = 0;
  public static final int AUDIO_RENDERER_DEFAULT = 1;
  public static final int AUDIO_RENDERER_COUNT = 2;
  public static final int AUDIO_RENDERER_INVALID = -1;

  /**
   * Passed as the extra-keys argument of every xAnalytics.logEvent call this class makes.
   */
  private static final String EVENT_EXTRA_KEYS = "{\"module\":\"video\"}";
  /**
   * Period of the progress timer. Each tick posts a progress callback and a state machine tick, so
   * both run about five times a second.
   */
  private static final long TIMER_INTERVAL_MS = 200;
  /**
   * Codes sent through nativeOnAudioChannelConfigurationChanged. STEREO is used for the default
   * renderer. NONE is used when the 360 renderer is chosen but the channel map has no matching
   * case.
   */
  private static final int AUDIO_CHANNEL_CONFIGURATION_NONE = 0;
  private static final int AUDIO_CHANNEL_CONFIGURATION_STEREO = 1;
  private static final int AUDIO_CHANNEL_CONFIGURATION_TBE_4 = 2;
  private static final int AUDIO_CHANNEL_CONFIGURATION_TBE_4_2 = 3;
  private static final int AUDIO_CHANNEL_CONFIGURATION_TBE_6 = 4;
  private static final int AUDIO_CHANNEL_CONFIGURATION_TBE_6_2 = 5;
  private static final int AUDIO_CHANNEL_CONFIGURATION_TBE_8 = 6;
  private static final int AUDIO_CHANNEL_CONFIGURATION_TBE_8_2 = 7;
  private static final int AUDIO_CHANNEL_CONFIGURATION_AMBIX_4 = 8;

  /**
   * Shared by the player builder and setupAudioRenderer, which switches the two audio renderers on
   * and off through its parameters.
   */
  private final DefaultTrackSelector trackSelector;
  private final HandlerThread handlerThread;
  /**
   * Work posted here runs one item at a time in posting order, and the player is built on this
   * thread. That is why most public methods post instead of touching exoPlayer directly.
   */
  private final Handler handler;
  /**
   * The timer fires on its own thread. Its tasks only post to handler, so the player and the state
   * machine are still used from one thread.
   */
  private final Timer timer;
  /**
   * One parser serves both DASH factories and the inline manifests, and reports what it finds back
   * to this object through the Listener methods.
   */
  private final AkiraDashManifestParser akiraDashManifestParser;
  private final ProgressiveMediaSource.Factory extractorMediaSourceFactory;
  /**
   * Used for both URL and inline manifests in playDash. It reads through cachedDataSourceFactory,
   * while the live factory below uses the plain dataSourceFactory.
   */
  private final DashMediaSource.Factory cachedDashMediaSourceFactory;
  private final DashMediaSource.Factory liveDashMediaSourceFactory;
  private final DefaultBandwidthMeter defaultBandwidthMeter;
  private final boolean useAdaptiveLoadControl;
  private final XAnalytics xAnalytics;

  /**
   * Created only when useAdaptiveLoadControl is true, and given this player.
   */
  private AdaptiveLoadControl adaptiveLoadControl;
  /**
   * Null until the createExoPlayer runnable posted by the constructor has run. Runnables posted
   * later on the same handler always see it set.
   */
  private SimpleExoPlayer exoPlayer;
  /**
   * Reused scratch Period for getCurrentPositionMs, so a progress tick does not allocate a new
   * one.
   */
  private Timeline.Period period;
  /**
   * surface and texName come from SurfaceManager. texName is sent with every video size change so
   * native code knows which texture receives the frames.
   */
  private Surface surface;
  private TimerTask timerTask;

  /**
   * Renderer index for each audio renderer type, written by setAudioRenderer and read by
   * setupAudioRenderer's posted runnable.
   */
  private int[] audioRenderers;
  /**
   * Reset to AUDIO_RENDERER_DEFAULT by each play method and set to AUDIO_RENDERER_360 only by
   * onAudioChannelConfigurationParsed.
   */
  private int audioRendererType;
  private int texName;

  /**
   * Written on the caller's thread and read both there (setupAudioRenderer) and on the handler
   * thread.
   */
  private boolean audioDisabled;
  /**
   * True only while the AudioEngine was started for the current video. pause, resume and stop use
   * it to decide whether to suspend or start the engine.
   */
  private boolean usingAudioEngine;
  /**
   * The three values below are stored by setIsAdaptiveLoaded and copied into the event payload
   * whenever logEvent gets a play reason.
   */
  private boolean isAdaptiveLoaded;
  private long startBitrateEstimate;
  private long startBitrate;

  /**
   * Native handle passed as the videoPlayer argument of every native call. The other long fields
   * are the native callbacks themselves. All stay 0 until setCallback runs.
   */
  private long managed;
  private long onVideoSizeChangedCallback;
  private long onRenderedFirstFrameCallback;
  private long onPlayerStateChangedCallback;
  private long onAudioChannelConfigurationChangedCallback;
  private long onFBStereoModeChangedCallback;
  private long onFBProjectionChangedCallback;
  private long onProgressCallback;
  private long onErrorCallback;

  /**
   * prepareLogging's runnable iterates this map without a null check, so setLoggingExtra must be
   * called before the first play.
   */
  private HashMap<String, String> loggingExtra;
  /**
   * Replaced by each play's logging setup and null before the first one. postStateMachineEvent
   * checks for null, but the logError call sites depend on a play having run.
   */
  private PlayerStateMachine playerStateMachine;
  /**
   * Event payload rebuilt for each play by prepareLogging. logEvent then updates it in place,
   * removing every optional key an event lacks so a value from an earlier event is not sent again.
   */
  private JSONObject jsonObject;

  /**
   * videoId keys the sequence numbers. projection and audioChConf are reset for each logging
   * extra, then filled by prepareLogging or the parser callbacks.
   */
  private String videoId;
  private String projection;
  private String audioChConf;
  private boolean shouldUpdateProjection;

  // for audio engine
  private AudioEngine audioEngine;
  /**
   * Channel layout last reported by the parser. setupAudioRenderer reads it only when
   * audioRendererType is AUDIO_RENDERER_360.
   */
  private ChannelMap channelMap;
  private Audio360Sink audio360Sink;

  /**
   * Builds the selector, parser and DASH factories on the caller's thread, then starts a dedicated
   * thread and posts player creation to it.
   */
  public VideoPlayer(
      int videoPlayerId,
      final Context context,
      ProgressiveMediaSource.Factory extractorMediaSourceFactory,
      DataSourceFactory dataSourceFactory,
      CachedDataSourceFactory cachedDataSourceFactory,
      DefaultBandwidthMeter defaultBandwidthMeter,
      AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory,
      DefaultDashChunkSource.Factory dashChunkSourceFactory,
      boolean useAdaptiveLoadControl) {

    this.extractorMediaSourceFactory = extractorMediaSourceFactory;
    this.defaultBandwidthMeter = defaultBandwidthMeter;
    this.useAdaptiveLoadControl = useAdaptiveLoadControl;

    trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
    akiraDashManifestParser = new AkiraDashManifestParser(this);
    cachedDashMediaSourceFactory = new DashMediaSource.Factory(
        dashChunkSourceFactory,
        cachedDataSourceFactory);
    // The parser is set on both factories, so remote manifests also fire the projection, stereo
    // mode and audio layout callbacks when they are loaded.
    cachedDashMediaSourceFactory.setManifestParser(akiraDashManifestParser);
    liveDashMediaSourceFactory = new DashMediaSource.Factory(dashChunkSourceFactory,
        dataSourceFactory);
    liveDashMediaSourceFactory.setManifestParser(akiraDashManifestParser);
    // Every slot starts as AUDIO_RENDERER_INVALID until setAudioRenderer fills it.
    audioRenderers = new int[AUDIO_RENDERER_COUNT];
    for (int i = 0; i < AUDIO_RENDERER_COUNT; ++i) {
      audioRenderers[i] = AUDIO_RENDERER_INVALID;
    }
    resetAudioRendererType();
    xAnalytics = XAnalytics.instance();

    timer = new Timer();
    handlerThread = new HandlerThread("VideoPlayer" + videoPlayerId);
    // The thread must be started before getLooper can return its looper.
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    // Building the player from this posted runnable ties it to the handler thread's looper. Its
    // listener callbacks below then arrive on that thread too.
    handler.post(new Runnable() {
      @Override
      public void run() {
        createExoPlayer(context);
      }
    });
  }

  private void createExoPlayer(Context context) {
    AkiraRenderersFactory renderersFactory = new AkiraRenderersFactory(context, this);
    period = new Timeline.Period();
    SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, renderersFactory)
        .setTrackSelector(trackSelector).setBandwidthMeter(defaultBandwidthMeter);
    // With adaptive load control, the player's load control is an AdaptiveLoadControl that shares
    // the bandwidth meter with the builder.
    if (useAdaptiveLoadControl) {
      adaptiveLoadControl = new AdaptiveLoadControl(defaultBandwidthMeter, this);
      exoPlayer = builder.setLoadControl(adaptiveLoadControl).build();
    } else {
      exoPlayer = builder.build();
    }
    exoPlayer.addListener(this);
    exoPlayer.addVideoListener(this);
    // SurfaceManager hands the surface back through the callback. If none is left, the failure is
    // reported, the player gets no video surface and texName keeps its previous value, 0 at first.
    SurfaceManager.get().allocateSurface(handler, new SurfaceManager.Callback() {
      @Override
      public void run() {
        if (newSurface == null) {
          ErrorReporter.getInstance().handleException(
              new RuntimeException("No more surfaces"));
        } else {
          surface = newSurface;
          texName = newTexName;
          exoPlayer.setVideoSurface(surface);
        }
      }
    });
  }

  /**
   * The type must be AUDIO_RENDERER_360 or AUDIO_RENDERER_DEFAULT, since it indexes a two-slot
   * array. It takes effect at the next setupAudioRenderer.
   */
  public void setAudioRenderer(int audioRendererType, int audioRendererIndex) {
    audioRenderers[audioRendererType] = audioRendererIndex;
  }

  /**
   * Both objects must be set before a spatial audio layout is parsed while audio is enabled,
   * because the posted runnable in onAudioChannelConfigurationParsed uses them without checks.
   */
  public void setAudioEngine(AudioEngine audioEngine, Audio360Sink audio360Sink) {
    this.audioEngine = audioEngine;
    this.audio360Sink = audio360Sink;
  }

  /**
   * Cleanup is posted before the thread quits. quitSafely still runs messages already queued, so
   * this release runs, but anything posted after it is dropped. The surface is returned to
   * SurfaceManager only after the player has detached from it and been released. The timer is
   * cancelled here, after any play queued before it has scheduled its task, so its thread ends.
   */
  public void release() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        timer.cancel();
        exoPlayer.clearVideoSurface();
        exoPlayer.release();
        SurfaceManager.get().freeSurface(surface);
      }
    });
    handlerThread.quitSafely();
  }

  /**
   * Stored without posting and read later, mostly on the handler thread. Call this before playback
   * starts so native calls go to real handles.
   */
  public void setCallback(
      long callback,
      long onFBProjectionChangedCallback,
      long onFBStereoModeChangedCallback,
      long onAudioChannelConfigurationChangedCallback,
      long onPlayerStateChangedCallback,
      long onVideoSizeChangedCallback,
      long onRenderedFirstFrameCallback,
      long onProgressCallback,
      long onErrorCallback) {
    this.managed = callback;
    this.onFBProjectionChangedCallback = onFBProjectionChangedCallback;
    this.onFBStereoModeChangedCallback = onFBStereoModeChangedCallback;
    this.onAudioChannelConfigurationChangedCallback = onAudioChannelConfigurationChangedCallback;
    this.onPlayerStateChangedCallback = onPlayerStateChangedCallback;
    this.onVideoSizeChangedCallback = onVideoSizeChangedCallback;
    this.onRenderedFirstFrameCallback = onRenderedFirstFrameCallback;
    this.onProgressCallback = onProgressCallback;
    this.onErrorCallback = onErrorCallback;
  }

  /**
   * Posted so it is ordered with the logging setup that reads loggingExtra. It also resets the
   * per-video projection and audio channel label.
   */
  public void setLoggingExtra(final HashMap<String, String> newLoggingExtra) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        loggingExtra = newLoggingExtra;
        videoId = loggingExtra.get(StateBasedLoggingExtra.VIDEO_ID.toString());
        projection = null;
        audioChConf = StateBasedLoggingExtra.AUDIO_CH_CONF_STEREO;
        // log projection params only if the player format is full screen
        shouldUpdateProjection = StateBasedLoggingExtra.PLAYER_FORMAT_FULL_SCREEN.toString().equals(
            loggingExtra.get(StateBasedLoggingExtra.PLAYER_FORMAT.toString()));
      }
    });
  }

  /**
   * Fills the shared payload for this event and sends it. It needs the jsonObject made by an
   * earlier play's logging setup. Each optional key is either set or removed, so the payload
   * describes only this event.
   */
  public void logEvent(
      StateBasedLoggingEvent loggingEvent,
      long currentPositionMs,
      long videoLastStartTimeMs,
      int stallCount,
      long firstStallTimeMs,
      long stallTimeMs,
      String playingState,
      String videoPlayReason,
      String error) {
    // Sequence numbers are counted separately for each videoId.
    int seqNum = SequenceNumberCache.get().getNextSequenceNumber(videoId);
    putJson(StateBasedLoggingExtra.SEQ_NUM, Integer.toString(seqNum));
    putJson(StateBasedLoggingExtra.VIDEO_TIME_POSITION, getSecondsString(currentPositionMs));
    putJson(StateBasedLoggingExtra.VIDEO_LAST_START_TIME_POSITION,
        getSecondsString(videoLastStartTimeMs));
    // Milliseconds since the application launch time that AkiraApplication reports.
    putJson(StateBasedLoggingExtra.TIME_FROM_LAUNCH_MS,
        Long.toString(System.currentTimeMillis() - AkiraApplication.getLaunchTime()));
    // Projection is sent only for full-screen players, and only once a non-empty value is known.
    if (shouldUpdateProjection && projection != null && !projection.isEmpty()) {
      putJson(StateBasedLoggingExtra.PROJECTION, projection);
    }
    putJson(StateBasedLoggingExtra.AUDIO_CH_CONF, audioChConf);

    if (playingState != null && !playingState.isEmpty()) {
      putJson(StateBasedLoggingExtra.STATE, playingState);
    } else {
      removeJson(StateBasedLoggingExtra.STATE);
    }
    // A non-empty play reason also brings the load control subreason and the two bitrate values
    // saved by setIsAdaptiveLoaded.
    if (videoPlayReason != null && !videoPlayReason.isEmpty()) {
      putJson(StateBasedLoggingExtra.VIDEO_PLAY_REASON, videoPlayReason);
      putJson(StateBasedLoggingExtra.VIDEO_PLAY_SUBREASON,
          isAdaptiveLoaded ? StateBasedLoggingExtra.VIDEO_PLAY_SUBREASON_ADAPTIVE_LOAD_CONTROL :
              StateBasedLoggingExtra.VIDEO_PLAY_SUBREASON_DEFAULT_LOAD_CONTROL);
      putJson(StateBasedLoggingExtra.CLIENT_BANDWIDTH,
          Long.toString(startBitrateEstimate));
      putJson(StateBasedLoggingExtra.CLIENT_VIDEO_BANDWIDTH,
          Long.toString(startBitrate));
    } else {
      removeJson(StateBasedLoggingExtra.VIDEO_PLAY_REASON);
      removeJson(StateBasedLoggingExtra.VIDEO_PLAY_SUBREASON);
      removeJson(StateBasedLoggingExtra.CLIENT_BANDWIDTH);
      removeJson(StateBasedLoggingExtra.CLIENT_VIDEO_BANDWIDTH);
    }
    // A stall count of zero drops all three stall fields instead of sending zeros.
    if (stallCount == 0) {
      removeJson(StateBasedLoggingExtra.STALL_COUNT);
      removeJson(StateBasedLoggingExtra.FIRST_STALL_TIME);
      removeJson(StateBasedLoggingExtra.STALL_TIME);
    } else {
      putJson(StateBasedLoggingExtra.STALL_COUNT, Integer.toString(stallCount));
      putJson(StateBasedLoggingExtra.FIRST_STALL_TIME, getSecondsString(firstStallTimeMs));
      putJson(StateBasedLoggingExtra.STALL_TIME, getSecondsString(stallTimeMs));
    }

    if (error == null) {
      removeJson(StateBasedLoggingExtra.ERROR);
    } else {
      putJson(StateBasedLoggingExtra.ERROR, error);
    }

    xAnalytics.logEvent(loggingEvent.toString(), jsonObject.toString(), EVENT_EXTRA_KEYS);
  }

  /**
   * Converts milliseconds to seconds as a float string; for example 1500 gives "1.5" and 250 gives
   * "0.25".
   */
  private String getSecondsString(long millis) {
    return Float.toString(millis / 1000f);
  }

  /**
   * A failed put is sent to ErrorReporter, and the event goes out without that key.
   */
  private void putJson(StateBasedLoggingExtra key, String value) {
    try {
      jsonObject.put(key.toString(), value);
    } catch (JSONException e) {
      ErrorReporter.getInstance().handleException(e);
    }
  }

  private void removeJson(StateBasedLoggingExtra key) {
    jsonObject.remove(key.toString());
  }

  /**
   * Each step posts to the handler: teardown, logging setup, renderer parameters, then prepare.
   * They run in that order, so the old playback is stopped before the new source is prepared.
   */
  public void play(String url, long startPositionMs, long durationMs, boolean loop) {
    stop();
    prepareLogging(StateBasedLoggingExtra.STREAMING_FORMAT_PROGRESSIVE, startPositionMs);
    resetAudioRendererType();
    setupAudioRenderer();
    // The URL is parsed and the source created on the caller's thread. Only prepare runs on the
    // handler thread.
    MediaSource mediaSource = extractorMediaSourceFactory.createMediaSource(Uri.parse(url));
    prepareSource(mediaSource, startPositionMs, durationMs, loop);
  }

  /**
   * A manifest that starts with "http" is loaded as a URL, which covers "https" too. Any other
   * text is parsed as inline manifest XML.
   */
  public void playDash(
      String dashManifest,
      long startPositionMs,
      long durationMs,
      boolean loop) {

    stop();
    prepareLogging(StateBasedLoggingExtra.STREAMING_FORMAT_DASH, startPositionMs);
    resetAudioRendererType();
    setupAudioRenderer();
    MediaSource mediaSource;
    if (dashManifest.startsWith("http")) {
      mediaSource = cachedDashMediaSourceFactory.createMediaSource(Uri.parse(dashManifest));

    } else {
      DashManifest dashManifestParsed = null;
      try {
        InputStream inputStream = new ByteArrayInputStream(
            dashManifest.getBytes(StandardCharsets.UTF_8));
        // Parsing happens here on the caller's thread with Uri.EMPTY as base. The parser's
        // listener callbacks fire during this call, so the projection, stereo mode and audio
        // layout are applied before the source is prepared.
        dashManifestParsed = akiraDashManifestParser.parse(Uri.EMPTY, inputStream);
      } catch (IOException e) {
        // On failure the error goes to native, the state machine and ErrorReporter, and nothing is
        // prepared. The stop and logging setup already posted still run.
        nativeOnError(onErrorCallback, managed, e.getMessage());
        postLogError(e.getMessage());
        ErrorReporter.getInstance().handleException(e);
        return;
      }
      mediaSource = cachedDashMediaSourceFactory.createMediaSource(dashManifestParsed);
    }
    prepareSource(mediaSource, startPositionMs, durationMs, loop);
  }

  /**
   * Live playback uses neither clipping nor looping. The logging start position is 0.
   */
  public void playLive(String manifestUrl, String audioOverrideManifest) {
    stop();
    prepareLogging(StateBasedLoggingExtra.STREAMING_FORMAT_DASH, 0);
    resetAudioRendererType();
    setupAudioRenderer();
    // A failed override parse is reported but does not stop the live stream from being prepared.
    if (audioOverrideManifest != null && !audioOverrideManifest.isEmpty()) {
      try {
        InputStream inputStream = new ByteArrayInputStream(
            audioOverrideManifest.getBytes(StandardCharsets.UTF_8));
        // The parsed result is unused; parsing only notifies the parser's listener.
        akiraDashManifestParser.parse(Uri.EMPTY, inputStream);
      } catch (IOException e) {
        nativeOnError(onErrorCallback, managed, e.getMessage());
        postLogError(e.getMessage());
        ErrorReporter.getInstance().handleException(e);
      }
    }
    // The live factory reads through the plain dataSourceFactory, not the cached one.
    MediaSource mediaSource = liveDashMediaSourceFactory.createMediaSource(Uri.parse(manifestUrl));
    play(mediaSource);
  }

  /**
   * Posts the per-play logging setup. This runnable must run before logEvent or postLogError,
   * which rely on the jsonObject and state machine it creates.
   */
  private void prepareLogging(
      final String streamingFormat,
      final long startPositionMs) {

    final VideoPlayer player = this;
    handler.post(new Runnable() {
      @Override
      public void run() {
        String videoPlayReason = null;
        Set<Map.Entry<String, String>> extraEntrySet = loggingExtra.entrySet();
        // A fresh payload for each play, so keys copied from a previous video's extras do not
        // carry over.
        jsonObject = new JSONObject();
        putJson(StateBasedLoggingExtra.STREAMING_FORMAT, streamingFormat);
        try {
          for (Map.Entry<String, String> extraEntry : extraEntrySet) {
            String key = extraEntry.getKey();
            String value = extraEntry.getValue();
            // Projection and play reason are taken out of the extras instead of copied into the
            // payload. Other entries with empty values are skipped.
            if (key.equals(StateBasedLoggingExtra.PROJECTION.toString())) {
              projection = value;
            } else if (key.equals(StateBasedLoggingExtra.VIDEO_PLAY_REASON.toString())) {
              videoPlayReason = value;
            } else if (!value.isEmpty()) {
              jsonObject.put(key, value);
            }
          }
        } catch (JSONException e) {
          ErrorReporter.getInstance().handleException(e);
        }
        playerStateMachine = new PlayerStateMachine(handler, player, startPositionMs,
            videoPlayReason);
        // Stored so stop can cancel it. The task only posts to the handler, which keeps progress
        // and ticks on the player thread.
        timerTask = new TimerTask() {
          @Override
          public void run() {
            handler.post(new Runnable() {
              @Override
              public void run() {
                callProgressCallback();
                if (playerStateMachine != null) {
                  playerStateMachine.tick();
                }
              }
            });
          }
        };
        // No initial delay, so the first progress report comes at once. With fixed-rate
        // scheduling, late runs fire back to back to catch up.
        timer.scheduleAtFixedRate(timerTask, 0, TIMER_INTERVAL_MS);
      }
    });
  }

  /**
   * Positions are converted from milliseconds to microseconds. For example, start 2000 and
   * duration 3000 give a clip from 2,000,000 to 5,000,000 µs. A duration of 0 or less plays to the
   * end of the source.
   */
  private void prepareSource(
      MediaSource mediaSource,
      long startPositionMs,
      long durationMs,
      boolean loop) {

    long startPositionUs = startPositionMs * 1000;
    long endPositionUs;
    if (durationMs <= 0) {
      endPositionUs = C.TIME_END_OF_SOURCE;
    } else {
      endPositionUs = (startPositionMs + durationMs) * 1000;
    }
    // Clipping is always applied, even for a start of 0 and no duration.
    mediaSource = new ClippingMediaSource(mediaSource, startPositionUs, endPositionUs);
    if (loop) {
      // Looping wraps the clip, so each loop restarts at the start position, not at the media's
      // beginning.
      mediaSource = new LoopingMediaSource(mediaSource);
    }
    play(mediaSource);
  }

  /**
   * Runs after the runnable that prepareLogging posted, so the error reaches this video's state
   * machine.
   */
  private void postLogError(final String error) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // playerStateMachine was set by the logging runnable queued ahead of this one.
        playerStateMachine.logError(error);
      }
    });
  }

  private void play(final MediaSource mediaSource) {
    // Registered with the handler, so onLoadError arrives on the player thread.
    mediaSource.addEventListener(handler, this);
    handler.post(new Runnable() {
      @Override
      public void run() {
        exoPlayer.prepare(mediaSource);
        // Playback starts as soon as the player is ready.
        exoPlayer.setPlayWhenReady(true);
      }
    });
  }

  /**
   * Pauses the player, then suspends the audio engine if it is in use.
   */
  public void pause() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        exoPlayer.setPlayWhenReady(false);
        if (usingAudioEngine) {
          audioEngine.suspend();
        }
      }
    });
  }

  /**
   * Restarts the engine before the player resumes, the reverse of the pause order.
   */
  public void resume() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (usingAudioEngine) {
          audioEngine.start();
        }
        exoPlayer.setPlayWhenReady(true);
      }
    });
  }

  /**
   * Posts the state machine's idle event, as for Player.STATE_IDLE, before tearing down.
   * purge drops the cancelled task from the Timer's queue. usingAudioEngine is cleared so the next
   * play decides again whether the engine is used.
   */
  public void stop() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The event goes to the outgoing video's state machine. Before the first play the machine
        // is null and nothing is posted.
        postStateMachineEvent(PlayerStateMachine.EVENT_EXOPLAYER_IDLE);
        if (timerTask != null) {
          timerTask.cancel();
          timerTask = null;
        }
        timer.purge();
        // Stops the player and drops its source. The next play prepares a new one.
        exoPlayer.stop();
        if (usingAudioEngine) {
          audioEngine.suspend();
          usingAudioEngine = false;
        }
      }
    });
  }

  /**
   * position is a fraction of the duration, clamped to 0..1. For example, 0.25 of a 60,000 ms
   * duration seeks to 15,000 ms, and -0.5 seeks to 0.
   */
  public void seekTo(final float position) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        long seekPosition = (long) (exoPlayer.getDuration() *
            Math.min(1.0f, Math.max(0.0f, position)));
        exoPlayer.seekTo(seekPosition);
        // Posted after the seek call so the state machine learns the seek was requested.
        postStateMachineEvent(PlayerStateMachine.EVENT_SCRUBBED);
      }
    });
  }

  /**
   * Reapplied at once on the caller's thread. This also resends the channel configuration to
   * native. An engine already started stays running.
   */
  public void setAudioDisabled(boolean audioDisabled) {
    this.audioDisabled = audioDisabled;
    setupAudioRenderer();
  }

  public boolean isAudioDisabled() {
    return audioDisabled;
  }

  private void resetAudioRendererType() {
    audioRendererType = AUDIO_RENDERER_DEFAULT;
  }

  /**
   * Works out the channel configuration and sends it to native on the caller's thread, then posts
   * the renderer switch. For example, 360 with TBE_6 sends 4, and default sends 1. Audio disabled
   * turns off both renderers. Otherwise only the renderer of the current type stays on.
   */
  private void setupAudioRenderer() {
    int audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_NONE;
    switch (audioRendererType) {
      case AUDIO_RENDERER_360:
        // channelMap is set in the same call that sets the type to AUDIO_RENDERER_360.
        switch (channelMap) {
          case TBE_8_2:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_TBE_8_2;
            break;
          case TBE_8:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_TBE_8;
            break;
          case TBE_6_2:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_TBE_6_2;
            break;
          case TBE_6:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_TBE_6;
            break;
          case TBE_4_2:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_TBE_4_2;
            break;
          case TBE_4:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_TBE_4;
            break;
          case AMBIX_4:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_AMBIX_4;
            break;
          default:
            audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_NONE;
        }
        break;
      case AUDIO_RENDERER_DEFAULT:
        audioChannelConfiguration = AUDIO_CHANNEL_CONFIGURATION_STEREO;
        break;
    }
    nativeOnAudioChannelConfigurationChanged(onAudioChannelConfigurationChangedCallback,
        managed, audioChannelConfiguration);
    // The flags are computed before posting, so the runnable applies the state at call time.
    final boolean defaultRendererDisabled = audioDisabled ||
        audioRendererType != AUDIO_RENDERER_DEFAULT;
    final boolean audio360RendererDisabled = audioDisabled ||
        audioRendererType != AUDIO_RENDERER_360;

    handler.post(new Runnable() {
      @Override
      public void run() {
        // Builds on the current parameters, so other selector settings are kept and only the two
        // audio renderers change.
        trackSelector.setParameters(trackSelector.buildUponParameters()
            .setRendererDisabled(audioRenderers[AUDIO_RENDERER_360], audio360RendererDisabled)
            .setRendererDisabled(audioRenderers[AUDIO_RENDERER_DEFAULT], defaultRendererDisabled));
      }
    });
  }

  /**
   * Posted, so any thread may ask for a progress report.
   */
  public void requestProgress() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        callProgressCallback();
      }
    });
  }

  /**
   * Must run on the handler thread. It sends duration, position within the current period and
   * buffered position, all in milliseconds.
   */
  private void callProgressCallback() {
    nativeOnProgress(onProgressCallback, managed, exoPlayer.getDuration(),
        getCurrentPositionMs(), getCurrentBufferPositionMs());
  }

  public void setAudioEngineListenerRotation(float[] rotMat) {

    // Anything but a 16-element matrix, or a call before setAudioEngine, is ignored. The call is
    // not posted and goes straight to the engine.
    if (audioEngine != null && rotMat.length == 16) {
      // Forward uses elements 8 to 10 with the first two negated. Up uses elements 4 to 6 with the
      // last one negated.
      TBVector newForward = new TBVector(-rotMat[8], -rotMat[9], rotMat[10]);
      TBVector newUp = new TBVector(rotMat[4], rotMat[5], -rotMat[6]);
      audioEngine.setListenerRotation(newForward, newUp);
    }
  }

  long getCurrentBufferPositionMs() {
    return exoPlayer.getBufferedPosition();
  }

  /**
   * Turns the window position into a position within the current period by subtracting the
   * period's offset in the window. For example, window position 1,500 with a period offset of
   * -2,000 gives 3,500. An empty timeline returns the raw position.
   */
  long getCurrentPositionMs() {
    long position = exoPlayer.getCurrentPosition();
    Timeline timeline = exoPlayer.getCurrentTimeline();
    if (!timeline.isEmpty()) {
      position -= timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), period)
          .getPositionInWindowMs();
    }
    return position;
  }

  /**
   * Does nothing before the first play has created a state machine.
   */
  private void postStateMachineEvent(int stateMachineEvent) {
    if (playerStateMachine != null) {
      playerStateMachine.postEvent(stateMachineEvent);
    }
  }

  /**
   * Not posted. logEvent reads these values the next time it gets a play reason.
   */
  void setIsAdaptiveLoaded(boolean isAdaptiveLoaded, long startBitrateEstimate, long startBitrate) {
    this.isAdaptiveLoaded = isAdaptiveLoaded;
    this.startBitrateEstimate = startBitrateEstimate;
    this.startBitrate = startBitrate;
  }

  //
  // Listeners
  //

  /**
   *  AkiraDashManifestParser.Listener.
   */

  @Override
  public void onFBProjectionParsed(String fbProjection) {
    // Native code may return a replacement projection. A null return keeps the current value.
    String projection = nativeOnFBProjectionChanged(
        onFBProjectionChangedCallback, managed, fbProjection);
    if (projection != null) {
      this.projection = projection;
    }
  }

  @Override
  public void onFBStereoModeParsed(String fbStereoMode) {
    nativeOnFBStereoModeChanged(onFBStereoModeChangedCallback, managed, fbStereoMode);
  }

  /**
   * Switches this video to the 360 renderer and records the layout and its logging label. It then
   * posts the engine start unless audio is disabled, and reapplies the renderer selection so the
   * 360 renderer is enabled.
   */
  @Override
  public void onAudioChannelConfigurationParsed(final ChannelMap channelMap, String audioChConf) {
    this.audioRendererType = AUDIO_RENDERER_360;
    this.channelMap = channelMap;
    this.audioChConf = audioChConf;
    handler.post(new Runnable() {
      @Override
      public void run() {
        // audioDisabled is checked when the runnable runs, not when the layout was parsed.
        if(!audioDisabled) {
          usingAudioEngine = true;
          audio360Sink.setChannelMap(channelMap);
          // Replaces any previous listener, so only the current video reports engine errors.
          audioEngine.setEventListener(new EventListener() {
            @Override
            public void onNewEvent(Event event) {
              // Only buffer underrun and queue starvation are reported, and both go to the state
              // machine and ErrorReporter. Other events are ignored.
              switch (event) {
                case ERROR_BUFFER_UNDERRUN:
                case ERROR_QUEUE_STARVATION:
                  String errorMessage;
                  if (event == Event.ERROR_BUFFER_UNDERRUN) {
                    errorMessage = "Audio360 buffer underrun";
                  } else {
                    errorMessage = "Audio360 queue starvation";
                  }
                  playerStateMachine.logError(errorMessage);
                  ErrorReporter.getInstance().handleException(
                      new RuntimeException(errorMessage));
              }
            }

            @Override
            public void onNewEvent(Event event, AudioObject audioObject) { }
          });
          audioEngine.start();
        }
      }
    });
    setupAudioRenderer();
  }

  /**
   * Player.EventListener.
   */

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    // nop
  }

  @Override
  public void onTracksChanged(
      TrackGroupArray trackGroupArray,
      TrackSelectionArray trackSelectionArray) {
    // nop
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
    // nop
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Maps ExoPlayer states to state machine events. Any other state is only reported. Each
    // non-idle state also pushes a progress update to native.
    switch (playbackState) {
      case Player.STATE_IDLE:
        postStateMachineEvent(PlayerStateMachine.EVENT_EXOPLAYER_IDLE);
        break;
      case Player.STATE_BUFFERING:
        postStateMachineEvent(PlayerStateMachine.EVENT_EXOPLAYER_BUFFERING);
        requestProgress();
        break;
      case Player.STATE_READY:
        // READY splits on playWhenReady, so the state machine can tell playing from paused.
        if (playWhenReady) {
          postStateMachineEvent(PlayerStateMachine.EVENT_EXOPLAYER_READY_WITH_PLAY);
        } else {
          postStateMachineEvent(PlayerStateMachine.EVENT_EXOPLAYER_READY_WITH_PAUSE);
        }
        requestProgress();
        break;
      case Player.STATE_ENDED:
        postStateMachineEvent(PlayerStateMachine.EVENT_EXOPLAYER_ENDED);
        requestProgress();
        break;
      default:
        ErrorReporter.getInstance().handleException(
            new UnsupportedOperationException("Unimplemented state " + playbackState));
        break;
    }
  }

  /**
   * Forwards playerState unchanged to the native state callback.
   */
  public void callOnPlayerStateChanged(int playerState) {
    nativeOnPlayerStateChanged(onPlayerStateChangedCallback, managed, playerState);
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
    // nop
  }

  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    // nop
  }

  /**
   * Unwraps the cause that matches the error type for the message and the report. An unknown type
   * reports the wrapper itself, described by its class name. Native, the state machine and
   * ErrorReporter are told in that order.
   */
  @Override
  public void onPlayerError(ExoPlaybackException e) {
    String error;
    Exception exception = e;
    switch (e.type) {
      case ExoPlaybackException.TYPE_SOURCE:
        exception = e.getSourceException();
        error = "Source error: " + exception.getMessage();
        break;
      case ExoPlaybackException.TYPE_RENDERER:
        exception = e.getRendererException();
        error = "Renderer error: " + exception.getMessage();
        break;
      case ExoPlaybackException.TYPE_UNEXPECTED:
        exception = e.getUnexpectedException();
        error = "Internal runtime error: " + exception.getMessage();
        break;
      default:
        error = "Unimplemented error: " + e.getClass().getSimpleName();
        break;
    }
    nativeOnError(onErrorCallback, managed, error);
    playerStateMachine.logError(error);
    ErrorReporter.getInstance().handleException(exception);
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
    // nop
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    // nop
  }

  /**
   * Sends progress after a seek completes, so native sees the new position without waiting for the
   * next tick.
   */
  @Override
  public void onSeekProcessed() {
    requestProgress();
  }

  /**
   * VideoListener.
   */

  @Override
  public void onVideoSizeChanged(
      int width,
      int height,
      int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {

    // Rotation and pixel aspect ratio are not passed on, only the texture name and frame size.
    nativeOnVideoSizeChanged(onVideoSizeChangedCallback, managed, texName, width, height);
  }

  @Override
  public void onRenderedFirstFrame() {
    nativeOnRenderedFirstFrame(onRenderedFirstFrameCallback, managed);
  }

  /**
   * MediaSourceEventListener.
   */

  @Override
  public void onLoadError(
      int windowIndex,
      MediaSource.MediaPeriodId mediaPeriodId,
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData,
      IOException error,
      boolean wasCanceled) {

    // Every load error goes to native, the current state machine and ErrorReporter, in that order.
    nativeOnError(onErrorCallback, managed, error.getMessage());
    playerStateMachine.logError(error.getMessage());
    ErrorReporter.getInstance().handleException(error);
  }

  // native
  private static native void nativeOnVideoSizeChanged(
      long callback,
      long videoPlayer,
      int texName,
      int width,
      int height);

  /**
   * configuration is one of the AUDIO_CHANNEL_CONFIGURATION_* codes.
   */
  private static native void nativeOnAudioChannelConfigurationChanged(
      long callback,
      long videoPlayer,
      int configuration);

  private static native void nativeOnFBStereoModeChanged(
      long callback,
      long videoPlayer,
      String fbStereoMode);

  /**
   * Returns the projection to keep, or null to leave the current one.
   */
  private static native String nativeOnFBProjectionChanged(
      long callback,
      long videoPlayer,
      String fbProjection);

  private static native void nativeOnRenderedFirstFrame(
      long callback,
      long videoPlayer);

  private static native void nativeOnPlayerStateChanged(
      long callback,
      long videoPlayer,
      int playerState);

  /**
   * All three times are in milliseconds, and the position is period-relative as computed by
   * getCurrentPositionMs.
   */
  private static native void nativeOnProgress(
      long callback,
      long videoPlayer,
      long durationMs,
      long positionMs,
      long bufferedPositionMs);

  private static native void nativeOnError(
      long callback,
      long videoPlayer,
      String errorMessage);
}
