/*
 * Holds the endpoint URIs and the Jackson mapper that voice requests share, set up through a
 * Builder that starts from defaults. execute passes both to a new response object, which connects
 * as soon as it is constructed.
 */
package com.facebook.voiceplatform;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class VoicePlatform {
  public static class Builder {
    private static final String DEFAULT_ENDPOINT = "https://speech-api.example/";
    private static final String DEFAULT_VOICE_INTERACTION =
        "wss://speech-api.example/v2/vp/recognition";
    private static final String DEFAULT_TEXT_ENDPOINT =
        "https://speech-api.example/v2/vp/text";

    private Uri endpoint;
    private Uri voiceInteractionEndpoint;
    private Uri textInteractionEndpoint;
    private ObjectMapper mObjectMapper;

    /**
     * The default mapper ignores unknown JSON properties when reading and leaves null fields out
     * when writing.
     */
    public Builder() {
      endpoint = Uri.parse(DEFAULT_ENDPOINT);
      voiceInteractionEndpoint = Uri.parse(DEFAULT_VOICE_INTERACTION);
      textInteractionEndpoint = Uri.parse(DEFAULT_TEXT_ENDPOINT);
      mObjectMapper = new ObjectMapper();
      mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * The String overloads parse with Uri.parse and then delegate to the Uri setters.
     */
    public Builder setEndpoint(String rootUri) {
      return setEndpoint(Uri.parse(rootUri));
    }

    public Builder setEndpoint(Uri rootUri) {
      this.endpoint = rootUri;
      return this;
    }

    public Builder setTextInteractionEndpoint(String endpoint) {
      return setTextInteractionEndpoint(Uri.parse(endpoint));
    }

    public Builder setTextInteractionEndpoint(Uri endpoint) {
      this.textInteractionEndpoint = endpoint;
      return this;
    }

    public Builder setVoiceInteractionEndpoint(String endpoint) {
      return setVoiceInteractionEndpoint(Uri.parse(endpoint));
    }

    public Builder setVoiceInteractionEndpoint(Uri endpoint) {
      this.voiceInteractionEndpoint = endpoint;
      return this;
    }

    /**
     * Set the object mapper to be used for JSON serialization and deserialization
     *
     * @param mapper object mapper
     * @return this builder after changes
     */
    public Builder setObjectMapper(ObjectMapper mapper) {
      // The mapper is kept by reference, so later changes to it affect every platform built with
      // it.
      mObjectMapper = mapper;
      return this;
    }

    /**
     * The platform copies the builder's current references, so changing the builder afterwards
     * does not affect a platform already built, and one builder can build several.
     */
    public VoicePlatform build() {
      return new VoicePlatform(this);
    }
  }

  /**
   * Set once from the builder and exposed only through the getters below.
   */
  private final Uri mRootUri;
  private final Uri mVoiceInteractionEndpoint;
  private final Uri mTextInteractionEndpoint;
  private final ObjectMapper mObjectMapper;

  private VoicePlatform(Builder builder) {
    mRootUri = builder.endpoint;
    mTextInteractionEndpoint = builder.textInteractionEndpoint;
    mVoiceInteractionEndpoint = builder.voiceInteractionEndpoint;
    mObjectMapper = builder.mObjectMapper;
  }

  /**
   * Starts the interaction at once: the response's constructor verifies the request, starts the
   * audio thread and opens the websocket to the voice endpoint or to the request's override.
   */
  public VoiceInteractionResponse execute(
      VoiceInteractionRequest request,
      VoiceInteractionResponse.Listener listener) {
    return new VoiceInteractionResponseImpl(this, request, listener);
  }

  /**
   * Get the root uri, as set by the builder.
   *
   * @return uri
   */
  public Uri getRootUri() {
    return mRootUri;
  }

  /**
   * Get the text interaction endpoint as set by the builder
   *
   * @return uri
   */
  public Uri getTextInteractionEndpoint() {
    return mTextInteractionEndpoint;
  }

  /**
   * Get the voice interaction endpoint as set by the builder
   *
   * @return uri
   */
  public Uri getVoiceInteractionEndpoint() {
    return mVoiceInteractionEndpoint;
  }

  /**
   * Get the current object mapper.
   *
   * @return mapper
   */
  public ObjectMapper getObjectMapper() {
    return mObjectMapper;
  }
}
