/*
 * Handle for an in-progress voice interaction that callers can cancel, stop recording on, or poll
 * for input volume, while a Listener receives results, transcriptions, cancellation, errors and
 * keyword detection outcomes.
 */
package com.facebook.voiceplatform;

import com.facebook.voiceplatform.model.VoiceInteractionResult;
import com.facebook.voiceplatform.model.VoiceInteractionTranscription;

public interface VoiceInteractionResponse {

  void cancel();
  void stopRecording();

  double getVolume();

  interface Listener {

    void onResult(VoiceInteractionResult result);

    void onFinalTranscription(VoiceInteractionTranscription transcription);

    void onPartialTranscription(VoiceInteractionTranscription transcription);

    void onCancel();

    void onError(VoiceInteractionException exception);

    void onKeywordFound();

    void onKeywordNotFound();
  }
}
