package com.facebook.voiceplatform.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result that ends an interaction, read from the server's message of type "result".
 */
public class VoiceInteractionResult {
  @JsonProperty("text")
  private String mText;

  public String getText() {
    return mText;
  }
}
