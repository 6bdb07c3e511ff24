package com.lorletix.vrmediaplayer.analytics;

/** What the quality analytics know of a movie's projection. */
public final class QualityScoreHelper {

  private QualityScoreHelper() {}

  /** The projections the analytics tell apart, by the viewpoint's offset where it has one. */
  public enum Projection {
    UNDEFINED,
    CUBEMAP,
    OFFSET_Z07_CUBEMAP,
    ROTATED_CUBEMAP,
    OFFSET_Z05_CUBEMAP
  }
}
