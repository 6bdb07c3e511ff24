package com.lorletix.vrmediaplayer.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

import java.util.HashMap;
import java.util.UUID;

/**
 * A DRM session manager for keys kept offline. Its session restores the key set that the
 * listener gives back, with no license request; without one, it requests a key of the type the
 * listener names through the callback and hands the key set id of the response to the listener.
 * The first open() opens the session and the last close() closes it. Requests run on a thread of
 * their own; the listener hears on the event handler.
 */
public class OfflineDrmSessionManager implements DrmSessionManager {

  private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";
  private static final String DEFAULT_MIME_TYPE = "video/mp4";

  public interface EventListener {
    /** The MediaDrm key type to request. */
    int onDrmPostKeyRequestType();

    void onDrmSessionManagerError(Exception e);

    void onDrmKeyResponse(byte[] keySetId);

    /** A stored key set id to restore, or null to request a key. */
    byte[] onRestoreDrmSession();
  }

  private final UUID uuid;
  private final MediaDrm mediaDrm;
  private final MediaDrmCallback callback;
  private final HashMap<String, String> optionalKeyRequestParameters;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private int openCount;
  private byte[] sessionId;

  public OfflineDrmSessionManager(UUID uuid, Looper playbackLooper, MediaDrmCallback callback,
      HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
      EventListener eventListener, String securityLevel) throws UnsupportedDrmException {
    this.uuid = uuid;
    this.callback = callback;
    this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    try {
      mediaDrm = new MediaDrm(uuid);
    } catch (UnsupportedSchemeException e) {
      throw new UnsupportedDrmException(e.getMessage());
    }
    if (!TextUtils.isEmpty(securityLevel)) {
      mediaDrm.setPropertyString(SECURITY_LEVEL_PROPERTY, securityLevel);
    }
  }

  @Override
  public synchronized void open(DrmInitData drmInitData) {
    if (++openCount == 1) {
      final DrmInitData.SchemeInitData schemeInitData =
          drmInitData == null ? null : drmInitData.get(uuid);
      new Thread(new Runnable() {
        @Override
        public void run() {
          openSession(schemeInitData);
        }
      }, "OfflineDrmSessionManager").start();
    }
  }

  @Override
  public synchronized void close() {
    if (--openCount == 0 && sessionId != null) {
      mediaDrm.closeSession(sessionId);
      sessionId = null;
    }
  }

  private void openSession(DrmInitData.SchemeInitData schemeInitData) {
    try {
      byte[] session = openProvisionedSession();
      synchronized (this) {
        if (openCount == 0) {
          mediaDrm.closeSession(session);
          return;
        }
        sessionId = session;
      }
      byte[] savedKeySetId = eventListener.onRestoreDrmSession();
      if (savedKeySetId != null) {
        mediaDrm.restoreKeys(session, savedKeySetId);
        return;
      }
      MediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(session,
          schemeInitData == null ? null : schemeInitData.data,
          schemeInitData == null ? DEFAULT_MIME_TYPE : schemeInitData.mimeType,
          eventListener.onDrmPostKeyRequestType(), optionalKeyRequestParameters);
      final byte[] keySetId = mediaDrm.provideKeyResponse(session,
          callback.executeKeyRequest(uuid, keyRequest));
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onDrmKeyResponse(keySetId);
        }
      });
    } catch (final Exception e) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onDrmSessionManagerError(e);
        }
      });
    }
  }

  /** A device that is not provisioned yet is provisioned through the callback first. */
  private byte[] openProvisionedSession() throws Exception {
    try {
      return mediaDrm.openSession();
    } catch (NotProvisionedException e) {
      MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
      mediaDrm.provideProvisionResponse(callback.executeProvisionRequest(uuid, request));
      return mediaDrm.openSession();
    }
  }
}
