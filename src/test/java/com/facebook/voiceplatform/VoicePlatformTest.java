/*
 * Each test runs VoicePlatform against a real endpoint and records every listener callback as a
 * string in mEvents, so the assertions can check both which callbacks arrived and in what order.
 * The endpoint is either a RecognitionServer created fresh before each test and closed after it,
 * or a bare loopback socket that completes the WebSocket handshake and then hangs up. Audio comes
 * from a byte array or from AudioSource. AudioSource feeds zeroes forever or blocks, and it shares
 * mAudioClosed so that closing it ends every read. awaitEvent pumps the main looper until the
 * expected callback shows up.
 */
package com.facebook.voiceplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.speech.RecognitionServer;
import com.facebook.voiceplatform.model.VoiceInteractionResult;
import com.facebook.voiceplatform.model.VoiceInteractionTranscription;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoicePlatformTest {
  /**
   * Each entry is the callback name, a space, then the text or error type it carried, in arrival
   * order.
   */
  private final List<String> mEvents = new ArrayList<>();
  /**
   * Shared by every AudioSource of a test. Once any of them is closed, all later reads throw at
   * once, and the keyword test uses it to confirm the stream was closed.
   */
  private final CountDownLatch mAudioClosed = new CountDownLatch(1);
  private RecognitionServer mServer;

  @Before
  public void startServer() throws IOException {
    mServer = new RecognitionServer();
  }

  @After
  public void stopServer() throws IOException {
    mServer.close();
  }

  @Test
  public void interactionDeliversPartialsThenTheFinalTranscriptionThenOneResult() throws Exception {
    // Zeroed audio except for one byte. The expected "loudest sample 4096" matches 0x10 as the
    // high byte of a little-endian 16-bit sample at bytes 100–101 (0x10 × 256 = 4096).
    byte[] audio = new byte[3000];
    audio[101] = 0x10;
    // A null keyword means the interaction does not wait for a keyword.
    execute(mServer.getPort(), new ByteArrayInputStream(audio), null);

    awaitEvent("onResult");
    // The order expected from the end is: one result, then one final transcription, then a partial
    // that covers all 3000 bytes.
    int last = mEvents.size() - 1;
    String heard = "3000 bytes of audio/raw, loudest sample 4096";
    assertEquals("onResult " + heard, mEvents.get(last));
    assertEquals("onFinalTranscription " + heard, mEvents.get(last - 1));
    assertEquals("onPartialTranscription 3000 bytes", mEvents.get(last - 2));
    // Indexes 0 to last − 2 must all be partials, so nothing else may come before the final
    // transcription.
    for (String event : mEvents.subList(0, last - 1)) {
      assertTrue(event, event.startsWith("onPartialTranscription "));
    }
  }

  @Test
  public void stopRecordingWhileSendingEndsTheAudioAndTheResultFollows() throws Exception {
    // Non-blocking silence never ends by itself, so only stopRecording can finish the audio.
    VoiceInteractionResponse response = execute(mServer.getPort(), new AudioSource(false), null);
    // Waiting for a partial first makes sure audio is already streaming when recording stops.
    awaitEvent("onPartialTranscription");

    response.stopRecording();
    awaitEvent("onResult");
  }

  @Test
  public void keywordNotFoundEndsTheInteraction() throws Exception {
    execute(mServer.getPort(), new AudioSource(false), "hello");

    awaitEvent("onKeywordNotFound");
    // Proves that the interaction closed its audio stream within 5 s after the keyword was not
    // found.
    assertTrue(mAudioClosed.await(5, TimeUnit.SECONDS));
    // No result, transcription or error may follow the keyword callback.
    assertEquals(Collections.singletonList("onKeywordNotFound"), mEvents);
  }

  @Test
  public void cancelEndsTheInteractionWithTheCancelCallbackOnly() throws Exception {
    // The blocking source has sent nothing yet, so cancel lands before any audio goes out.
    execute(mServer.getPort(), new AudioSource(true), null).cancel();

    awaitEvent("onCancel");
    // The cancelled interaction must deliver only onCancel, with no onError or onResult next to
    // it.
    assertEquals(Collections.singletonList("onCancel"), mEvents);
  }

  @Test
  public void serverThatDropsTheConnectionEndsItWithANetworkError() throws Exception {
    // Port 0 picks a free port. The backlog of 1 is enough for the single connection, and the
    // socket binds to loopback only.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // accept blocks, so it runs on its own thread while execute connects from this one.
      new Thread(() -> acceptThenDrop(server)).start();
      execute(server.getLocalPort(), new AudioSource(false), null);

      awaitEvent("onError");
      // A connection dropped right after the upgrade must surface as exactly one error, of type
      // NETWORK.
      assertEquals(Collections.singletonList("onError NETWORK"), mEvents);
    }
  }

  /** Answers the WebSocket upgrade, then closes the connection at the first frame. */
  private static void acceptThenDrop(ServerSocket server) {
    // The try-with-resources closes the socket when the block ends, and that close is the drop the
    // client sees.
    try (Socket socket = server.accept()) {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String key = null;
      // Reads the request headers up to the blank line that ends them, keeping the client's key.
      for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
        if (line.startsWith("Sec-WebSocket-Key: ")) {
          key = line.substring("Sec-WebSocket-Key: ".length());
        }
      }
      // The accept value from RFC 6455: SHA-1 of the key joined with the fixed GUID, then
      // Base64-encoded.
      byte[] accept = MessageDigest.getInstance("SHA-1").digest(
          (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n")
          .getBytes(StandardCharsets.UTF_8));
      // Blocks until the first byte of the client's first frame arrives, so the close comes after
      // the handshake.
      in.read();
    } catch (Exception ex) {
      // Thrown on the helper thread. A failure here shows up in the test as a missing onError, not
      // as this error.
      throw new AssertionError(ex);
    }
  }

  /**
   * Points a new VoicePlatform at the given local port and sends raw audio with a fixed token. It
   * returns the response so tests can stop or cancel it.
   */
  private VoiceInteractionResponse execute(int port, InputStream audio, String keyword) {
    VoicePlatform platform = new VoicePlatform.Builder()
        .setVoiceInteractionEndpoint("ws://127.0.0.1:" + port + "/v2/vp/recognition")
        .build();
    VoiceInteractionRequest request = new VoiceInteractionRequest()
        .setAudioInputStream(audio)
        .setUseRawAudio(true)
        .setClientInfo(new ClientInfo().setAccessToken("token").setKeyword(keyword));
    return platform.execute(request, new VoiceInteractionResponse.Listener() {
      @Override
      public void onResult(VoiceInteractionResult result) {
        mEvents.add("onResult " + result.getText());
      }

      @Override
      public void onFinalTranscription(VoiceInteractionTranscription transcription) {
        mEvents.add("onFinalTranscription " + transcription.getText());
      }

      @Override
      public void onPartialTranscription(VoiceInteractionTranscription transcription) {
        mEvents.add("onPartialTranscription " + transcription.getText());
      }

      @Override
      public void onCancel() {
        mEvents.add("onCancel");
      }

      @Override
      public void onError(VoiceInteractionException exception) {
        mEvents.add("onError " + exception.getType());
      }

      @Override
      public void onKeywordFound() {
        mEvents.add("onKeywordFound");
      }

      @Override
      public void onKeywordNotFound() {
        mEvents.add("onKeywordNotFound");
      }
    });
  }

  /** Runs the main looper (where callbacks arrive) until the event, then a little longer. */
  private void awaitEvent(String prefix) throws InterruptedException {
    // Ten-second deadline, checked on every pass.
    long end = System.currentTimeMillis() + 10000;
    while (mEvents.stream().noneMatch(event -> event.startsWith(prefix))) {
      assertTrue("no " + prefix + " in " + mEvents, System.currentTimeMillis() < end);
      // Runs whatever callbacks are queued on the main looper, then sleeps so the network threads
      // can move on.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // The extra 300 ms and a final idle pick up any later callbacks, so the "only this event"
    // assertions would catch extras.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Endless silence, read slowly; or, blocking, a source that has nothing until it is closed. */
  private class AudioSource extends InputStream {
    /**
     * True makes each read wait up to 60 s for a close instead of 5 ms.
     */
    private final boolean mBlocking;

    AudioSource(boolean blocking) {
      mBlocking = blocking;
    }

    /**
     * Single-byte reads are refused, so the platform must read in chunks.
     */
    @Override
    public int read() throws IOException {
      throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
      try {
        // If the latch is already down, await returns true at once and every read throws.
        // Otherwise the 5 ms wait paces the endless silence.
        if (mAudioClosed.await(mBlocking ? 60000 : 5, TimeUnit.MILLISECONDS)) {
          throw new IOException("closed");
        }
      } catch (InterruptedException ex) {
        throw new IOException(ex);
      }
      // Fills exactly the requested range and reports it all as read. The result is never −1, so
      // the stream never reaches its end.
      Arrays.fill(buffer, offset, offset + count, (byte) 0);
      return count;
    }

    @Override
    public void close() {
      // Counts down the latch shared by every AudioSource, which releases blocked reads and marks
      // the stream as closed.
      mAudioClosed.countDown();
    }
  }
}
