/*
 * Collects the inputs of one voice interaction: the audio stream, the ClientInfo, an optional
 * Handler, a raw-audio flag, a log directory and an endpoint override. Setters chain by returning
 * this, and the fields are package-private so code in the same package can read them directly.
 * verify() checks the parts that are required.
 */
package com.facebook.voiceplatform;

import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

public class VoiceInteractionRequest {

  InputStream mAudioInputStream;
  Handler mHandler;
  ClientInfo mClientInfo;
  boolean mUseRawAudio = false;

  File mLogDirectory;

  String mOverrideEndpoint;

  public VoiceInteractionRequest setOverrideEndpoint(String URL) {
    this.mOverrideEndpoint = URL;
    return this;
  }

  public String getOverrideEndpoint() {
    return this.mOverrideEndpoint;
  }

  public VoiceInteractionRequest setAudioInputStream(InputStream audioInputStream) {
    this.mAudioInputStream = audioInputStream;
    return this;
  }

  public InputStream getAudioInputStream() {
    return mAudioInputStream;
  }

  public VoiceInteractionRequest setHandler(Handler handler) {
    this.mHandler = handler;
    return this;
  }

  public Handler getHandler() {
    return mHandler;
  }

  public VoiceInteractionRequest setClientInfo(ClientInfo clientInfo) {
    this.mClientInfo = clientInfo;
    return this;
  }

  public ClientInfo getClientInfo() {
    return mClientInfo;
  }

  public VoiceInteractionRequest setUseRawAudio(boolean useRawAudio) {
    this.mUseRawAudio = useRawAudio;
    return this;
  }

  /**
   * The check runs at set time: a path that does not exist or names a file is rejected, and a null
   * argument throws NullPointerException from isDirectory.
   */
  public VoiceInteractionRequest setLogDirectory(File directory) {
    if (!directory.isDirectory()) {
      throw new IllegalArgumentException("You must pass in a directory");
    }
    this.mLogDirectory = directory;
    return this;
  }

  public boolean getUseRawAudio() {
    return mUseRawAudio;
  }

  /**
   * Throws on the first missing requirement, in order: stream, client info, then access token,
   * where TextUtils.isEmpty rejects both null and "".
   */
  void verify() {
    if (this.mAudioInputStream == null) {
      throw new IllegalArgumentException("Audio stream must not be null");
    }
    if (this.mClientInfo == null) {
      throw new IllegalArgumentException("Client info must not be null");
    }
    if (TextUtils.isEmpty(this.mClientInfo.getAccessToken())) {
      throw new IllegalArgumentException("The authorization access token must not be null");
    }
  }
}
