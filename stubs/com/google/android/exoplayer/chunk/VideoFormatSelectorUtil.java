package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer v1's VideoFormatSelectorUtil (ExoPlayer r1.x is not served): the indices
 * of the formats in an allowed container, without HD ones when asked.
 */
public final class VideoFormatSelectorUtil {

  private VideoFormatSelectorUtil() {}

  public static int[] selectVideoFormatsForDefaultDisplay(Context context,
      List<? extends FormatWrapper> formatWrappers, String[] allowedContainerMimeTypes,
      boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
    List<Integer> selected = new ArrayList<>();
    for (int i = 0; i < formatWrappers.size(); i++) {
      Format format = formatWrappers.get(i).getFormat();
      boolean allowed = allowedContainerMimeTypes == null;
      for (int j = 0; !allowed && j < allowedContainerMimeTypes.length; j++) {
        allowed = allowedContainerMimeTypes[j].equals(format.mimeType);
      }
      if (allowed && !(filterHdFormats && (format.width >= 1280 || format.height >= 720))) {
        selected.add(i);
      }
    }
    return com.google.android.exoplayer.util.Util.toArray(selected);
  }
}
