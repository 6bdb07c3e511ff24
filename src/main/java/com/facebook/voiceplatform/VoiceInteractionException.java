/*
 * Checked exception that tags each voice interaction failure with a Type category: audio source,
 * network or protocol. All four constructors mirror Exception's own and store the type, which
 * getType returns.
 */
package com.facebook.voiceplatform;

public class VoiceInteractionException extends Exception {

  public enum Type {
    AUDIO_SOURCE,
    NETWORK,
    PROTOCOL,
  }

  private final Type mType;

  public VoiceInteractionException(Type type) {
    this.mType = type;
  }

  public VoiceInteractionException(Type type, String message) {
    super(message);
    this.mType = type;
  }

  public VoiceInteractionException(Type type, String message, Throwable cause) {
    super(message, cause);
    this.mType = type;
  }

  public VoiceInteractionException(Type type, Throwable cause) {
    super(cause);
    this.mType = type;
  }

  public Type getType() {
    return mType;
  }
}
