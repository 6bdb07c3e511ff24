package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;
import java.util.List;

/** Stand-in for ExoPlayer v1's ChunkSource (ExoPlayer r1.x is not served). */
public interface ChunkSource {

  TrackInfo getTrackInfo();

  void getMaxVideoDimensions(MediaFormat out);

  void enable();

  void disable(List<? extends MediaChunk> queue);

  void continueBuffering(long playbackPositionUs);

  void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out);

  void maybeThrowError() throws IOException;

  void onChunkLoadCompleted(Chunk chunk);

  void onChunkLoadError(Chunk chunk, Exception e);
}
