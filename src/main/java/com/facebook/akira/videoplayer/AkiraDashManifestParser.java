/*
 * Extends ExoPlayer's DASH manifest parsing to report custom attributes to a Listener while the
 * base parser still builds the manifest. Each adaptation set's FBProjection and FBStereoMode
 * attributes are passed out before the base class parses that set. An audio channel configuration
 * under the fb360 channel-layout scheme is mapped to a ChannelMap and a channel count. Any other
 * scheme, a missing value or an unknown layout falls through to the base parser's count.
 */
package com.facebook.akira.videoplayer;

import com.facebook.acra.ErrorReporter;
import com.google.common.base.Ascii;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase;
import com.twobigears.audio360.ChannelMap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AkiraDashManifestParser extends DashManifestParser {
  /**
   * Called synchronously on the parsing thread, once for each matching attribute, so a manifest
   * with several adaptation sets can notify it several times.
   */
  private final Listener listener;

  public interface Listener {
    void onAudioChannelConfigurationParsed(ChannelMap channelMap, String channelLayout);
    void onFBProjectionParsed(String fbProjection);
    void onFBStereoModeParsed(String fbStereoMode);
  }
  
  public AkiraDashManifestParser(Listener listener) {
    this.listener = listener;
  }
  
  /**
   * Parses an adaptation set node.
   * Processes the FBProjection and FBStereoMode attribute
   */
  @Override
  protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl,
      SegmentBase segmentBase, long periodDurationMs, long baseUrlAvailabilityTimeOffsetUs,
      long segmentBaseAvailabilityTimeOffsetUs, long timeShiftBufferDepthMs, long minBufferTimeMs)
      throws XmlPullParserException, IOException {
    // Attributes must be read here, while the parser sits on the start tag; the super call
    // advances past it.
    String fbProjection = xpp.getAttributeValue(null, "FBProjection");
    if (fbProjection != null) {
      listener.onFBProjectionParsed(fbProjection);
    }
    
    String fbStereoMode = xpp.getAttributeValue(null, "FBStereoMode");
    if (fbStereoMode != null) {
      listener.onFBStereoModeParsed(fbStereoMode);
    }

    return super.parseAdaptationSet(xpp, baseUrl, segmentBase, periodDurationMs,
        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs,
        timeShiftBufferDepthMs, minBufferTimeMs);
  }

  /**
   * Parses a audio channel configurations other than the schema mentioned in
   * {@link DashManifestParser#parseAudioChannelConfiguration}
   *
   * @param xpp The parser from which to read.
   * @throws XmlPullParserException If an error occurs parsing the manifest.
   * @throws IOException If an error occurs reading the manifest.
   */
  @Override
  protected int parseAudioChannelConfiguration(XmlPullParser xpp)
      throws XmlPullParserException, IOException {
    // A missing schemeIdUri yields null, which the literal-first equals below rejects without a
    // null check.
    String schemeIdUri = parseString(xpp, "schemeIdUri", null);
    if ("tag:facebook.com,2016-08-16:fb360:audio:channel_layout".equals(schemeIdUri)) {
      String channelLayout = xpp.getAttributeValue(null, "value");
      // Lowercased with ASCII rules, so "TBE_8.2" matches the cases below whatever the device
      // locale.
      channelLayout = channelLayout == null ? null : Ascii.toLowerCase(channelLayout);
      if (channelLayout != null) {
        switch (channelLayout) {
          // The count is the base layout's number plus two for a ".2" suffix: tbe_8.2 gives 8 + 2
          // = 10 and tbe_6.2 gives 6 + 2 = 8.
          case  "tbe_8.2":
            listener.onAudioChannelConfigurationParsed(ChannelMap.TBE_8_2, channelLayout);
            return 10;
          case  "tbe_8":
            listener.onAudioChannelConfigurationParsed(ChannelMap.TBE_8, channelLayout);
            return 8;
          case "tbe_6.2":
            listener.onAudioChannelConfigurationParsed(ChannelMap.TBE_6_2, channelLayout);
            return 8;
          case  "tbe_6":
            listener.onAudioChannelConfigurationParsed(ChannelMap.TBE_6, channelLayout);
            return 6;
          case  "tbe_4.2":
            listener.onAudioChannelConfigurationParsed(ChannelMap.TBE_4_2, channelLayout);
            return 6;
          case "tbe_4":
            listener.onAudioChannelConfigurationParsed(ChannelMap.TBE_4, channelLayout);
            return 4;
          case "ambix_4":
            listener.onAudioChannelConfigurationParsed(ChannelMap.AMBIX_4, channelLayout);
            return 4;
          default:
            // An unknown layout is reported rather than thrown, so parsing goes on and the base
            // class supplies the count.
            ErrorReporter.getInstance().handleException(
                new UnsupportedOperationException("Unimplemented channel layout " + channelLayout));
            break;
        }
      }
    }
    // Reached for other schemes, a missing value or an unknown layout; the listener is not called
    // on this path.
    return super.parseAudioChannelConfiguration(xpp);
  }
}
