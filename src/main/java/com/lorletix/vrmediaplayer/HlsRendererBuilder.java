/*
 * Builds the HLS renderers in two steps. buildRenderers() keeps the callback and its id and loads
 * the playlist once on the main handler's looper, and the fetcher then calls onSingleManifest or
 * onSingleManifestError on that looper. From the playlist, one chunk source, load control and
 * sample source are set up, and the video renderer and one audio renderer read from that sample
 * source. Both renderers go to the callback with the same id, and any failure in loading or
 * building goes to onRenderersError instead.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.lorletix.vrmediaplayer.audio.AudioRendererFactory;
import com.lorletix.vrmediaplayer.audio.AudioSpatializerController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link VrMediaPlayer.RendererBuilder} for HLS. The video and the audio renderer read the one
 * muxed stream; of a master playlist, only the variants that the display's decoders and the
 * player's resolution policy allow are played.
 */
public class HlsRendererBuilder implements VrMediaPlayer.RendererBuilder,
        ManifestFetcher.ManifestCallback<HlsPlaylist> {

    /**
     * Allocator segments are 64 KiB, and the sample source may buffer 256 of them, which is 16
     * MiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENTS = 256;

    private final VrMediaPlayer vrMediaPlayer;
    private final String url;
    private final String userAgent;
    private final AudioSpatializerController audioSpatializerController;
    private final BandwidthMeter bandwidthMeter;

    // Used for callback
    private VrMediaPlayer.RendererBuilderCallback callback;
    /**
     * Kept from buildRenderers() so that the asynchronous playlist callbacks answer the same
     * request; a second call replaces both values.
     */
    private int callbackId;

    public HlsRendererBuilder(VrMediaPlayer vrMediaPlayer, String url,
                              AudioSpatializerController audioSpatializerController,
                              BandwidthMeter bandwidthMeter) {
        this.vrMediaPlayer = vrMediaPlayer;
        this.url = url;
        userAgent = "oculus.VrMediaPlayer";
        this.audioSpatializerController = audioSpatializerController;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
        // The playlist is fetched through its own data source without the bandwidth meter, so only
        // media segments count toward the estimate.
        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(url,
                new DefaultUriDataSource(vrMediaPlayer.getContext(), userAgent),
                new HlsPlaylistParser());
        playlistFetcher.singleLoad(vrMediaPlayer.getMainHandler().getLooper(), this);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        callback.onRenderersError(e, callbackId);
    }

    @Override
    public void onSingleManifest(HlsPlaylist playlist) {
        try {
            // Every exception, checked or not, goes to the callback instead of out of the looper
            // callback.
            onPlaylistUnsafe(playlist);
        } catch (Exception e) {
            callback.onRenderersError(e, callbackId);
        }
    }

    private void onPlaylistUnsafe(HlsPlaylist playlist)
            throws MediaCodecUtil.DecoderQueryException {
        Handler mainHandler = vrMediaPlayer.getMainHandler();

        // Stays null for a media playlist; for a master playlist it holds the chosen variant
        // indices.
        int[] variantIndices = null;
        if (playlist instanceof HlsMasterPlaylist) {
            List<Variant> variants = ((HlsMasterPlaylist) playlist).variants;
            List<Integer> allowedIndices = new ArrayList<Integer>();
            // Indices that the library picks for the default display, kept only when VrMediaPlayer
            // allows that width and height; if none is allowed the array is empty.
            for (int index : VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                    vrMediaPlayer.getContext(), variants, null, false)) {
                Format format = variants.get(index).format;
                if (vrMediaPlayer.isResolutionAllowed(format.width, format.height)) {
                    allowedIndices.add(index);
                }
            }
            variantIndices = Util.toArray(allowedIndices);
        }

        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // Segment downloads report to the same bandwidth meter that is passed to HlsChunkSource.
        DataSource dataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(), bandwidthMeter,
                userAgent);
        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, playlist, variantIndices,
                bandwidthMeter);
        // BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE is the sample source's buffer size in bytes.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
        // 0 ms of joining time, with vrMediaPlayer told of dropped frames through the main handler
        // once 50 accumulate.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0,
                mainHandler, vrMediaPlayer, 50);
        List<TrackRenderer> audioRenderers = new ArrayList<TrackRenderer>();
        // The audio renderer reads the same sample source, so both renderers play from one muxed
        // stream.
        audioRenderers.add(AudioRendererFactory.getTrackRenderer(sampleSource, mainHandler,
                vrMediaPlayer, audioSpatializerController));

        callback.onRenderers(videoRenderer, audioRenderers, null, null, callbackId);
    }
}
