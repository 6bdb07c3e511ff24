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

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for ExoPlayer v1's SmoothStreamingManifestParser (ExoPlayer r1.x is not served): the
 * stream elements of a manifest and the format of each quality level.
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
          String mimeType = elementType == StreamElement.TYPE_VIDEO ? "video/mp4"
              : elementType == StreamElement.TYPE_AUDIO ? "audio/mp4" : "application/ttml+xml";
          tracks[j] = new TrackElement(new Format(String.valueOf(number(level, "Index", j)),
              mimeType, (int) number(level, "MaxWidth", -1), (int) number(level, "MaxHeight", -1),
              -1, (int) number(level, "Channels", -1), (int) number(level, "SamplingRate", -1),
              (int) number(level, "Bitrate", 0), stream.getAttribute("Language"),
              level.getAttribute("FourCC")));
        }
        streamElements[i] = new StreamElement(elementType, stream.getAttribute("Url"), tracks);
      }
      return new SmoothStreamingManifest(durationUs, streamElements);
    } catch (NumberFormatException e) {
      throw new ParserException(e);
    }
  }

  private static long number(Element element, String attribute, long defaultValue) {
    String value = element.getAttribute(attribute);
    return value.isEmpty() ? defaultValue : Long.parseLong(value);
  }
}
