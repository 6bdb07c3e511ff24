/*
 * The parser works in its constructor: given MPD text, it reports the first audio channel layout
 * it recognises. A layout value it does not know gives UNKNOWN. A document with a DOCTYPE makes
 * the constructor throw MpdParserException.
 */
package com.lorletix.vrmediaplayer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AudioChannelLayoutMpdParserTest {

  @Test
  public void readsTheFirstKnownChannelLayoutOfTheMpd() throws Exception {
    String mpd;
    // Read from the test classpath; try-with-resources closes the stream.
    try (InputStream in = getClass().getResourceAsStream("/com/lorletix/vrmediaplayer/pyramid.mpd")) {
      mpd = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertEquals(AudioChannelLayout.TBE_8_2,
        new AudioChannelLayoutMpdParser(mpd).getFirstAudioChannelLayout());
  }

  @Test
  public void mpdWithoutKnownLayoutGivesUnknownAndDoctypeIsRefused() throws Exception {
    // "tbe_5" is not a known layout, so the result is UNKNOWN.
    assertEquals(AudioChannelLayout.UNKNOWN, new AudioChannelLayoutMpdParser(
        "<MPD><AudioChannelConfiguration value=\"tbe_5\"/></MPD>").getFirstAudioChannelLayout());
    // The failure comes from the constructor, before any lookup is made.
    assertThrows(AudioChannelLayoutMpdParser.MpdParserException.class,
        () -> new AudioChannelLayoutMpdParser("<!DOCTYPE MPD []><MPD/>"));
  }
}
