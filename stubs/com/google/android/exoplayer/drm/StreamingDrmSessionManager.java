package com.google.android.exoplayer.drm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer v1's StreamingDrmSessionManager (ExoPlayer r1.x is not served): keeps the
 * callback and properties it is given and opens no DRM session.
 */
public final class StreamingDrmSessionManager implements DrmSessionManager {

  public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  public interface EventListener {

    void onDrmSessionManagerError(Exception e);
  }

  public final UUID uuid;
  public final MediaDrmCallback callback;
  public final HashMap<String, String> properties = new HashMap<>();

  private StreamingDrmSessionManager(UUID uuid, MediaDrmCallback callback) {
    this.uuid = uuid;
    this.callback = callback;
  }

  /**
   * Only callback is kept and nothing is thrown, unlike ExoPlayer, which builds a MediaDrm here
   * and throws when the scheme is unsupported; open and close below do nothing.
   */
  public static StreamingDrmSessionManager newWidevineInstance(Looper playbackLooper,
      MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
      Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
    return new StreamingDrmSessionManager(WIDEVINE_UUID, callback);
  }

  public void setPropertyString(String key, String value) {
    properties.put(key, value);
  }

  @Override
  public void open(DrmInitData drmInitData) {}

  @Override
  public void close() {}
}
