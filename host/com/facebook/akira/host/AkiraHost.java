package com.facebook.akira.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.akira.AkiraActivity;
import com.facebook.speech.RecognitionServer;
import com.facebook.voiceplatform.ClientInfo;
import com.facebook.voiceplatform.VoiceInteractionException;
import com.facebook.voiceplatform.VoiceInteractionRequest;
import com.facebook.voiceplatform.VoiceInteractionResponse;
import com.facebook.voiceplatform.VoicePlatform;
import com.facebook.voiceplatform.model.VoiceInteractionResult;
import com.facebook.voiceplatform.model.VoiceInteractionTranscription;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host example: plays the part of Unity's scripts. It starts the app from its manifest under
 * Robolectric, makes the calls that Unity makes for the job named on the command line, lets the
 * loopers run, and leaves; what Unity and the native side receive is printed as it arrives.
 *
 * <p>Jobs: {@code start}; {@code voice <audio file> [keyword]} runs a voice interaction of the
 * file's audio (16-bit little-endian PCM) against the recognition server's stand-in and prints the
 * listener's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AkiraHost {
  private static final String ARGS_PROPERTY = "akira.host.args";

  public static void main(String[] args) {
    System.setProperty(ARGS_PROPERTY, String.join("\n", args));
    Result result = new JUnitCore().run(AkiraHost.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String[] args = System.getProperty(ARGS_PROPERTY, "start").split("\n");
    ActivityController<AkiraActivity> controller =
        Robolectric.buildActivity(AkiraActivity.class).setup();
    System.out.println("started " + controller.get().getClass().getName());
    switch (args[0]) {
      case "start":
        break;
      case "voice":
        voice(args[1], args.length > 2 ? args[2] : null);
        break;
      default:
        throw new IllegalArgumentException("unknown job: " + args[0]);
    }
    shadowOf(Looper.getMainLooper()).idle();
    controller.get().finish();
    controller.pause().stop().destroy();
    System.out.println("left");
  }

  private static void voice(String audioFile, String keyword) throws Exception {
    try (RecognitionServer server = new RecognitionServer()) {
      String host = "127.0.0.1:" + server.getPort();
      VoicePlatform platform = new VoicePlatform.Builder()
          .setEndpoint("http://" + host + "/")
          .setVoiceInteractionEndpoint("ws://" + host + "/v2/vp/recognition")
          .setTextInteractionEndpoint("http://" + host + "/v2/vp/text")
          .build();
      VoiceInteractionRequest request = new VoiceInteractionRequest()
          .setAudioInputStream(new FileInputStream(audioFile))
          .setClientInfo(new ClientInfo().setAccessToken("host").setKeyword(keyword));
      boolean[] done = new boolean[1];
      VoiceInteractionResponse response = platform.execute(request, new VoiceInteractionResponse.Listener() {
        @Override
        public void onResult(VoiceInteractionResult result) {
          System.out.println("voice onResult " + result.getText());
          done[0] = true;
        }

        @Override
        public void onFinalTranscription(VoiceInteractionTranscription transcription) {
          System.out.println("voice onFinalTranscription " + transcription.getText());
        }

        @Override
        public void onPartialTranscription(VoiceInteractionTranscription transcription) {
          System.out.println("voice onPartialTranscription " + transcription.getText());
        }

        @Override
        public void onCancel() {
          System.out.println("voice onCancel");
          done[0] = true;
        }

        @Override
        public void onError(VoiceInteractionException exception) {
          System.out.println("voice onError " + exception.getType() + " " + exception.getMessage());
          done[0] = true;
        }

        @Override
        public void onKeywordFound() {
          System.out.println("voice onKeywordFound");
        }

        @Override
        public void onKeywordNotFound() {
          System.out.println("voice onKeywordNotFound");
          done[0] = true;
        }
      });
      for (long end = System.currentTimeMillis() + 30000; !done[0]; Thread.sleep(10)) {
        if (System.currentTimeMillis() > end) {
          response.cancel();
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }
}
