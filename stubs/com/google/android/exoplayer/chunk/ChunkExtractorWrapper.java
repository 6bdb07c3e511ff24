package com.google.android.exoplayer.chunk;

/** Stand-in for ExoPlayer v1's ChunkExtractorWrapper (ExoPlayer r1.x is not served): a type only. */
public final class ChunkExtractorWrapper {
}
