package com.google.android.exoplayer.util;

import java.util.List;
import java.util.Locale;

/** Stand-in for ExoPlayer v1's Util (ExoPlayer r1.x is not served): the helpers the project calls. */
public final class Util {

  private Util() {}

  public static boolean areEqual(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  public static String toLowerInvariant(String text) {
    return text == null ? null : text.toLowerCase(Locale.US);
  }

  public static int[] toArray(List<Integer> list) {
    if (list == null) {
      return null;
    }
    int[] array = new int[list.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = list.get(i);
    }
    return array;
  }
}
