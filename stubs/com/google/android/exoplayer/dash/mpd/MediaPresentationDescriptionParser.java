package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashSegmentIndex;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for ExoPlayer v1's DASH MPD parser (ExoPlayer r1.x is not served). It reads the
 * availability start time, periods, adaptation sets and representations, with BaseURL, SegmentBase
 * and number-based SegmentTemplate segments. Subclasses build each representation's format in
 * buildFormat, where they can read the representation's and adaptation set's elements. A malformed
 * MPD throws a ParserException.
 */
public class MediaPresentationDescriptionParser
    implements UriLoadable.Parser<MediaPresentationDescription> {

  private static final Pattern DURATION = Pattern.compile(
      "^(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");
  private static final Pattern TEMPLATE_NUMBER = Pattern.compile("\\$Number(%0(\\d+)d)?\\$");

  protected final String contentId;

  public MediaPresentationDescriptionParser() {
    this(null);
  }

  public MediaPresentationDescriptionParser(String contentId) {
    this.contentId = contentId;
  }

  @Override
  public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream)
      throws IOException {
    Element mpd;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      mpd = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
    } catch (SAXException | ParserConfigurationException e) {
      throw new ParserException(e);
    }
    if (!"MPD".equals(mpd.getLocalName())) {
      throw new ParserException("inputStream does not contain a valid media presentation description");
    }
    try {
      long durationMs = parseDuration(mpd.getAttribute("mediaPresentationDuration"), -1);
      String baseUrl = baseUrl(mpd, connectionUrl);
      Element utc = child(mpd, "UTCTiming");
      UtcTimingElement utcTiming = utc == null ? null
          : new UtcTimingElement(utc.getAttribute("schemeIdUri"), utc.getAttribute("value"));
      List<Period> periods = new ArrayList<>();
      for (Element period : children(mpd, "Period")) {
        long startMs = parseDuration(period.getAttribute("start"), 0);
        long periodDurationMs = parseDuration(period.getAttribute("duration"),
            durationMs == -1 ? -1 : durationMs - startMs);
        String periodBaseUrl = baseUrl(period, baseUrl);
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        for (Element adaptationSet : children(period, "AdaptationSet")) {
          adaptationSets.add(parseAdaptationSet(adaptationSet, periodBaseUrl, periodDurationMs,
              adaptationSets.size()));
        }
        periods.add(new Period(period.getAttribute("id"), startMs, adaptationSets));
      }
      String availabilityStartTime = mpd.getAttribute("availabilityStartTime");
      return new MediaPresentationDescription(availabilityStartTime.isEmpty() ? -1
          : parseDateTime(availabilityStartTime), durationMs,
          "dynamic".equals(mpd.getAttribute("type")), utcTiming, periods);
    } catch (NumberFormatException e) {
      throw new ParserException(e);
    }
  }

  private AdaptationSet parseAdaptationSet(Element adaptationSet, String baseUrl,
      long periodDurationMs, int index) throws ParserException {
    String setBaseUrl = baseUrl(adaptationSet, baseUrl);
    // Only whether a ContentProtection element is present is kept; ExoPlayer's parser reads each
    // one into a scheme and its data for DRM.
    boolean hasContentProtection = child(adaptationSet, "ContentProtection") != null;
    int type = contentType(adaptationSet.getAttribute("contentType"));
    List<Representation> representations = new ArrayList<>();
    for (Element representation : children(adaptationSet, "Representation")) {
      String mimeType = inherited(representation, adaptationSet, "mimeType");
      if (type == AdaptationSet.TYPE_UNKNOWN) {
        type = contentType(mimeType);
      }
      hasContentProtection |= child(representation, "ContentProtection") != null;
      Element channels = child(representation, "AudioChannelConfiguration");
      if (channels == null) {
        channels = child(adaptationSet, "AudioChannelConfiguration");
      }
      String id = representation.getAttribute("id");
      Format format = buildFormat(representation, adaptationSet, id, mimeType,
          intAttribute(representation, adaptationSet, "width"),
          intAttribute(representation, adaptationSet, "height"),
          frameRate(inherited(representation, adaptationSet, "frameRate")),
          channels == null ? -1 : channelCount(channels.getAttribute("value")),
          intAttribute(representation, adaptationSet, "audioSamplingRate"),
          Integer.parseInt(representation.getAttribute("bandwidth")),
          emptyToNull(adaptationSet.getAttribute("lang")),
          emptyToNull(inherited(representation, adaptationSet, "codecs")));
      representations.add(buildRepresentation(representation, adaptationSet, format,
          baseUrl(representation, setBaseUrl), periodDurationMs));
    }
    return new AdaptationSet(parseInt(adaptationSet.getAttribute("id"), index), type,
        representations, hasContentProtection);
  }

  /** Builds the format of a representation from its attributes, inherited ones included. */
  protected Format buildFormat(Element representation, Element adaptationSet, String id,
      String mimeType, int width, int height, float frameRate, int audioChannels,
      int audioSamplingRate, int bandwidth, String language, String codecs) {
    return new Format(id, mimeType, width, height, frameRate, audioChannels, audioSamplingRate,
        bandwidth, language, codecs);
  }

  private Representation buildRepresentation(Element representation, Element adaptationSet,
      Format format, String baseUrl, long periodDurationMs) {
    // The representation's SegmentTemplate is taken whole, else the adaptation set's, with no
    // merging of attributes between the two and no Period-level template; ExoPlayer lets a child
    // template inherit its parent's values.
    Element template = child(representation, "SegmentTemplate");
    if (template == null) {
      template = child(adaptationSet, "SegmentTemplate");
    }
    if (template != null) {
      String init = template.getAttribute("initialization");
      RangedUri initUri = init.isEmpty() ? null
          : new RangedUri(resolve(baseUrl, substitute(init, format, 0)), 0, -1);
      // presentationTimeOffset is not read, so segment times count from the period start with no
      // offset, whereas ExoPlayer's template subtracts it.
      long timescale = parseInt(template.getAttribute("timescale"), 1);
      // A template that has a SegmentTimeline and no duration attribute fails here with a
      // NumberFormatException, which parse turns into a ParserException; ExoPlayer's parser builds
      // the segments from the timeline.
      long segmentDurationUs = Long.parseLong(template.getAttribute("duration")) * 1000000
          / timescale;
      return new Representation(format, initUri, null, new TemplateIndex(baseUrl,
          template.getAttribute("media"), format, parseInt(template.getAttribute("startNumber"), 1),
          segmentDurationUs, periodDurationMs * 1000));
    }
    // SegmentList is not read, so such a representation falls through to one segment spanning the
    // whole base URL, whereas ExoPlayer builds a list index from its SegmentURL entries.
    Element segmentBase = child(representation, "SegmentBase");
    if (segmentBase == null) {
      segmentBase = child(adaptationSet, "SegmentBase");
    }
    RangedUri initUri = null;
    RangedUri indexUri = null;
    if (segmentBase != null) {
      Element initialization = child(segmentBase, "Initialization");
      initUri = initialization == null ? null
          : rangedUri(baseUrl, initialization.getAttribute("range"));
      indexUri = rangedUri(baseUrl, segmentBase.getAttribute("indexRange"));
    }
    return new Representation(format, initUri, indexUri,
        new SingleSegmentIndex(new RangedUri(baseUrl, 0, -1), periodDurationMs * 1000));
  }

  /** The whole media as one segment. */
  private static final class SingleSegmentIndex implements DashSegmentIndex {

    private final RangedUri uri;
    private final long durationUs;

    SingleSegmentIndex(RangedUri uri, long durationUs) {
      this.uri = uri;
      this.durationUs = durationUs;
    }

    @Override
    public int getFirstSegmentNum() {
      return 0;
    }

    @Override
    public int getLastSegmentNum() {
      return 0;
    }

    @Override
    public int getSegmentNum(long timeUs) {
      return 0;
    }

    @Override
    public long getTimeUs(int segmentNum) {
      return 0;
    }

    @Override
    public long getDurationUs(int segmentNum) {
      return durationUs;
    }

    @Override
    public RangedUri getSegmentUrl(int segmentNum) {
      return uri;
    }
  }

  /** Segments of equal duration named by a template, numbered from startNumber. */
  private static final class TemplateIndex implements DashSegmentIndex {

    private final String baseUrl;
    private final String media;
    private final Format format;
    private final int startNumber;
    private final long segmentDurationUs;
    private final long periodDurationUs;

    TemplateIndex(String baseUrl, String media, Format format, int startNumber,
        long segmentDurationUs, long periodDurationUs) {
      this.baseUrl = baseUrl;
      this.media = media;
      this.format = format;
      this.startNumber = startNumber;
      this.segmentDurationUs = segmentDurationUs;
      this.periodDurationUs = periodDurationUs;
    }

    @Override
    public int getFirstSegmentNum() {
      return startNumber;
    }

    /** Unbounded (Integer.MAX_VALUE) when the period's duration is unknown. */
    @Override
    public int getLastSegmentNum() {
      return periodDurationUs < 0 ? Integer.MAX_VALUE
          : startNumber + (int) ((periodDurationUs + segmentDurationUs - 1) / segmentDurationUs) - 1;
    }

    @Override
    public int getSegmentNum(long timeUs) {
      return Math.min(getLastSegmentNum(),
          startNumber + (int) (Math.max(0, timeUs) / segmentDurationUs));
    }

    @Override
    public long getTimeUs(int segmentNum) {
      return (segmentNum - startNumber) * segmentDurationUs;
    }

    @Override
    public long getDurationUs(int segmentNum) {
      long timeUs = getTimeUs(segmentNum);
      return periodDurationUs < 0 ? segmentDurationUs
          : Math.min(segmentDurationUs, periodDurationUs - timeUs);
    }

    @Override
    public RangedUri getSegmentUrl(int segmentNum) {
      return new RangedUri(resolve(baseUrl, substitute(media, format, segmentNum)), 0, -1);
    }
  }

  /**
   * Only $RepresentationID$, $Bandwidth$ and $Number$ (with an optional zero-padded width) are
   * filled in; a $Time$ identifier stays in the URL as written, whereas ExoPlayer replaces it with
   * the segment's start time.
   */
  private static String substitute(String template, Format format, int number) {
    String result = template.replace("$RepresentationID$", format.id)
        .replace("$Bandwidth$", Integer.toString(format.bitrate));
    Matcher matcher = TEMPLATE_NUMBER.matcher(result);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      String value = matcher.group(2) == null ? Integer.toString(number)
          : String.format(Locale.US, "%0" + matcher.group(2) + "d", number);
      matcher.appendReplacement(out, value);
    }
    matcher.appendTail(out);
    return out.toString().replace("$$", "$");
  }

  private static RangedUri rangedUri(String uri, String range) {
    if (range.isEmpty()) {
      return null;
    }
    String[] bounds = range.split("-");
    long start = Long.parseLong(bounds[0]);
    return new RangedUri(uri, start, Long.parseLong(bounds[1]) - start + 1);
  }

  private static int contentType(String type) {
    if (type == null) {
      return AdaptationSet.TYPE_UNKNOWN;
    } else if (type.startsWith("video")) {
      return AdaptationSet.TYPE_VIDEO;
    } else if (type.startsWith("audio")) {
      return AdaptationSet.TYPE_AUDIO;
    } else if (type.startsWith("text") || type.startsWith("application")) {
      return AdaptationSet.TYPE_TEXT;
    }
    return AdaptationSet.TYPE_UNKNOWN;
  }

  private static float frameRate(String value) {
    if (value == null) {
      return -1;
    }
    String[] parts = value.split("/");
    return parts.length == 2 ? Float.parseFloat(parts[0]) / Float.parseFloat(parts[1])
        : Float.parseFloat(value);
  }

  /** An xs:duration in milliseconds, or defaultMs when it is empty. */
  protected static long parseDuration(String value, long defaultMs) throws ParserException {
    if (value == null || value.isEmpty()) {
      return defaultMs;
    }
    Matcher matcher = DURATION.matcher(value);
    if (!matcher.matches()) {
      throw new ParserException("Bad duration: " + value);
    }
    double seconds = 0;
    double[] unitSeconds = {0, 0, 31556908, 2629739, 86400, 3600, 60, 1};
    for (int group = 2; group <= 7; group++) {
      if (matcher.group(group) != null) {
        seconds += Double.parseDouble(matcher.group(group)) * unitSeconds[group];
      }
    }
    return (long) (seconds * 1000) * (matcher.group(1) != null ? -1 : 1);
  }

  /** An xs:dateTime in milliseconds since the epoch; one without a zone is taken as UTC. */
  private static long parseDateTime(String value) throws ParserException {
    try {
      TemporalAccessor time = DateTimeFormatter.ISO_DATE_TIME.parseBest(value,
          OffsetDateTime::from, LocalDateTime::from);
      return (time instanceof OffsetDateTime ? ((OffsetDateTime) time).toInstant()
          : ((LocalDateTime) time).toInstant(ZoneOffset.UTC)).toEpochMilli();
    } catch (DateTimeParseException e) {
      throw new ParserException(e);
    }
  }

  private static String baseUrl(Element element, String parentBaseUrl) {
    Element baseUrl = child(element, "BaseURL");
    return baseUrl == null ? parentBaseUrl : resolve(parentBaseUrl, baseUrl.getTextContent().trim());
  }

  private static String resolve(String base, String reference) {
    try {
      return base == null || base.isEmpty() ? reference : URI.create(base).resolve(reference).toString();
    } catch (IllegalArgumentException e) {
      return reference;
    }
  }

  private static String inherited(Element representation, Element adaptationSet, String name) {
    String value = representation.getAttribute(name);
    return !value.isEmpty() ? value
        : emptyToNull(adaptationSet.getAttribute(name));
  }

  private static int intAttribute(Element representation, Element adaptationSet, String name) {
    return parseInt(inherited(representation, adaptationSet, name), -1);
  }

  /** A channel count, or -1 for a value that names a layout instead. */
  private static int channelCount(String value) {
    // Any all-digit value is taken as the count whatever the element's schemeIdUri, while
    // ExoPlayer reads the value only for the MPEG channel-configuration scheme and gives -1 for
    // others.
    return value.matches("\\d+") ? Integer.parseInt(value) : -1;
  }

  private static int parseInt(String value, int defaultValue) {
    return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
  }

  private static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }

  private static Element child(Element parent, String localName) {
    List<Element> children = children(parent, localName);
    return children.isEmpty() ? null : children.get(0);
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> children = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && localName.equals(node.getLocalName())) {
        children.add((Element) node);
      }
    }
    return children;
  }
}
