/*
 * Builds ExoPlayer renderers for a SmoothStreaming source in two asynchronous steps.
 * buildRenderers stores the callback and its id, then fetches the manifest once on the player's
 * main looper, and the result arrives in onSingleManifest or onSingleManifestError. On success it
 * picks the first audio stream element and the first video stream element, and keeps only the
 * video tracks that the display supports and the player's resolution limit allows. Each stream
 * goes through a data source that reports to the shared bandwidth meter, then a chunk source, then
 * a chunk sample source, and both sample sources share one load control. Fetch errors and build
 * exceptions go to the callback with the same id.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.TrackElement;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.lorletix.vrmediaplayer.audio.AudioRendererFactory;
import com.lorletix.vrmediaplayer.audio.AudioSpatializerController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link VrMediaPlayer.RendererBuilder} for SmoothStreaming.
 */
public class SmoothStreamingRendererBuilder implements VrMediaPlayer.RendererBuilder,
        ManifestFetcher.ManifestCallback<SmoothStreamingManifest> {

    /**
     * Allocation unit of 64 KiB (65536 bytes); both buffer limits below are multiples of it.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Video buffer limit: 2000 segments × 65536 bytes = 131,072,000 bytes (125 MiB).
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 200 * 10;
    /**
     * Audio buffer limit: 300 segments × 65536 bytes = 19,660,800 bytes (18.75 MiB).
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 30 * 10;
    /**
     * Passed to both chunk sources as the live edge latency, 30 seconds.
     */
    private static final int LIVE_EDGE_LATENCY_MS = 30000;

    private final VrMediaPlayer vrMediaPlayer;
    private final String url;
    private final String userAgent;
    private final AudioSpatializerController audioSpatializerController;
    private final BandwidthMeter bandwidthMeter;

    // Used for callback
    private VrMediaPlayer.RendererBuilderCallback callback;
    /**
     * Passed back with every callback call, so the caller can match the result to its request.
     */
    private int callbackId;
    /**
     * Kept as a field because the chunk sources built later take the same fetcher.
     */
    private ManifestFetcher<SmoothStreamingManifest> manifestFetcher;

    public SmoothStreamingRendererBuilder(VrMediaPlayer vrMediaPlayer, String url,
                                          AudioSpatializerController audioSpatializerController,
                                          BandwidthMeter bandwidthMeter) {
        this.vrMediaPlayer = vrMediaPlayer;
        // The check ignores case. A URL ending in video.ism gains "/Manifest", while one already
        // ending in "/MANIFEST" is left as it is.
        this.url = Util.toLowerInvariant(url).endsWith("/manifest") ? url : url + "/Manifest";
        userAgent = "oculus.VrMediaPlayer";
        this.audioSpatializerController = audioSpatializerController;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
        SmoothStreamingManifestParser parser = new SmoothStreamingManifestParser();
        manifestFetcher = new ManifestFetcher<SmoothStreamingManifest>(url,
                new DefaultHttpDataSource(userAgent, null), parser);
        // The result is delivered on the main looper, so buildRenderers returns before any
        // renderer exists.
        manifestFetcher.singleLoad(vrMediaPlayer.getMainHandler().getLooper(), this);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        callback.onRenderersError(e, callbackId);
    }

    @Override
    public void onSingleManifest(SmoothStreamingManifest manifest) {
        // Report any failure while building renderers to the callback.
        try {
            // Catching Exception also covers runtime failures during construction, so they reach
            // the callback instead of the looper thread.
            onManifestUnsafe(manifest);
        } catch (Exception e) {
            callback.onRenderersError(e, callbackId);
        }
    }

    private void onManifestUnsafe(SmoothStreamingManifest manifest) {
        Handler mainHandler = vrMediaPlayer.getMainHandler();

        // One allocator and load control serve both sample sources below, so video and audio
        // buffering draw from the same pool.
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

        int audioStreamIndex = -1;
        int videoStreamIndex = -1;

        // Only the first element of each type is used; any further audio or video elements are
        // ignored.
        for (int i = 0; i < manifest.streamElements.length; i++) {
            if (audioStreamIndex == -1
                    && manifest.streamElements[i].type == StreamElement.TYPE_AUDIO) {
                audioStreamIndex = i;
            }
            else if (videoStreamIndex == -1
                    && manifest.streamElements[i].type == StreamElement.TYPE_VIDEO) {
                videoStreamIndex = i;
            }
        }

        // Video renderer
        ArrayList<Integer> trackIndexList = new ArrayList<>();
        if (videoStreamIndex != -1) {
            try {
                // The returned indices refer to the video element's tracks array; a null result
                // leaves the track list empty.
                int[] trackIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                        vrMediaPlayer.getContext(), Arrays.asList(manifest.streamElements[
                                videoStreamIndex].tracks), null, false);
                if (trackIndices != null) {
                    StreamElement videoElement = manifest.streamElements[videoStreamIndex];
                    for (int index : trackIndices) {
                        TrackElement trackElement = videoElement.tracks[index];
                        // A second filter: a track the display can decode is still dropped if the
                        // player rejects its width and height.
                        if (vrMediaPlayer.isResolutionAllowed(trackElement.format.width,
                                trackElement.format.height)) {
                            trackIndexList.add(index);
                        }
                    }
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                // Returns without calling onRenderers, so this request gets only the error
                // callback.
                callback.onRenderersError(e, callbackId);
                return;
            }
        }

        // Passing the bandwidth meter here feeds the downloaded bytes into the estimate that the
        // adaptive evaluator below reads.
        DataSource videoDataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(), bandwidthMeter,
                userAgent);
        // The AdaptiveEvaluator switches among the tracks kept above, based on the bandwidth
        // meter's bitrate estimate.
        ChunkSource videoChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                videoStreamIndex, Util.toArray(trackIndexList), videoDataSource,
                new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter), LIVE_EDGE_LATENCY_MS);
        ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
        // The player is the event listener, and its events are delivered through the main handler.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(videoSampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0,
                mainHandler, vrMediaPlayer, 50);

        // Audio renderer, only for a manifest with an audio element: without one the list stays
        // empty and the video plays alone.
        List<TrackRenderer> audioRenderers = new ArrayList<TrackRenderer>();
        if (audioStreamIndex != -1) {
            DataSource audioDataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(),
                    bandwidthMeter, userAgent);
            // Null track indices with a FixedEvaluator: audio is not switched adaptively by
            // bandwidth.
            ChunkSource audioChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    audioStreamIndex, null, audioDataSource, new FormatEvaluator.FixedEvaluator(),
                    LIVE_EDGE_LATENCY_MS);
            SampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource,
                    loadControl, AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
            // The spatializer controller is handed to the audio renderer so that playback can read
            // the spatialization settings.
            audioRenderers.add(AudioRendererFactory.getTrackRenderer(audioSampleSource, null, null,
                    audioSpatializerController));
        }

        // Invoke the callback.
        callback.onRenderers(videoRenderer, audioRenderers, null, null, callbackId);
    }

}
