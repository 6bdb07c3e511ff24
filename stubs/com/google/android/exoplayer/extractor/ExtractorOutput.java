package com.google.android.exoplayer.extractor;

/** Stand-in for ExoPlayer v1's ExtractorOutput (ExoPlayer r1.x is not served): a type only. */
public interface ExtractorOutput {
}
