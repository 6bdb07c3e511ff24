/*
 * Writes a byte buffer to the debug log as hex, two digits per byte and 32 bytes per row, between
 * BEGIN and END lines that carry the upper-cased name.
 */
package com.google.android.exoplayer.util;

import android.util.Log;

public class LoggingUtil {

  private static final int LINE_WIDTH = 32;

  public static void log(String tag, String name, byte[] buf) {
    log(tag, name, buf, 0, buf.length);
  }

  public static void log(String tag, String name, byte[] buf, int offset, int length) {
    Log.d(tag, String.format("--- BEGIN %s ---", name.toUpperCase()));
    // With 40 bytes from offset 0, this prints a 32-byte row and then an 8-byte row.
    for (int i = offset; i < length; i += LINE_WIDTH) {
      StringBuilder sb = new StringBuilder(84);
      for (int ii = 0; ii < LINE_WIDTH && (i + ii) < length; ++ii) {
        sb.append(String.format("%02x", buf[i + ii]));
      }
      Log.d(tag, sb.toString());
    }
    Log.d(tag, String.format("--- END %s ---", name.toUpperCase()));
  }
}
