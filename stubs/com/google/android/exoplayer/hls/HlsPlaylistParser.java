package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer v1's HlsPlaylistParser (ExoPlayer r1.x is not served): a master
 * playlist's variants (bandwidth, resolution, codecs) or a media playlist's length.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

  private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
  private static final String SEGMENT_INF = "#EXTINF:";
  private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
  private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
  private static final Pattern CODECS = Pattern.compile("CODECS=\"([^\"]*)\"");

  @Override
  public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    String line = reader.readLine();
    if (line == null || !line.trim().equals("#EXTM3U")) {
      throw new ParserException("Not an HLS playlist");
    }
    List<Variant> variants = new ArrayList<>();
    String streamInf = null;
    double durationSeconds = 0;
    boolean ended = false;
    try {
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.startsWith(STREAM_INF)) {
          streamInf = line;
        } else if (line.startsWith(SEGMENT_INF)) {
          durationSeconds += Double.parseDouble(line.substring(SEGMENT_INF.length()).split(",")[0]);
        } else if (line.equals("#EXT-X-ENDLIST")) {
          ended = true;
        } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
          Matcher bandwidth = BANDWIDTH.matcher(streamInf);
          Matcher resolution = RESOLUTION.matcher(streamInf);
          Matcher codecs = CODECS.matcher(streamInf);
          boolean hasResolution = resolution.find();
          variants.add(new Variant(new Format(String.valueOf(variants.size()),
              "application/x-mpegURL", hasResolution ? Integer.parseInt(resolution.group(1)) : -1,
              hasResolution ? Integer.parseInt(resolution.group(2)) : -1, -1, -1, -1,
              bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : 0, null,
              codecs.find() ? codecs.group(1) : null)));
          streamInf = null;
        }
      }
    } catch (NumberFormatException e) {
      throw new ParserException(e);
    }
    // Segments are only summed into one length, where ExoPlayer's media playlist lists each
    // segment.
    return variants.isEmpty()
        ? new HlsMediaPlaylist(connectionUrl, ended ? (long) (durationSeconds * 1000000) : -1)
        : new HlsMasterPlaylist(connectionUrl, variants);
  }
}
