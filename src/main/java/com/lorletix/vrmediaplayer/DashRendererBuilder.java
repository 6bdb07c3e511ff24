/*
 * Builds the ExoPlayer renderers for one DASH stream: video, audio and an optional view-prediction
 * track, handed back through a RendererBuilderCallback. DashRendererBuilder holds fixed settings
 * plus optional analytics and meters, and each buildRenderers call cancels the previous
 * AsyncRendererBuilder and starts a new one. That builder either parses a supplied MPD string at
 * once or fetches the manifest asynchronously on the player's main looper. A dynamic manifest with
 * a UtcTiming element first resolves a clock offset. onManifestUnsafe then creates the DRM session
 * manager, cache, chunk and sample sources and renderers, and reports them or an error with the
 * caller's callbackId.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.dash.mpd.UtcTimingElement;
import com.google.android.exoplayer.dash.mpd.UtcTimingElementResolver;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.cache.Cache;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveChunkSampleSource;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveDashChunkSource;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportEvaluator;
import com.lorletix.vrmediaplayer.adaptive.HeadOrientationAccuracyMeter;
import com.lorletix.vrmediaplayer.adaptive.LoadTimeAccuracyMeter;
import com.lorletix.vrmediaplayer.adaptive.TimeBasedViewportOptimizedEvaluator;
import com.lorletix.vrmediaplayer.adaptive.ViewPredictionTrackRenderer;
import com.lorletix.vrmediaplayer.adaptive.ViewportOptimizedEvaluator;
import com.lorletix.vrmediaplayer.audio.AudioChannelLayout;
import com.lorletix.vrmediaplayer.audio.AudioChannelLayoutMpdParser;
import com.lorletix.vrmediaplayer.audio.AudioRendererFactory;
import com.lorletix.vrmediaplayer.audio.AudioSpatializerController;
import com.lorletix.vrmediaplayer.drm.OfflineDrmSessionManager;
import com.lorletix.vrmediaplayer.mpd.VrMediaPresentationDescriptionParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance builds renderers for one URL, and every buildRenderers call replaces the in-flight
 * AsyncRendererBuilder; the optional analytics and meters are kept here so the next builder
 * receives them, and setters also forward them to the current builder.
 */
class DashRendererBuilder implements VrMediaPlayer.RendererBuilder {
    public static final String TAG = "DashRendererBuilder";

    /**
     * Multiplied by BUFFER_SEGMENT_SIZE to give the video sample source's buffer contribution:
     * 2000 × 65536 = 131,072,000 bytes.
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 2000;
    /**
     * Audio buffer contribution in the same units: 300 × 65536 = 19,660,800 bytes.
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 300;
    /**
     * Live edge latency handed to both live DashChunkSources, video and audio.
     */
    private static final int LIVE_EDGE_LATENCY_MS = 30000;
    /**
     * Allocation size of the DefaultAllocator behind the shared LoadControl, and the unit both
     * buffer sizes are counted in.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Evaluated in int arithmetic as 536,870,912, which fits below 2^31 before widening to long;
     * it caps the least-recently-used evictor of the on-disk cache.
     */
    private static final long CACHE_SIZE = 512 * 1024 * 1024;
    /**
     * Dropped-frame count passed to both video renderer constructors as the reporting threshold.
     */
    private static final int MINIMUM_AMOUNT_OF_DROPPED_FRAMES_TO_REPORT = 10;

    // Initial bitrate and response time estimates for the format evaluators.
    private static final double MAX_INITIAL_BITRATE_MBPS = 3.0;
    /**
     * Used instead of the 3.0 value when the URL is not a network URL; 2000.0 × 1e6 =
     * 2,000,000,000 still fits the int cast, whose limit is 2,147,483,647.
     */
    private static final double LOCAL_INITIAL_BITRATE_MBPS = 2000.0;
    /**
     * 1.5 seconds; replaced by 0 for non-network URLs and passed only to the viewport evaluators.
     */
    private static final long INITIAL_RESPONSE_TIME_US = 1500000L;

    // FormatEvaluator bandwidth fraction
    private static final float BANDWIDTH_FRACTION = 0.75f;

    // AdaptiveViewportEvaluator configuration
    private static final double GOP_FRACTION_TO_PLAY = 1.0f;

    // FormatEvaluator duration parameters
    private static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10000;
    /**
     * This and its neighbours configure only the standard AdaptiveEvaluator of the non-viewport,
     * non-live video path.
     */
    private static final int MAX_DURATION_FOR_QUALITY_DECREASE_MS = 25000;
    /**
     * Applies to the non-viewport AdaptiveEvaluator, like the two durations above.
     */
    private static final int MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25000;

    /**
     * Property name written on the streaming DRM session manager when a non-empty security level
     * was supplied.
     */
    private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";

    /**
     * The player supplies the context, main handler, cache directory, experiment flags, resolution
     * filter and event listeners used throughout building.
     */
    private final VrMediaPlayer vrMediaPlayer;
    private final String url;
    private final String manifestPlaylist;
    private final String viewPredictionUrl;
    private final String drmSecurityLevel;
    private final MediaDrmCallback drmCallback;
    private final boolean useAdaptiveViewport;
    private final OfflineDrmSessionManager.EventListener offlineDrmSessionListener;
    private final AudioSpatializerController audioSpatializerController;
    private final boolean isLiveManifest;
    /**
     * Assigned only in the constructor; each video, audio and view-prediction data source is
     * created through it.
     */
    private DataSourceProvider dataSourceProvider;
    /**
     * Builder started by the latest buildRenderers call; null before the first call and after
     * cancel.
     */
    private AsyncRendererBuilder currentAsyncBuilder;
    /**
     * This and the four fields below may stay null; the build code checks the analytics for null
     * before use and passes the meters on as they are.
     */
    private VrMediaPlayer.PlayerAnalytics playerAnalytics;
    private VrMediaPlayer.AdaptiveViewportAnalytics adaptiveViewportAnalytics;
    private BandwidthMeter bandwidthMeter;
    private HeadOrientationAccuracyMeter headOrientationAccuracyMeter;
    private LoadTimeAccuracyMeter loadTimeAccuracyMeter;

    /**
     * Only stores settings; nothing is fetched or parsed until buildRenderers.
     */
    DashRendererBuilder(VrMediaPlayer vrMediaPlayer, String url,
                        String manifestPlaylist, String viewPredictionUrl, String drmSecurityLevel,
                        MediaDrmCallback drmCallback, boolean useAdaptiveViewport,
                        OfflineDrmSessionManager.EventListener offlineDrmSessionListener,
                        AudioSpatializerController audioSpatializerController,
                        DataSourceProvider dataSourceProvider, boolean isLiveManifest) {
        this.vrMediaPlayer = vrMediaPlayer;
        this.url = url;
        this.manifestPlaylist = manifestPlaylist;
        this.viewPredictionUrl = viewPredictionUrl;
        this.drmSecurityLevel = drmSecurityLevel;
        this.drmCallback = drmCallback;
        this.useAdaptiveViewport = useAdaptiveViewport;
        this.offlineDrmSessionListener = offlineDrmSessionListener;
        this.audioSpatializerController = audioSpatializerController;
        this.dataSourceProvider = dataSourceProvider;
        this.isLiveManifest = isLiveManifest;
        if (this.isLiveManifest) {
            VrLog.d(TAG, "DashRendererBuilder loading Live DASH manifest");
        }
    }

    /**
     * Returns this for chaining; forwarding to the in-flight builder matters only if that builder
     * has not yet reached onManifestUnsafe, where the value is read.
     */
    DashRendererBuilder setPlayerAnalytics(VrMediaPlayer.PlayerAnalytics playerAnalytics) {
        this.playerAnalytics = playerAnalytics;
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.setPlayerAnalytics(playerAnalytics);
        }
        return this;
    }

    /**
     * Same forwarding rule as setPlayerAnalytics.
     */
    DashRendererBuilder setAdaptiveViewportAnalytics(VrMediaPlayer.AdaptiveViewportAnalytics
                                                             adaptiveViewportAnalytics) {
        this.adaptiveViewportAnalytics = adaptiveViewportAnalytics;
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.setAdaptiveViewportAnalytics(adaptiveViewportAnalytics);
        }
        return this;
    }

    /**
     * The meter is given to every data source and evaluator made later, so it must be set before
     * the manifest arrives to be used.
     */
    DashRendererBuilder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.setBandwidthMeter(bandwidthMeter);
        }
        return this;
    }

    /**
     * Read only by the time-based viewport evaluator.
     */
    DashRendererBuilder setHeadOrientationAccuracyMeter(HeadOrientationAccuracyMeter
                                                                headOrientationAccuracyMeter) {
        this.headOrientationAccuracyMeter = headOrientationAccuracyMeter;
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.setHeadOrientationAccuracyMeter(headOrientationAccuracyMeter);
        }
        return this;
    }

    /**
     * Forwards before storing, which has the same outcome as the other setters.
     */
    DashRendererBuilder setLoadTimeAccuracyMeter(LoadTimeAccuracyMeter loadTimeAccuracyMeter) {
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.setLoadTimeAccuracyMeter(loadTimeAccuracyMeter);
        }
        this.loadTimeAccuracyMeter = loadTimeAccuracyMeter;
        return this;

    }

    /**
     * Sets the old builder's canceled flag, which its four async callbacks check on entry, and
     * drops the reference so the next build starts fresh.
     */
    public void cancel() {
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.cancel();
            currentAsyncBuilder = null;
        }
    }

    @Override
    public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
        // Cancelling first keeps a stale manifest load from reporting to the callback alongside
        // the new build.
        cancel();
        currentAsyncBuilder = new AsyncRendererBuilder(vrMediaPlayer, url, manifestPlaylist,
                viewPredictionUrl, drmSecurityLevel, drmCallback, useAdaptiveViewport,
                offlineDrmSessionListener, audioSpatializerController, dataSourceProvider,
                isLiveManifest, playerAnalytics, adaptiveViewportAnalytics, bandwidthMeter,
                headOrientationAccuracyMeter, loadTimeAccuracyMeter, callback, callbackId);
        // With a supplied, non-live MPD string, init builds synchronously, so the callback may run
        // before buildRenderers returns.
        currentAsyncBuilder.init();
    }

    /**
     * Logs the manifest in 200-character pieces so long lines survive the log limit; a
     * 450-character playlist prints as 200, 200 and 50 characters, and an empty one prints only
     * the two markers.
     */
    private static void dumpManifestToLogcat(String manifestPlaylist) {
        VrLog.d(TAG, "----- BEGIN DASH PLAYLIST -----");
        String logPlaylist = manifestPlaylist;
        int lineLength;
        while (logPlaylist.length() > 0) {
            lineLength = Math.min(200, logPlaylist.length());
            VrLog.d(TAG, logPlaylist.substring(0, lineLength));
            logPlaylist = logPlaylist.substring(lineLength);
        }
        VrLog.d(TAG, "----- END DASH PLAYLIST -----");
    }

    /**
     * Runs one build attempt; it is the manifest fetcher's and the UtcTiming resolver's callback,
     * and every failure ends in onRenderersError with the stored callbackId.
     */
    private static final class AsyncRendererBuilder implements
            ManifestFetcher.ManifestCallback<MediaPresentationDescription>, UtcTimingElementResolver
                    .UtcTimingCallback {
        /**
         * Passed to the manifest source and to every createDataSource call, so all requests carry
         * the same user agent.
         */
        private final String userAgent = "oculus.VrMediaPlayer";
        /**
         * Shared by the manifest fetcher and the UtcTiming resolver.
         */
        private final UriDataSource manifestDataSource;

        private final AudioSpatializerController audioSpatializerController;
        private final VrMediaPlayer vrMediaPlayer;
        private final String url;
        private final String manifestPlaylist;
        private final String viewPredictionUrl;
        private final String drmSecurityLevel;
        private final MediaDrmCallback drmCallback;
        private final boolean useAdaptiveViewport;
        private final OfflineDrmSessionManager.EventListener offlineDrmSessionListener;
        private final boolean isLiveManifest;
        private ManifestFetcher<MediaPresentationDescription> manifestFetcher;
        private VrMediaPresentationDescriptionParser parser;
        private VrMediaPlayer.RendererBuilderCallback callback;
        /**
         * Non-null only when a supplied MPD string parsed for channel layouts; otherwise the audio
         * layout falls back to UNKNOWN.
         */
        private AudioChannelLayoutMpdParser audioChannelLayoutMpdParser;
        /**
         * Set by init for a supplied string or by onSingleManifest for a fetched one, before any
         * renderer is built.
         */
        private MediaPresentationDescription manifest;
        /**
         * Zero unless onTimestampResolved stores a value; read only by the live DashChunkSources.
         */
        private long elapsedRealtimeOffset;
        /**
         * Set by cancel and checked only on entry to the async callbacks.
         */
        private boolean canceled;
        private int callbackId;
        private DataSourceProvider dataSourceProvider;
        private VrMediaPlayer.PlayerAnalytics playerAnalytics;
        private VrMediaPlayer.AdaptiveViewportAnalytics adaptiveViewportAnalytics;
        private BandwidthMeter bandwidthMeter;
        private HeadOrientationAccuracyMeter headOrientationAccuracyMeter;
        private LoadTimeAccuracyMeter loadTimeAccuracyMeter;

        AsyncRendererBuilder(VrMediaPlayer vrMediaPlayer, String url, String manifestPlaylist,
                             String viewPredictionUrl, String drmSecurityLevel,
                             MediaDrmCallback drmCallback, boolean useAdaptiveViewport,
                             OfflineDrmSessionManager.EventListener offlineDrmSessionListener,
                             AudioSpatializerController audioSpatializerController,
                             DataSourceProvider dataSourceProvider, boolean isLiveManifest,
                             VrMediaPlayer.PlayerAnalytics playerAnalytics,
                             VrMediaPlayer.AdaptiveViewportAnalytics adaptiveViewportAnalytics,
                             BandwidthMeter bandwidthMeter, HeadOrientationAccuracyMeter
                                     headOrientationAccuracyMeter, LoadTimeAccuracyMeter
                                     loadTimeAccuracyMeter, VrMediaPlayer.RendererBuilderCallback
                                     callback, int callbackId) {
            this.vrMediaPlayer = vrMediaPlayer;
            this.url = url;
            this.manifestPlaylist = manifestPlaylist;
            this.viewPredictionUrl = viewPredictionUrl;
            this.drmSecurityLevel = drmSecurityLevel;
            this.drmCallback = drmCallback;
            this.useAdaptiveViewport = useAdaptiveViewport;
            this.offlineDrmSessionListener = offlineDrmSessionListener;
            this.audioSpatializerController = audioSpatializerController;
            this.dataSourceProvider = dataSourceProvider;
            this.isLiveManifest = isLiveManifest;
            this.playerAnalytics = playerAnalytics;
            this.adaptiveViewportAnalytics = adaptiveViewportAnalytics;
            this.bandwidthMeter = bandwidthMeter;
            this.headOrientationAccuracyMeter = headOrientationAccuracyMeter;
            this.loadTimeAccuracyMeter = loadTimeAccuracyMeter;
            this.callback = callback;
            this.callbackId = callbackId;

            // Manifest loads and UtcTiming resolution both go through this source.
            manifestDataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(), userAgent);
            // The content id is the URL's hash code as text, so the same URL always yields the
            // same id; url must be non-null or hashCode throws here.
            String contentId = Integer.toString(url.hashCode());
            parser = new VrMediaPresentationDescriptionParser(contentId);
            // Created even when an MPD string is supplied, because buildRenderers reads its load
            // timestamp and the live chunk sources take the fetcher itself.
            manifestFetcher = new ManifestFetcher<>(url, manifestDataSource, parser);
        }

        void setPlayerAnalytics(VrMediaPlayer.PlayerAnalytics playerAnalytics) {
            this.playerAnalytics = playerAnalytics;
        }

        void setAdaptiveViewportAnalytics(VrMediaPlayer.AdaptiveViewportAnalytics
                                                  adaptiveViewportAnalytics) {
            this.adaptiveViewportAnalytics = adaptiveViewportAnalytics;
        }

        void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        void setHeadOrientationAccuracyMeter(HeadOrientationAccuracyMeter
                                                     headOrientationAccuracyMeter) {
            this.headOrientationAccuracyMeter = headOrientationAccuracyMeter;
        }

        void setLoadTimeAccuracyMeter(LoadTimeAccuracyMeter loadTimeAccuracyMeter) {
            this.loadTimeAccuracyMeter = loadTimeAccuracyMeter;
        }

        public void init() {
            // If the content owner provided the MPD file as a string, then use that instead of
            // fetching the manifest directly. Live manifests are always fetched.
            boolean fetchManifest = (TextUtils.isEmpty(manifestPlaylist) || isLiveManifest);

            // Ask for the Manifest (async)
            if (fetchManifest) {
                VrLog.d(TAG, "init(): fetching manifest");
                // A single load whose result arrives as onSingleManifest or onSingleManifestError
                // on the main looper.
                manifestFetcher.singleLoad(vrMediaPlayer.getMainHandler().getLooper(), this);

            } else {
                // Use the provided DASH playlist/MPD string
                VrLog.d(TAG, "init(): loading provided manifest");
                try {
                    InputStream stream = new ByteArrayInputStream(manifestPlaylist.getBytes
                            (StandardCharsets.UTF_8));
                    // A string has no location to resolve against, so an empty base URI is passed.
                    manifest = parser.parse(Uri.EMPTY.toString(), stream);
                    audioChannelLayoutMpdParser = null;
                    // A layout parse failure is only logged; the build continues and the audio
                    // renderer gets AudioChannelLayout.UNKNOWN.
                    try {
                        audioChannelLayoutMpdParser = new AudioChannelLayoutMpdParser
                                (manifestPlaylist);
                    }
                    catch (AudioChannelLayoutMpdParser.MpdParserException e) {
                        VrLog.e(TAG, e, "Failed to parse MPD for AudioChannelLayout");
                    }
                    // Errors from here and from parsing fall to the outer catch and are reported,
                    // not thrown to the caller.
                    buildRenderers();
                } catch (Exception e) {
                    callback.onRenderersError(e, callbackId);
                }
            }
        }

        /**
         * Only sets the flag; a build already past a callback's check runs to completion.
         */
        public void cancel() {
            canceled = true;
        }

        // ManifestFetcher.ManifestCallback implementation

        @Override
        public void onSingleManifest(MediaPresentationDescription manifest) {
            if (canceled) {
                return;
            }

            // The stored manifest is what onManifestUnsafe reads after the optional timing step.
            this.manifest = manifest;
            audioChannelLayoutMpdParser = null;
            buildRenderers();
        }

        @Override
        public void onSingleManifestError(IOException e) {
            if (canceled) {
                return;
            }

            callback.onRenderersError(e, callbackId);
        }

        // UtcTimingCallback implementation

        @Override
        public void onTimestampResolved(UtcTimingElement utcTiming, long elapsedRealtimeOffset) {
            if (canceled) {
                return;
            }

            // Renderers are built only after the clock offset is known.
            this.elapsedRealtimeOffset = elapsedRealtimeOffset;
            onManifest();
        }

        @Override
        public void onTimestampError(UtcTimingElement utcTiming, IOException e) {
            if (canceled) {
                return;
            }

            VrLog.d(TAG, "Failed to resolve UtcTiming element [" + utcTiming + "] "
                    + e.toString());
            // Be optimistic and continue.
            onManifest();
        }

        // Internal methods

        private void buildRenderers() {
            // Dynamic manifests that carry a UtcTiming element wait for the clock offset first.
            // Building resumes from onTimestampResolved or onTimestampError.
            if (manifest.dynamic && manifest.utcTiming != null) {
                // Uses the fetcher's load-complete time as the reference for the offset, and
                // reports back to this object.
                UtcTimingElementResolver.resolveTimingElement(manifestDataSource, manifest
                        .utcTiming, manifestFetcher.getManifestLoadCompleteTimestamp(), this);
            } else {
                onManifest();
            }
        }

        /**
         * Wraps the build so any runtime failure, such as an empty period list, reaches
         * onRenderersError rather than the looper.
         */
        private void onManifest() {
            try {
                onManifestUnsafe();
            } catch (Exception e) {
                callback.onRenderersError(e, callbackId);
            }
        }

        private void onManifestUnsafe() {
            // Only the first period is used, and an empty period list throws here. The exception
            // reaches onRenderersError.
            Period period = manifest.periods.get(0);
            // Used as the looper source for DRM and as the event handler for renderers and live
            // chunk sources.
            Handler mainHandler = vrMediaPlayer.getMainHandler();
            // A single LoadControl is shared by video and audio, so both buffers draw from one
            // allocator of 64 KiB segments.
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

            // Find the video and audio adaptation sets.
            boolean hasContentProtection = false;
            // Each lookup returns the index of a set of that type, or -1 when none exists.
            int videoAdaptationSetIndex = period.getAdaptationSetIndex
                    (AdaptationSet.TYPE_VIDEO);
            int audioAdaptationSetIndex = period.getAdaptationSetIndex
                    (AdaptationSet.TYPE_AUDIO);
            AdaptationSet videoAdaptationSet = null;
            AdaptationSet audioAdaptationSet = null;
            if (videoAdaptationSetIndex != -1) {
                videoAdaptationSet = period.adaptationSets.get(videoAdaptationSetIndex);
                // Protection on either set turns on the DRM branch below.
                hasContentProtection |= videoAdaptationSet.hasContentProtection();
            }
            if (audioAdaptationSetIndex != -1) {
                audioAdaptationSet = period.adaptationSets.get(audioAdaptationSetIndex);
                hasContentProtection |= audioAdaptationSet.hasContentProtection();
            }

            // Reported directly without throwing, and nothing further is built.
            if (videoAdaptationSet == null && audioAdaptationSet == null) {
                callback.onRenderersError(new IllegalStateException("No video or audio adaptation" +
                        " sets"), callbackId);
                return;
            }

            // Check drm support if necessary.
            DrmSessionManager drmSessionManager = null;
            // A DRM manager is built when the content is protected or a callback was given; the
            // offline manager takes precedence when its listener is present, and with neither
            // listener nor callback the manager stays null.
            if (hasContentProtection || drmCallback != null) {
                try {
                    if (offlineDrmSessionListener != null) {
                        // The offline manager receives the security level through its constructor.
                        drmSessionManager = new OfflineDrmSessionManager(VideoUtil.WIDEVINE_UUID,
                                mainHandler.getLooper(), drmCallback, null,
                                mainHandler, offlineDrmSessionListener, drmSecurityLevel);
                    } else if (drmCallback != null) {
                        StreamingDrmSessionManager streamingSessionManager =
                                StreamingDrmSessionManager.newWidevineInstance(mainHandler.getLooper
                                                (),
                                        drmCallback, null, mainHandler, vrMediaPlayer);
                        drmSessionManager = streamingSessionManager;
                        // The level is applied only when non-empty; if setting it fails the error
                        // is logged and the manager keeps its default.
                        if (!drmSecurityLevel.isEmpty()) {
                            try {
                                streamingSessionManager.setPropertyString(SECURITY_LEVEL_PROPERTY,
                                        drmSecurityLevel);
                            } catch (Exception e) {
                                VrLog.e(TAG, e, "Failed to set securityLevel property for StreamingDrmSessionManager");
                            }
                        }
                    }
                } catch (UnsupportedDrmException e) {
                    callback.onRenderersError(e, callbackId);
                    return;
                }
            }

            // Build the video renderer.
            MediaCodecVideoTrackRenderer videoRenderer = null;
            // Collects positions within the video set of representations that may be played, in
            // manifest order.
            ArrayList<Integer> videoRepresentationIndexList = new ArrayList<>();
            if (videoAdaptationSet != null) {
                List<Representation> videoRepresentations = videoAdaptationSet
                        .representations;
                for (int i = 0; i < videoRepresentations.size(); i++) {
                    Format format = videoRepresentations.get(i).format;
                    // Only MP4 and WebM video is kept; for example [mp4 4K, mp4 1080p, webm 720p]
                    // with 4K disallowed by the player gives indices [1, 2].
                    boolean allowedContainer = (format.mimeType.equals("video/mp4") ||
                            format.mimeType.equals("video/webm"));
                    if (allowedContainer && vrMediaPlayer.isResolutionAllowed(format.width,
                            format.height)) {
                        // Add if media container and resolution are supported.
                        videoRepresentationIndexList.add(i);
                    }
                }
            }
            // One cache in the app cache directory backs video, audio and view-prediction loads,
            // and the player decides whether it is cleared on start.
            Cache cache = new SimpleCache(
                            vrMediaPlayer.getContext().getCacheDir(),
                            new LeastRecentlyUsedCacheEvictor(CACHE_SIZE),
                            vrMediaPlayer.isClearCacheOnPlay());
            // With no allowed representation, videoRenderer stays null and the callback receives a
            // null video renderer.
            if (!videoRepresentationIndexList.isEmpty()) {
                int[] videoRepresentationIndices = Util.toArray(videoRepresentationIndexList);
                // The provider's source is wrapped so the bandwidth meter sees each transfer.
                DataSource videoDataSource = new DefaultUriDataSource(
                        vrMediaPlayer.getContext(), bandwidthMeter,
                        dataSourceProvider.createDataSource(userAgent, null, bandwidthMeter));
                // Analytics receive the simple class name of the data source in use.
                if (playerAnalytics != null) {
                    playerAnalytics.onDataSourceChanged(videoDataSource.getClass().getSimpleName());
                }
                if (adaptiveViewportAnalytics != null) {
                    adaptiveViewportAnalytics.onDataSourceChanged(videoDataSource.getClass()
                            .getSimpleName());
                }
                // In ExoPlayer's CacheDataSource the two flags mean block on a locked cache entry
                // and do not bypass the cache after errors.
                CacheDataSource cacheDataSource = new CacheDataSource(cache, videoDataSource, true,
                        false);

                SampleSource videoSampleSource;
                // Only the non-viewport ChunkSampleSource receives this value.
                int disableVideoChunkCallbackListenerMs = 2000;
                double initialBitRateMbps = MAX_INITIAL_BITRATE_MBPS;
                long defaultResponseTimeUs = INITIAL_RESPONSE_TIME_US;
                // Non-network URLs get a 2000 Mbps start estimate and zero response time; network
                // URLs keep 3 Mbps and 1.5 seconds.
                if (!URLUtil.isNetworkUrl(url)) {
                    initialBitRateMbps = LOCAL_INITIAL_BITRATE_MBPS;
                    defaultResponseTimeUs = 0L;
                }
                // Converts Mbps to bits per second, for example 3.0 × 1e6 = 3,000,000.
                int initialBitRate = (int) (initialBitRateMbps * 1e6);
                if (useAdaptiveViewport) {
                    AdaptiveViewportEvaluator viewportOptimizedEvaluator;
                    // The experiment flag chooses the time-based evaluator, the only one that
                    // receives the accuracy meters, and a second flag turns on its load-time
                    // feedback loop.
                    if (vrMediaPlayer.isExperimentOn(
                            VrMediaPlayer.EXP_TIME_BASED_VIEWPORT_OPTIMIZED_EVALUATOR)) {
                        viewportOptimizedEvaluator = new
                                TimeBasedViewportOptimizedEvaluator
                                (
                                        vrMediaPlayer, bandwidthMeter,
                                        headOrientationAccuracyMeter,
                                        loadTimeAccuracyMeter, initialBitRate,
                                        BANDWIDTH_FRACTION, GOP_FRACTION_TO_PLAY,
                                        defaultResponseTimeUs)
                                .setChunkLoadTimeFeedbackLoop(
                                        vrMediaPlayer.isExperimentOn(
                                                VrMediaPlayer.EXP_CHUNK_LOAD_TIME_FEEDBACK_LOOP));
                    } else {
                        viewportOptimizedEvaluator = new ViewportOptimizedEvaluator(vrMediaPlayer,
                                bandwidthMeter, initialBitRate, BANDWIDTH_FRACTION,
                                GOP_FRACTION_TO_PLAY, defaultResponseTimeUs);
                    }
                    // Optional behaviours are switched on the chosen evaluator before it is shared
                    // with the chunk and sample sources.
                    if (vrMediaPlayer.isExperimentOn(
                            VrMediaPlayer.EXP_CONTENT_BASED_HEAD_PREDICTION)) {
                        viewportOptimizedEvaluator.setContentBasedHeadPrediction(true);
                    }

                    if (vrMediaPlayer.isExperimentOn(
                            VrMediaPlayer.EXP_DS_PASSIVE_QUALITY_BOOSTING_2)) {
                        // Under this experiment a load-time safeguard of 0.7 is applied.
                        viewportOptimizedEvaluator.setLoadTimeSafeGuard(0.7);
                    }

                    AdaptiveDashChunkSource videoChunkSource;
                    // With caching disabled the chunk source gets the uncached source and a null
                    // cache; otherwise both use the shared cache.
                    boolean disableDsChunkCaching = vrMediaPlayer.isExperimentOn(
                            VrMediaPlayer.EXP_DISABLE_DS_CHUNK_CACHING);
                    videoChunkSource = new AdaptiveDashChunkSource(manifest,
                            videoAdaptationSetIndex, videoRepresentationIndices,
                            disableDsChunkCaching ? videoDataSource : cacheDataSource,
                            viewportOptimizedEvaluator, vrMediaPlayer.getContext(), userAgent,
                            dataSourceProvider, disableDsChunkCaching ? null : cache);
                    videoChunkSource.setParallellingMediaChunkEnabled(
                            vrMediaPlayer.isExperimentOn(
                                    VrMediaPlayer.EXP_MEDIA_CHUNK_PARALLEL_FETCHING));

                    // The same evaluator instance goes to both chunk source and sample source so
                    // they work from one set of quality decisions.
                    videoSampleSource = new AdaptiveChunkSampleSource(videoChunkSource, loadControl,
                            VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE,
                            vrMediaPlayer.getMainHandler(),
                            vrMediaPlayer, 0, 3,
                            viewportOptimizedEvaluator);
                    ((AdaptiveChunkSampleSource) videoSampleSource).setEnableInitChunkPrefetching
                            (vrMediaPlayer.isExperimentOn(
                                    VrMediaPlayer.EXP_INIT_CHUNK_PREFETCHING));
                    ((AdaptiveChunkSampleSource) videoSampleSource).setCanReadWritingGroup
                            (vrMediaPlayer.isExperimentOn(
                                    VrMediaPlayer.EXP_CAN_READ_WRITING_GROUP));
                    ((AdaptiveChunkSampleSource) videoSampleSource).setCdnPreheatingEnabled
                            (vrMediaPlayer.isExperimentOn(VrMediaPlayer.EXP_CDN_PREHEATING));
                    ((AdaptiveChunkSampleSource) videoSampleSource).setParallellingMediaChunkEnabled
                            (vrMediaPlayer.isExperimentOn(
                                    VrMediaPlayer.EXP_MEDIA_CHUNK_PARALLEL_FETCHING));
                    ((AdaptiveChunkSampleSource) videoSampleSource).setLoadTimeAccuracyMeter
                            (loadTimeAccuracyMeter);
                } else {
                    // Viewport-optimization disabled.
                    FormatEvaluator videoEvaluator = new FormatEvaluator.AdaptiveEvaluator
                            (bandwidthMeter,
                            initialBitRate, MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                            MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                            MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, BANDWIDTH_FRACTION);

                    DashChunkSource videoChunkSource;
                    // Live video reloads through the manifest fetcher, uses the uncached source
                    // and a default evaluator on the bandwidth meter, and applies the 30 s edge
                    // latency and the clock offset.
                    if (isLiveManifest) {
                        videoChunkSource = new DashChunkSource(manifestFetcher,
                                videoAdaptationSetIndex,
                                videoRepresentationIndices,
                                videoDataSource, new FormatEvaluator.AdaptiveEvaluator
                                (bandwidthMeter), LIVE_EDGE_LATENCY_MS,
                                elapsedRealtimeOffset, mainHandler, null);
                    } else {
                        // Static video reads from the fixed manifest through the cache with the
                        // evaluator built above.
                        videoChunkSource = new DashChunkSource(manifest, videoAdaptationSetIndex,
                                videoRepresentationIndices, cacheDataSource,
                                videoEvaluator);
                    }

                    videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                            VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE,
                            vrMediaPlayer.getMainHandler(),
                            vrMediaPlayer, 0
                            , 3, disableVideoChunkCallbackListenerMs);
                }

                // Analytics get the fully qualified class name here, unlike the simple name sent
                // for the data source.
                String videoSampleSourceName = videoSampleSource.getClass().getName();
                if (playerAnalytics != null) {
                    playerAnalytics.onSampleSourceChanged(videoSampleSourceName);
                }
                if (adaptiveViewportAnalytics != null) {
                    adaptiveViewportAnalytics.onSampleSourceChanged(videoSampleSourceName);
                }

                // With DRM, the renderer also receives the session manager; both branches apply
                // the same dropped-frame threshold, delayed-frame experiment and render offset.
                if (drmSessionManager != null) {
                    videoRenderer = new MediaCodecVideoTrackRenderer
                            (videoSampleSource,
                                    MediaCodecSelector.DEFAULT,
                                    drmSessionManager, true,
                                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                                    5000, null, mainHandler,
                                    vrMediaPlayer, MINIMUM_AMOUNT_OF_DROPPED_FRAMES_TO_REPORT)
                            .setDontDropDelayedFrame(
                                    vrMediaPlayer.isExperimentOn(
                                            VrMediaPlayer.EXP_DONT_DROP_DELAYED_FRAME))
                            .setDelayedRenderOffsetNs(vrMediaPlayer.getDelayedRenderOffsetNs());


                } else {
                    videoRenderer = new MediaCodecVideoTrackRenderer(videoSampleSource,
                            MediaCodecSelector.DEFAULT,
                            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                            0, mainHandler, vrMediaPlayer, MINIMUM_AMOUNT_OF_DROPPED_FRAMES_TO_REPORT)
                            .setDontDropDelayedFrame(vrMediaPlayer.isExperimentOn(
                                    VrMediaPlayer.EXP_DONT_DROP_DELAYED_FRAME))
                            .setDelayedRenderOffsetNs(vrMediaPlayer.getDelayedRenderOffsetNs());
                }


            }

            // Build the audio renderer.
            List<TrackRenderer> audioRenderers = new ArrayList<>();
            // Stays null when the period has no audio set, and that null is passed to
            // onSelectAudioTrack.
            String selectedAudioMimeType = null;
            if (audioAdaptationSetIndex != -1) {
                DataSource audioDataSource = new DefaultUriDataSource(
                        vrMediaPlayer.getContext(), bandwidthMeter,
                        dataSourceProvider.createDataSource(userAgent, null, bandwidthMeter));
                CacheDataSource cacheDataSource = new CacheDataSource(cache, audioDataSource, true,
                        false);

                ChunkSource audioChunkSource;
                // Audio always uses a FixedEvaluator, which in ExoPlayer selects the first
                // available format; live audio is uncached like live video.
                if (isLiveManifest) {
                    audioChunkSource = new DashChunkSource(manifestFetcher, audioAdaptationSetIndex,
                            null, audioDataSource,
                            new FormatEvaluator.FixedEvaluator(), LIVE_EDGE_LATENCY_MS,
                            elapsedRealtimeOffset, mainHandler, null);
                } else {
                    audioChunkSource = new DashChunkSource(manifest, audioAdaptationSetIndex,
                            null, cacheDataSource,
                            new FormatEvaluator.FixedEvaluator());
                }

                SampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource,
                        loadControl, AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
                // The first representation's MIME type decides the audio renderer, so the set must
                // hold at least one representation.
                Representation rep = audioAdaptationSet.representations.get(0);
                String mimeType = rep.format.mimeType;
                selectedAudioMimeType = mimeType;

                // Without a layout parser, as with every fetched manifest, the renderer is built
                // for UNKNOWN.
                AudioChannelLayout layout = (audioChannelLayoutMpdParser != null ?
                        audioChannelLayoutMpdParser.getFirstAudioChannelLayout() :
                        AudioChannelLayout.UNKNOWN);
                TrackRenderer channelRenderer = AudioRendererFactory.getTrackRenderer(
                        audioSampleSource,
                        mimeType,
                        layout,
                        audioSpatializerController,
                        (audioSpatializerController != null &&
                                audioSpatializerController.getUseAudioDevice()),
                        drmSessionManager);
                // At most one audio renderer is added; with no audio set the list stays empty.
                audioRenderers.add(channelRenderer);
            }

            // Create the view prediction track renderer.

            ViewPredictionTrackRenderer viewPredictionRenderer = null;
            VrLog.d(TAG, "view prediction data URL: " + viewPredictionUrl);
            VrLog.d(TAG, "useAdaptiveViewport is " + (useAdaptiveViewport ? "on" : "off"));
            // View prediction needs both the adaptive viewport and a non-empty URL; otherwise the
            // renderer stays null.
            if (useAdaptiveViewport && !TextUtils.isEmpty(viewPredictionUrl)) {
                DataSource dataSource = new DefaultUriDataSource(
                        vrMediaPlayer.getContext(), bandwidthMeter,
                        dataSourceProvider.createDataSource(userAgent, null, bandwidthMeter));
                DataSource viewPredictionSource = new CacheDataSource(cache, dataSource, true,
                        false);

                // Loads the whole prediction file as one sample, tagged with a custom MIME type
                // and a duration that matches the longest track.
                SingleSampleSource sampleSource = new SingleSampleSource(Uri.parse(viewPredictionUrl),
                        viewPredictionSource,
                        MediaFormat.createFormatForMimeType("application/view-prediction",
                                TrackRenderer.MATCH_LONGEST_US));
                viewPredictionRenderer = new ViewPredictionTrackRenderer(sampleSource);
            }

            // No debug renderer is used.
            callback.onSelectAudioTrack(selectedAudioMimeType);
            callback.onRenderers(videoRenderer, audioRenderers, null,
                    viewPredictionRenderer, callbackId);

        }

    }
}
