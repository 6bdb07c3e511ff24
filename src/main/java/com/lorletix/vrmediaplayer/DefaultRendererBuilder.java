/*
 * Builds the player's renderers for one media URL. A single extractor sample source feeds the
 * video, audio and embedded text renderers, while a separate MediaExtractor opens the same URL
 * only to read track formats, which decide the audio setup and which text tracks exist. For a
 * local file, sidecar .srt files next to it become extra text renderers. The built renderers, or
 * any exception thrown along the way, go back through the callback together with the caller's
 * cookie.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.UriUtil;
import com.lorletix.vrmediaplayer.audio.AudioChannelLayout;
import com.lorletix.vrmediaplayer.audio.AudioRendererFactory;
import com.lorletix.vrmediaplayer.audio.AudioSpatializer;
import com.lorletix.vrmediaplayer.audio.AudioSpatializerController;
import com.lorletix.vrmediaplayer.audio.SpatialMediaCodecAudioDeviceTrackRenderer;
import com.lorletix.vrmediaplayer.audio.TbeAudioSpatializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultRendererBuilder implements VrMediaPlayer.RendererBuilder {

  /**
   * With 64 KiB segments, 2000 of them cap the sample buffer at 131,072,000 bytes, about 125 MiB.
   */
  private static final int BUFFER_SEGMENT_COUNT = 2000;
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

  private final VrMediaPlayer vrMediaPlayer;

  private final DataSourceProvider dataSourceProvider;

  private final String streamingVideoURL;
  private final String userAgent;

  private final AudioSpatializerController audioSpatializerController;

  public DefaultRendererBuilder(
      VrMediaPlayer vrMediaPlayer,
      DataSourceProvider dataSourceProvider,
      String streamingVideoURL,
      AudioSpatializerController audioSpatializerController
  ) {
    this.vrMediaPlayer = vrMediaPlayer;
    this.dataSourceProvider = dataSourceProvider;
    this.streamingVideoURL = streamingVideoURL;
    // Every request built here uses this fixed user agent.
    this.userAgent = "oculus.VrMediaPlayer";

    this.audioSpatializerController = audioSpatializerController;
  }

  @Override
  public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int rendererCookie) {
    try {
      Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

      // The meter is passed to each data source below as its transfer listener, so all loading is
      // measured.
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(vrMediaPlayer.getMainHandler(), null);

      Uri streamingUri = Uri.parse(streamingVideoURL);
      String scheme = streamingUri.getScheme();

      DataSource dataSource = null;
      // Network URLs go through the provider's HTTP client; any other scheme uses
      // DefaultUriDataSource.
      if ("http".equalsIgnoreCase(scheme)
          || "https".equalsIgnoreCase(scheme)
          || "widevine".equalsIgnoreCase(scheme)) {
        dataSource = this.dataSourceProvider.createDataSource(
            this.userAgent,
            null,
            bandwidthMeter
        );
      } else {
        dataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(),
            bandwidthMeter, this.userAgent);
      }

      ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(streamingVideoURL),
          dataSource,
          allocator,
          BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
      MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
          sampleSource,
          MediaCodecSelector.DEFAULT,
          MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
          0L,
          vrMediaPlayer.getMainHandler(),
          vrMediaPlayer,
          50);
      TrackRenderer audioRenderer = null;

      List<TrackRenderer> audioRenderers = new ArrayList<TrackRenderer>();
      List<TextTrackRenderer> textRenderers = new ArrayList<TextTrackRenderer>();

      // Keyed by track index in extractor order, which the 4-4-2 check and the first-track layout
      // choice below depend on.
      Map<Integer, Integer> inputChannelCountTrackIds = new LinkedHashMap<Integer, Integer>();
      MediaExtractor mediaExtractor = new MediaExtractor();
      mediaExtractor.setDataSource(streamingVideoURL);

      // The probe's index i is what the audio and text renderers receive as their track index.
      for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
        MediaFormat format = mediaExtractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (MimeTypes.isAudio(mime)) {
          // A track without a channel count is stored as 0, which matches no layout case below.
          int channelCount = 0;
          if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          }
          inputChannelCountTrackIds.put(i, channelCount);
          callback.onSelectAudioTrack(mime);
        } else if (MimeTypes.isText(mime)) {
          String language = format.getString(MediaFormat.KEY_LANGUAGE);

          if (TextUtils.isEmpty(language)) {
            // Unlabelled tracks are named by their place among the text renderers so far, as
            // subtitle_1, subtitle_2 and so on.
            language = "subtitle_" + (textRenderers.size() + 1);
          }

          TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource,
              i,
              vrMediaPlayer,
              vrMediaPlayer.getMainHandler().getLooper(),
              vrMediaPlayer.getTextParserLooper(),
              language);
          textRenderers.add(textRenderer);
        }
      }
      // The formats are read: the extractor and the source it opened are released.
      mediaExtractor.release();

      //If file://, enumerate local subtitles and add to text rendables
      if ("file".equalsIgnoreCase(scheme)) {
        File videoFile = new File(UriUtil.getFullPath(streamingUri));
        File videoDirectory = videoFile.getParentFile();
        String videoFileName = videoFile.getName();
        // The extension is cut at the last dot, so movie.mp4 gives the base name movie; a name
        // without a dot is used whole.
        int baseNameEndIndex = videoFileName.lastIndexOf('.');
        String baseName =
            baseNameEndIndex < 0 ? videoFileName : videoFileName.substring(0, baseNameEndIndex);

        File[] files = videoDirectory.listFiles();

        // listFiles returns null when the directory can't be listed, and then no sidecars are
        // added.
        if (files != null && files.length > 0) {
          for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String fileName = f.getName();
            // Matching is by prefix: with base movie, movie.en.srt gives language en, movie.srt
            // gives an empty language that becomes Unknown, and movie2.srt gives 2.
            if (fileName.startsWith(baseName)) {
              Uri uri;

              String language;

              //Add srt subtitles to text rendables
              if (fileName.endsWith(".srt")) {
                // Drops the base name and the four-character .srt suffix.
                language = fileName.substring(baseName.length(), fileName.length() - 4);
                uri = Uri.fromFile(files[i]);
              } else {
                continue;
              }

              if (language.startsWith(".")) {
                language = language.substring(1);
              }

              if (TextUtils.isEmpty(language)) {
                language = "Unknown";
              }

              // Each sidecar gets its own source, read from the file as SubRip text, with a
              // duration set to match the longest other track.
              SingleSampleSource textSampleSource = new SingleSampleSource(uri,
                  new DefaultUriDataSource(vrMediaPlayer.getContext(), bandwidthMeter,
                      this.userAgent),
                  com.google.android.exoplayer.MediaFormat
                      .createTextFormat("application/x-subrip", TrackRenderer.MATCH_LONGEST_US,
                          language));

              // Track 0, since the single-sample source carries one track.
              TextTrackRenderer textRenderer = new TextTrackRenderer(textSampleSource,
                  0,
                  vrMediaPlayer,
                  vrMediaPlayer.getMainHandler().getLooper(),
                  vrMediaPlayer.getTextParserLooper(),
                  language);
              textRenderers.add(textRenderer);
            }

          }
        }
      }

      Iterator<Map.Entry<Integer, Integer>> inputChannelCountTrackIdIterator =
          inputChannelCountTrackIds.entrySet().iterator();

      // Short-circuiting means the iterator is advanced only when there are exactly three audio
      // tracks; spatial rendering is chosen only for 4, 4 and 2 channels in that order.
      if (inputChannelCountTrackIds.size() == 3
          && inputChannelCountTrackIdIterator.next().getValue() == 4
          && inputChannelCountTrackIdIterator.next().getValue() == 4
          && inputChannelCountTrackIdIterator.next().getValue() == 2) {
        AudioChannelLayout audioChannelLayout = AudioChannelLayout.TBE_4_4_2;

        final AudioSpatializer spatializer = TbeAudioSpatializer.getInstance(audioChannelLayout);
        spatializer.setAudioSpatializerController(audioSpatializerController);

        // One renderer per audio track, all sharing one spatializer; the last argument is true
        // only for the first track.
        for (int inputChannelCountTrackId : inputChannelCountTrackIds.keySet()) {
          audioRenderer = new SpatialMediaCodecAudioDeviceTrackRenderer(
              sampleSource,
              null,
              true,
              vrMediaPlayer.getMainHandler(),
              vrMediaPlayer,
              spatializer,
              inputChannelCountTrackId,
              inputChannelCountTrackId == inputChannelCountTrackIds.keySet().iterator().next());

          audioRenderers.add(audioRenderer);
        }
      } else if (inputChannelCountTrackIds.size() >= 1) {
        AudioChannelLayout audioChannelLayout = AudioChannelLayout.UNKNOWN;

        // Layout is chosen from the first audio track
        switch (inputChannelCountTrackIds.entrySet().iterator().next().getValue()) {
          case 4:
            audioChannelLayout = AudioChannelLayout.AMBIX_4;
            break;
          case 10:
            audioChannelLayout = AudioChannelLayout.TBE_8_2;
            break;
          case 2:
            audioChannelLayout = AudioChannelLayout.STEREO;
            break;
          // Any other count, such as 0 or 6, keeps the layout UNKNOWN.
          default:
            break;
        }

        // The audio device path is used only when a controller exists and asks for it.
        audioRenderer = AudioRendererFactory.getTrackRenderer(sampleSource,
            "",
            audioChannelLayout,
            audioSpatializerController,
            (audioSpatializerController != null && audioSpatializerController.getUseAudioDevice()),
            null,
            vrMediaPlayer.getMainHandler(),
            vrMediaPlayer,
            null);

        audioRenderers.add(audioRenderer);
      }

      // With no audio tracks the audio list is empty, and the video and text renderers are still
      // delivered.
      callback.onRenderers(videoRenderer,
          audioRenderers,
          textRenderers,
          null,
          rendererCookie);

    } catch (Exception e) {
      // Any failure, including MediaExtractor failing to open the URL, is reported here instead of
      // thrown, tagged with the same cookie.
      callback.onRenderersError(e, rendererCookie);
    }
  }
}
