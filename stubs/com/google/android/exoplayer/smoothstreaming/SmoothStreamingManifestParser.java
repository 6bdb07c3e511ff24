package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.TrackElement;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for ExoPlayer v1's SmoothStreamingManifestParser (ExoPlayer r1.x is not served): the
 * stream elements of a manifest, the format of each quality level and the times of the chunks.
 */
public class SmoothStreamingManifestParser implements UriLoadable.Parser<SmoothStreamingManifest> {

  private static final long TICKS_PER_SECOND = 10_000_000;

  @Override
  public SmoothStreamingManifest parse(String connectionUrl, InputStream inputStream)
      throws IOException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
    } catch (SAXException | ParserConfigurationException e) {
      throw new ParserException(e);
    }
    if (!"SmoothStreamingMedia".equals(root.getTagName())) {
      throw new ParserException("Not a SmoothStreaming manifest");
    }
    // IsLive, the DVR window, lookahead and protection headers are not read, so the manifest holds
    // none of what ExoPlayer's parser keeps of them.
    try {
      long timescale = number(root, "TimeScale", TICKS_PER_SECOND);
      long durationUs = number(root, "Duration", 0) * 1000000 / timescale;
      NodeList streams = root.getElementsByTagName("StreamIndex");
      StreamElement[] streamElements = new StreamElement[streams.getLength()];
      for (int i = 0; i < streamElements.length; i++) {
        Element stream = (Element) streams.item(i);
        String type = stream.getAttribute("Type");
        int elementType = "video".equals(type) ? StreamElement.TYPE_VIDEO
            : "audio".equals(type) ? StreamElement.TYPE_AUDIO
            : "text".equals(type) ? StreamElement.TYPE_TEXT : StreamElement.TYPE_UNKNOWN;
        NodeList levels = stream.getElementsByTagName("QualityLevel");
        TrackElement[] tracks = new TrackElement[levels.getLength()];
        for (int j = 0; j < tracks.length; j++) {
          Element level = (Element) levels.item(j);
          // Container types are set by stream type, where ExoPlayer maps the FourCC to a codec
          // type, such as H264 to video/avc and AACL to audio/mp4a-latm.
          String mimeType = elementType == StreamElement.TYPE_VIDEO ? "video/mp4"
              : elementType == StreamElement.TYPE_AUDIO ? "audio/mp4" : "application/ttml+xml";
          // CodecPrivateData is not read, so no codec data is kept, unlike ExoPlayer's
          // TrackElement.
          tracks[j] = new TrackElement(new Format(String.valueOf(number(level, "Index", j)),
              mimeType, (int) number(level, "MaxWidth", -1), (int) number(level, "MaxHeight", -1),
              -1, (int) number(level, "Channels", -1), (int) number(level, "SamplingRate", -1),
              (int) number(level, "Bitrate", 0), stream.getAttribute("Language"),
              level.getAttribute("FourCC")));
        }
        long streamTimescale = number(stream, "TimeScale", timescale);
        streamElements[i] = new StreamElement(elementType, stream.getAttribute("Url"),
            connectionUrl, tracks, streamTimescale,
            chunkTimes(stream, durationUs * streamTimescale / 1000000));
      }
      return new SmoothStreamingManifest(durationUs, streamElements);
    } catch (NumberFormatException e) {
      throw new ParserException(e);
    }
  }

  /**
   * The start of each chunk ("c": t, else where the one before ended; d; r repeats), then the
   * end of the last one, or the duration where it has none.
   */
  private static long[] chunkTimes(Element stream, long durationTicks) {
    List<Long> times = new ArrayList<>();
    long end = 0;
    NodeList chunks = stream.getElementsByTagName("c");
    for (int i = 0; i < chunks.getLength(); i++) {
      Element chunk = (Element) chunks.item(i);
      long start = number(chunk, "t", end);
      long duration = number(chunk, "d", -1);
      for (long repeat = number(chunk, "r", 1); repeat > 0; repeat--) {
        times.add(start);
        start += Math.max(duration, 0);
      }
      end = duration == -1 ? durationTicks : start;
    }
    times.add(end);
    long[] result = new long[times.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = times.get(i);
    }
    return result;
  }

  private static long number(Element element, String attribute, long defaultValue) {
    String value = element.getAttribute(attribute);
    return value.isEmpty() ? defaultValue : Long.parseLong(value);
  }
}
