package com.facebook.voiceplatform.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A partial or final transcription, read from the server's message of that type.
 */
public class VoiceInteractionTranscription {
  @JsonProperty("text")
  private String mText;

  public String getText() {
    return mText;
  }
}
