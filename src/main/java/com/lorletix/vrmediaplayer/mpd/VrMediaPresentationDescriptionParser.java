package com.lorletix.vrmediaplayer.mpd;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.util.MimeTypes;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;

import org.w3c.dom.Element;

import java.util.Locale;

/**
 * A DASH MPD parser that gives each video representation a VrFormat. Its direction and constant
 * rate factor come from the representation's id, as AdaptiveViewportMath reads them; the FB
 * attributes, on the representation or else its adaptation set, give the projection
 * (FBProjection, which also tells the viewpoint's offset) and the stereo mode (FBStereoMode).
 */
public class VrMediaPresentationDescriptionParser extends MediaPresentationDescriptionParser {

  private static final String STEREO_MODE_MONO = "mono";

  public VrMediaPresentationDescriptionParser(String contentId) {
    super(contentId);
  }

  @Override
  protected Format buildFormat(Element representation, Element adaptationSet, String id,
      String mimeType, int width, int height, float frameRate, int audioChannels,
      int audioSamplingRate, int bandwidth, String language, String codecs) {
    if (!MimeTypes.isVideo(mimeType)) {
      return super.buildFormat(representation, adaptationSet, id, mimeType, width, height,
          frameRate, audioChannels, audioSamplingRate, bandwidth, language, codecs);
    }
    String projection = attribute(representation, adaptationSet, "FBProjection");
    String stereoMode = attribute(representation, adaptationSet, "FBStereoMode");
    float[] yawPitch = AdaptiveViewportMath.extractYawAndPitchFromFormatId(id);
    VrMetadata vrMetadata = new VrMetadata(yawPitch[0], yawPitch[1],
        AdaptiveViewportMath.extractCrfFromFormatId(id), offcenterZ(projection),
        stereoMode != null && !STEREO_MODE_MONO.equalsIgnoreCase(stereoMode),
        VrProjectionType.fromFBProjection(projection));
    return new VrFormat(id, mimeType, width, height, frameRate, bandwidth, codecs, vrMetadata);
  }

  /**
   * Plain cubemaps look from the centre; the offset cubemap from 0.7 and the stretched one from
   * 0.5 of the radius. Other projections leave it unset.
   */
  private static float offcenterZ(String projection) {
    switch (projection == null ? "" : projection.toUpperCase(Locale.US)) {
      case "CUBEMAP_32":
      case "UNPADDED_CUBEMAP_32":
        return 0f;
      case "OFFSET_CUBEMAP_23":
        return 0.7f;
      case "STRETCHED_OFFSET_CUBEMAP_32":
        return 0.5f;
      default:
        return VrMetadata.OFFCENTER_Z_UNSET;
    }
  }

  private static String attribute(Element representation, Element adaptationSet, String name) {
    String value = representation.getAttribute(name);
    if (value.isEmpty()) {
      value = adaptationSet.getAttribute(name);
    }
    return value.isEmpty() ? null : value;
  }
}
