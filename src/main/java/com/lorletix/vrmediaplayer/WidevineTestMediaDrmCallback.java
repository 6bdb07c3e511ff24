/*
 * Sends MediaDrm provisioning and key requests as HTTP POSTs through VideoUtil.executePost and
 * returns the response bytes. Provisioning adds the request data to the request's default URL as a
 * signedRequest query parameter and posts no body. Key requests post the raw request data.
 */
package com.lorletix.vrmediaplayer;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Wrapper class that sends a provision/key request to the Widevine test server.
 */
@TargetApi(18)
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {
    public static final String TAG = "OfflineDrmSessionManager";

    private final String defaultUri;

    public WidevineTestMediaDrmCallback(String defaultUri) {
        this.defaultUri = defaultUri;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request)
            throws IOException {
        VrLog.d(TAG, "ProvisionRequest: " + request.toString());
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return VideoUtil.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        String url = request.getDefaultUrl();
        if (TextUtils.isEmpty(url)) {
            // The constructor URI is used only when the request's own URL is null or empty.
            url = defaultUri;
        }
        VrLog.d(TAG, "KeyRequest: " + Arrays.toString(request.getData()));
        return VideoUtil.executePost(url, request.getData(), null);
    }
}
