package com.lorletix.vrmediaplayer.audio;

import java.util.Locale;

/**
 * How an audio stream's channels are laid out. The MPD names a layout in an
 * AudioChannelConfiguration value: the FB360 spatial layouts by name, stereo as its channel count.
 * TBE_4_4_2 comes from three tracks of 4, 4 and 2 channels and has no MPD value.
 */
public enum AudioChannelLayout {
  UNKNOWN(null),
  STEREO("2"),
  AMBIX_4("ambix_4"),
  TBE_4("tbe_4"),
  TBE_4_2("tbe_4.2"),
  TBE_6("tbe_6"),
  TBE_6_2("tbe_6.2"),
  TBE_8("tbe_8"),
  TBE_8_2("tbe_8.2"),
  TBE_4_4_2(null);

  private final String channelConfiguration;

  AudioChannelLayout(String channelConfiguration) {
    this.channelConfiguration = channelConfiguration;
  }

  /** The layout an AudioChannelConfiguration value names, in any case; UNKNOWN for others. */
  public static AudioChannelLayout fromChannelConfiguration(String value) {
    String lowerCaseValue = value == null ? null : value.trim().toLowerCase(Locale.US);
    for (AudioChannelLayout layout : values()) {
      if (layout.channelConfiguration != null && layout.channelConfiguration.equals(lowerCaseValue)) {
        return layout;
      }
    }
    return UNKNOWN;
  }
}
