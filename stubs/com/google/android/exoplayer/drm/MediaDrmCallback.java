package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.util.UUID;

/** Stand-in for ExoPlayer v1's MediaDrmCallback (ExoPlayer r1.x is not served). */
public interface MediaDrmCallback {

  byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

  byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
}
