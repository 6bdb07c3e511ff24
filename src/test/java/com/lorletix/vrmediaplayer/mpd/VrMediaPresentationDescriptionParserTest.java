/*
 * Checks that VrMediaPresentationDescriptionParser turns the shared pyramid MPD resource into
 * video representations whose formats are VrFormat objects carrying per-view VR metadata. It also
 * checks that audio stays a plain format with resolved segment URLs, and that malformed or non-MPD
 * input fails as ParserException. parsePyramid is public and static so other VR tests can reuse
 * the same parsed description.
 */
package com.lorletix.vrmediaplayer.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class VrMediaPresentationDescriptionParserTest {

  /** The pyramid MPD that the VR tests share, parsed as DashRendererBuilder parses a playlist. */
  public static MediaPresentationDescription parsePyramid() throws IOException {
    return new VrMediaPresentationDescriptionParser("1").parse("http://localhost/movie.mpd",
        VrMediaPresentationDescriptionParserTest.class.getResourceAsStream(
            "/com/lorletix/vrmediaplayer/pyramid.mpd"));
  }

  @Test
  public void eachVideoRepresentationGetsItsVrMetadataAndProjection() throws IOException {
    Period period = parsePyramid().periods.get(0);
    List<Representation> video =
        period.adaptationSets.get(period.getAdaptationSetIndex(AdaptationSet.TYPE_VIDEO))
            .representations;

    // Index 1 is the second video representation in pyramid.mpd, so reordering representations in
    // that resource changes which view these assertions check.
    VrMetadata facingRight = ((VrFormat) video.get(1).getFormat()).getVrMetadata();
    // Angles are doubles and are compared within 1e-6, while offcenter_z is a float and is
    // compared exactly.
    assertEquals(Math.PI / 2, facingRight.yaw, 1e-6);
    assertEquals(0, facingRight.pitch, 1e-6);
    assertEquals(40, facingRight.crf);
    assertEquals(0.7f, facingRight.offcenter_z, 0);
    assertTrue(facingRight.is_stereoscopic);
    assertEquals("OFFSET_CUBEMAP_23", facingRight.projectionType.videoLayout);

    // Index 5 is checked through projectionType.key rather than videoLayout. It is a mono view
    // with zero offset, and its crf is expected to be Integer.MAX_VALUE.
    VrMetadata cube = ((VrFormat) video.get(5).getFormat()).getVrMetadata();
    assertEquals("CUBEMAP_32", cube.projectionType.key);
    assertTrue(cube.isZeroOffset());
    assertFalse(cube.is_stereoscopic);
    assertEquals(Integer.MAX_VALUE, cube.crf);

    Representation audio =
        period.adaptationSets.get(period.getAdaptationSetIndex(AdaptationSet.TYPE_AUDIO))
            .representations.get(0);
    // Audio must not be wrapped in VrFormat. Its first segment URL, built from the segment index,
    // shows that the base URI was applied.
    assertFalse(audio.getFormat() instanceof VrFormat);
    assertEquals("http://localhost/audio/1.m4s",
        audio.getIndex().getSegmentUrl(audio.getIndex().getFirstSegmentNum()).uri);
  }

  @Test
  public void malformedMpdFailsAsParserException() {
    // There are three kinds of failure: an unclosed element that makes the XML malformed, a root
    // element that is not MPD, and a duration that is not an ISO 8601 duration. assertThrows needs
    // each one to be a ParserException, so another IOException type would fail the test.
    assertThrows(ParserException.class, () -> parse("<MPD><Period><AdaptationSet></Period>"));
    assertThrows(ParserException.class, () -> parse("<Manifest/>"));
    assertThrows(ParserException.class,
        () -> parse("<MPD mediaPresentationDuration=\"ten seconds\"/>"));
  }

  /**
   * Encodes the literal MPD as UTF-8 and uses an empty base URI, which is enough for documents
   * that fail before any URL is resolved.
   */
  private static MediaPresentationDescription parse(String mpd) throws IOException {
    return new VrMediaPresentationDescriptionParser("1").parse("",
        new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)));
  }
}
