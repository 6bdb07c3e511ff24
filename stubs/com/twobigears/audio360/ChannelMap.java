package com.twobigears.audio360;

/** Stand-in for the Audio360 SDK's channel layouts (not served): those the app plays. */
public enum ChannelMap {
  TBE_8_2, TBE_8, TBE_6_2, TBE_6, TBE_4_2, TBE_4, AMBIX_4
}
