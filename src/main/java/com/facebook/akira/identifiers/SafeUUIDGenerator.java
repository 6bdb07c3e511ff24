/*
 * Creates a random UUID with StrictMode disk reads briefly allowed on this thread, restoring the
 * previous policy afterward.
 */
package com.facebook.akira.identifiers;

import android.os.StrictMode;

import java.util.UUID;

public final class SafeUUIDGenerator {
  public static UUID randomUUID() {
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      return UUID.randomUUID();
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
