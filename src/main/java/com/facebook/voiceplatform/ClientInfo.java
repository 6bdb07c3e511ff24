/*
 * Carries the client-side metadata of a voice request as a Jackson-serializable object whose
 * annotated fields map to fixed JSON keys. Every setter assigns one field and returns this, so
 * calls chain in any order. Two fields start filled: the device name from the running device's
 * model, and a request id drawn as a fresh random UUID for each instance. The session can be given
 * as a parsed ObjectNode or as JSON text parsed on the spot, and optional developer settings sit
 * in the nested Dev object under "dev".
 */
package com.facebook.voiceplatform;

import android.os.Build;

import com.facebook.akira.identifiers.SafeUUIDGenerator;
import com.facebook.voiceplatform.model.ClientStateBase;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ClientInfo {

  @JsonProperty("appId")
  private String mAppId;

  @JsonProperty("accessToken")
  private String mAccessToken;

  @JsonProperty("clientState")
  private ClientStateBase mClientState;

  @JsonProperty("session")
  private ObjectNode mSession;

  @JsonProperty("fbTraceId")
  private String mFbTraceId;

  @JsonProperty("domain")
  private String mSpeechDomain;

  /**
   * Build.MODEL is read when the instance is created; setDeviceName overrides it.
   */
  @JsonProperty("deviceName")
  private String mDeviceName = Build.MODEL;

  /**
   * Each instance gets a freshly generated id; setClientRequestId replaces it, for example to
   * reuse one id across requests.
   */
  @JsonProperty("clientRequestId")
  private String mClientRequestId = SafeUUIDGenerator.randomUUID().toString();

  @JsonProperty("keyword")
  private String mKeyword;

  /**
   * Boxed so an unset time stays null, distinct from zero; the int overloads below box their
   * argument into it.
   */
  @JsonProperty("keywordStartTime")
  private Integer mKeywordStartTimeMs;

  @JsonProperty("keywordEndTime")
  private Integer mKeywordEndTimeMs;

  @JsonProperty("dev")
  private Dev mDev;

  public String getAccessToken() {
    return mAccessToken;
  }

  public ClientInfo setAccessToken(String accessToken) {
    this.mAccessToken = accessToken;
    return this;
  }

  public String getAppId() {
    return mAppId;
  }

  public ClientInfo setAppId(String appId) {
    this.mAppId = appId;
    return this;
  }

  public ClientStateBase getClientState() {
    return mClientState;
  }

  public ClientInfo setClientState(ClientStateBase clientState) {
    this.mClientState = clientState;
    return this;
  }

  public ObjectNode getSession() {
    return mSession;
  }

  public ClientInfo setSession(ObjectNode session) {
    this.mSession = session;
    return this;
  }

  /**
   * Null clears the session; any other text is parsed as JSON and must have an object at its root.
   */
  public ClientInfo setSession(String session) {
    if (session == null) {
      this.mSession = null;
      return this;
    }
    // Parse the JSON text into an object node
    try {
      // A new ObjectMapper is built on each call; text whose root is an array or scalar, such as
      // "[1]", fails this cast with ClassCastException rather than the IllegalArgumentException
      // below.
      this.mSession = (ObjectNode) new ObjectMapper().readTree(session);
    } catch (IOException e) {
      // Malformed JSON leaves the previous session in place and surfaces as an unchecked exception
      // wrapping the parse error.
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  public String getFbTraceId() {
    return mFbTraceId;
  }

  public ClientInfo setFbTraceId(String fbTraceId) {
    this.mFbTraceId = fbTraceId;
    return this;
  }

  public String getSpeechDomain() {
    return mSpeechDomain;
  }

  public String getClientRequestId() {
    return mClientRequestId;
  }

  public ClientInfo setClientRequestId(String clientRequestId) {
    this.mClientRequestId = clientRequestId;
    return this;
  }

  public String getKeyword() {
    return mKeyword;
  }

  public ClientInfo setKeyword(String keyword) {
    this.mKeyword = keyword;
    return this;
  }

  public Integer getKeywordStartTimeMs() {
    return mKeywordStartTimeMs;
  }

  public ClientInfo setKeywordStartTimeMs(Integer keywordStartTimeMs) {
    this.mKeywordStartTimeMs = keywordStartTimeMs;
    return this;
  }

  public ClientInfo setKeywordStartTimeMs(int keywordStartTimeMs) {
    this.mKeywordStartTimeMs = keywordStartTimeMs;
    return this;
  }

  public Integer getKeywordEndTimeMs() {
    return mKeywordEndTimeMs;
  }

  public ClientInfo setKeywordEndTimeMs(Integer keywordEndTimeMs) {
    this.mKeywordEndTimeMs = keywordEndTimeMs;
    return this;
  }

  public ClientInfo setKeywordEndTimeMs(int keywordEndTimeMs) {
    this.mKeywordEndTimeMs = keywordEndTimeMs;
    return this;
  }

  public String getDeviceName() {
    return mDeviceName;
  }

  public ClientInfo setDeviceName(String deviceName) {
    this.mDeviceName = deviceName;
    return this;
  }

  public Dev getDev() {
    return mDev;
  }

  public ClientInfo setDev(Dev dev) {
    this.mDev = dev;
    return this;
  }

  public ClientInfo setSpeechDomain(String speechDomain) {
    this.mSpeechDomain = speechDomain;
    return this;
  }

  public static class Dev {
    @JsonProperty("vpTierPostfix")
    private String mVpTierPostfix;

    @JsonProperty("transcript")
    private String mTranscript;

    @JsonProperty("speechTier")
    private String mSpeechTier;

    public String getVpTierPostfix() {
      return mVpTierPostfix;
    }

    public Dev setVpTierPostfix(String vpTierPostfix) {
      this.mVpTierPostfix = vpTierPostfix;
      return this;
    }

    public String getTranscript() {
      return mTranscript;
    }

    public Dev setTranscript(String transcript) {
      this.mTranscript = transcript;
      return this;
    }

    public String getSpeechTier() {
      return mSpeechTier;
    }

    public Dev setSpeechTier(String speechTier) {
      this.mSpeechTier = speechTier;
      return this;
    }
  }
}
