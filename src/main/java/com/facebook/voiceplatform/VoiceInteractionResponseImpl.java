/*
 * Runs one voice request. A background thread reads audio from the request's input stream and
 * sends it over a websocket, raw or through SpeechOpusOutputStream. JSON text frames from the
 * server become listener callbacks posted to a Handler. The state moves from CONNECTING to
 * SENDING_AUDIO to WAITING_FOR_RESPONSE to DONE, and audio read before the socket connects is
 * buffered and flushed after the client-info JSON. The pump thread, the websocket callbacks and
 * the public calls share state under mLock. Every terminal path goes through shutdownAndRun, and a
 * flag checked on the handler thread lets only the first terminal callback reach the listener.
 */
package com.facebook.voiceplatform;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.speech.SpeechOpusOutputStream;
import com.facebook.voiceplatform.model.VoiceInteractionResult;
import com.facebook.voiceplatform.model.VoiceInteractionTranscription;
import com.facebook.voiceplatform.websocket.SocketFactoryForWebSocketClient;
import com.facebook.voiceplatform.websocket.WebSocketClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;

class VoiceInteractionResponseImpl implements VoiceInteractionResponse {
  private static final String TAG = VoiceInteractionResponseImpl.class.getSimpleName();
  private static final String DEBUG_TAG_SERVER = "Server";
  private static final String DEBUG_TAG_CLIENT = "Client";

  /**
   * Sent as a text frame after the last audio bytes; sending it moves the state to
   * WAITING_FOR_RESPONSE.
   */
  private static final String END_OF_AUDIO_SIGNAL = "End of audio";

  /**
   * Bytes requested from the audio source per read, so it is also the largest chunk the pump
   * writes at once.
   */
  private static final int MAX_FRAME_SIZE = 1024;

  /**
   * Values of the JSON "type" field that onMessage(ObjectNode) switches on.
   */
  private static final String TYPE_RESULT = "result";
  private static final String TYPE_PARTIAL = "intermediateTranscription";
  private static final String TYPE_FINAL_TRANSCRIPTION = "finalTranscription";
  private static final String TYPE_KEYWORD_FOUND = "keywordFound";
  private static final String TYPE_KEYWORD_NOT_FOUND = "keywordNotFound";
  private static final String TYPE_END_OF_SPEECH = "endOfSpeech";
  private static final String ATTRIBUTE_TYPE = "type";

  /**
   * Both timeouts are applied in SOCKET_FACTORY: one bounds the TCP connect, the other each
   * blocking socket read.
   */
  private static final int SOCKET_CONNECTION_TIMEOUT_MS =
      (int) TimeUnit.SECONDS.toMillis(10);
  private static final int SOCKET_SEND_RECV_TIMEOUT_MS =
      (int) TimeUnit.SECONDS.toMillis(10);

  /**
   * Last stream in the pump's chain. Only the array form of write is supported, and each call
   * copies the bytes to the debug audio file before passing them to sendBytes.
   */
  private class WebSocketOutputStream extends OutputStream {
    @Override
    public void write(int oneByte) throws IOException {
      throw new UnsupportedOperationException();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
      if (mDebugLogger != null) {
        mDebugLogger.writeAudioData(buffer, offset, count);
      }

      mWebSocketClient.sendBytes(buffer, offset, count);
    }
  }

  /**
   * Owns the reader thread. Until onConnect it collects audio in mBuffered, and after that it
   * writes to the output chain. mStop is volatile because stop() runs on other threads while the
   * loop polls it.
   */
  private class BytePump {
    private final ByteArrayOutputStream mBuffered = new ByteArrayOutputStream();
    private OutputStream mOutputStream;
    private Thread mThread;

    private volatile boolean mStop = false;

    @SuppressLint("BadMethodUse-java.lang.Thread.start")
    public void start() {
      mOutputStream = new WebSocketOutputStream();

      // When raw audio is off, the pump writes into SpeechOpusOutputStream, which forwards to the
      // socket stream; onConnect announces the matching audioEncoding.
      if (!mUseRawAudio) {
        mOutputStream = new SpeechOpusOutputStream(mOutputStream);
      }
      mThread = new Thread(mRunnable, "VoiceInteractionAudioPump");
      mThread.start();
    }

    public void stop() {
      mStop = true;
    }

    /**
     * Called from onConnect with mLock held, right after the state becomes SENDING_AUDIO. Audio
     * buffered during the connect therefore goes out before any frame the loop writes later.
     */
    public void notifyConnect() {
      if (mState == WebSocketState.SENDING_AUDIO) {
        byte[] initialChunk = mBuffered.toByteArray();

        try {
          mOutputStream.write(initialChunk);
        } catch (IOException ex) {
          // This should never happen
          throw new RuntimeException("This should never happen!", ex);
        }

        // If the source ended or stopRecording ran while connecting, the loop has already exited
        // without sending end of audio, so it is sent here after the buffered bytes.
        if (mStop) {
          sendEndofAudio();
        }
      }
    }

    /**
     * Switching to WAITING_FOR_RESPONSE before sending makes a second call throw rather than send
     * the signal twice, and makes the loop drop further reads.
     */
    private void sendEndofAudio() {
      if (mState != WebSocketState.SENDING_AUDIO) {
        throw new IllegalStateException(
            "Can only be called in state: " + WebSocketState.SENDING_AUDIO);
      }

      if (mDebugLogger != null) {
        mDebugLogger.writeText(DEBUG_TAG_CLIENT, END_OF_AUDIO_SIGNAL);
      }
      mState = WebSocketState.WAITING_FOR_RESPONSE;
      mWebSocketClient.sendText(END_OF_AUDIO_SIGNAL);
    }

    private final Runnable mRunnable = new Runnable() {
      @Override
      public void run() {
        byte[] buffer = new byte[MAX_FRAME_SIZE];

        try {
          while (true) {
            if (mStop) {
              break;
            }

            // This blocking read runs outside mLock so websocket callbacks are not held up. A
            // result of 0 or -1 counts as end of input below.
            int read = mAudioInputStream.read(buffer);

            mVolume = calculateVolume(buffer, read);

            synchronized (mLock) {
              // Rechecked under the lock because stop() may have run during the read; bytes read
              // after a stop are dropped.
              if (mStop) {
                break;
              }

              // In WAITING_FOR_RESPONSE and DONE, reads are discarded and the loop keeps reading
              // until mStop is set.
              if (mState == WebSocketState.SENDING_AUDIO) {
                if (read > 0) {
                  mOutputStream.write(buffer, 0, read);
                } else {
                  sendEndofAudio();
                  mStop = true;
                }
              } else if (mState == WebSocketState.CONNECTING) {
                if (read > 0) {
                  mBuffered.write(buffer, 0, read);
                } else {
                  // End of input while connecting only stops the loop; notifyConnect then sees
                  // mStop and sends end of audio.
                  mStop = true;
                }
              }
            }
          }
        } catch (IOException ex) {
          sendError(new VoiceInteractionException(
              VoiceInteractionException.Type.AUDIO_SOURCE,
              "Error pulling from source",
              ex));
        } finally {
          try {
            // The source is closed on every exit from the loop, whether normal or after an error.
            mAudioInputStream.close();
          } catch (IOException ignored) {
          }
        }
      }
    };
  }

  /**
   * Each callback takes mLock and checks mState first, so events that arrive after shutdownAndRun
   * has set DONE reach no listener.
   */
  private class WebsocketListener implements WebSocketClient.Listener {
    @Override
    public void onConnect() {
      synchronized (mLock) {
        // DONE here means cancel or an error ran before the connection finished.
        if (mState == WebSocketState.DONE) {
          return;
        } else if (mState == WebSocketState.CONNECTING) {
          mState = WebSocketState.SENDING_AUDIO;
          // The client-info JSON, with the encoding added, is the first text frame; the buffered
          // audio follows through notifyConnect.
          mClientNode.put(
              "audioEncoding",
              mUseRawAudio ? "audio/raw" : "audio/opus-demo");

          try {
            String clientInfo = mObjectMapper.writeValueAsString(mClientNode);

            if (mDebugLogger != null) {
              mDebugLogger.writeText(
                  DEBUG_TAG_CLIENT,
                  clientInfo);
            }

            mWebSocketClient.sendText(clientInfo);
          } catch (IOException ex) {
            // Should never happen.
            throw new RuntimeException("Error writing out JSON!  This should never happen", ex);
          }

          mBytePump.notifyConnect();
        } else {
          sendError(new VoiceInteractionException(
              VoiceInteractionException.Type.PROTOCOL,
              "Unexpected state during onConnect: " + mState));
        }
      }
    }

    @Override
    public void onMessage(String message) {
      synchronized (mLock) {
        if (mState == WebSocketState.DONE) {
          return;
        } else if (mState != WebSocketState.SENDING_AUDIO &&
            mState != WebSocketState.WAITING_FOR_RESPONSE) {
          // Text is only handled after onConnect, while sending audio or waiting for a response.
          return;
        }

        try {
          if (mDebugLogger != null) {
            mDebugLogger.writeText(
                DEBUG_TAG_SERVER,
                message);
          }

          // A parse failure is an IOException and ends the interaction with a PROTOCOL error.
          ObjectNode data = mObjectMapper.readValue(message, ObjectNode.class);
          VoiceInteractionResponseImpl.this.onMessage(data);
        } catch (IOException ex) {
          sendError(new VoiceInteractionException(
              VoiceInteractionException.Type.PROTOCOL,
              ex));
        }
      }
    }

    @Override
    public void onMessage(byte[] data) {
      synchronized (mLock) {
        // We should never get binary data, so let's just send all binary data to onError
        if (mState != WebSocketState.DONE) {
          sendError(new VoiceInteractionException(
              VoiceInteractionException.Type.PROTOCOL,
              "Unexpected state during onMessage(byte[]): " + mState));
        }
      }
    }

    @Override
    public void onPing() {
    }

    @Override
    public void onDisconnect(int code, String reason) {
      synchronized (mLock) {
        if (mDebugLogger != null) {
          String message = String.format(Locale.US, "onClose %d :: %s", code, reason);
          mDebugLogger.writeText(DEBUG_TAG_SERVER, message);
        }

        // A close is expected only after DONE; any other closure is reported as a NETWORK error.
        if (mState != WebSocketState.DONE) {
          sendError(new VoiceInteractionException(
              VoiceInteractionException.Type.NETWORK,
              "Unexpected closure " + code + " with reason " + reason));
        }
      }
    }

    @Override
    public void onError(Exception error) {
      synchronized (mLock) {
        if (mState != WebSocketState.DONE) {
          sendError(
              new VoiceInteractionException(
                  VoiceInteractionException.Type.NETWORK,
                  "NetworkError",
                  error));
        }
      }
    }
  }

  public enum WebSocketState {
    CONNECTING, // Waiting for WebSocket to connect (websocket, to ssl handshake, to HTTP upgrade)
    SENDING_AUDIO, // Sending audio in byte frames to the server.
    WAITING_FOR_RESPONSE, // Waiting for a transcription/result. We sent an End of audio
    /**
     * Terminal state, set only by shutdownAndRun; nothing moves the state out of it.
     */
    DONE,
  }

  /**
   * Opens the socket for WebSocketClient. It uses the default TLS socket factory when secure and a
   * plain socket otherwise. The host comes from the URI, but the port is the one passed in.
   */
  private final static SocketFactoryForWebSocketClient SOCKET_FACTORY =
      new SocketFactoryForWebSocketClient() {
        @Override
        public Socket createSocket(boolean secure, URI uri, int port) throws IOException {
          final Socket socket;
          if (secure) {
            socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
          } else {
            socket = SocketFactory.getDefault().createSocket();
          }

          socket.connect(
              new InetSocketAddress(uri.getHost(), port),
              SOCKET_CONNECTION_TIMEOUT_MS);
          socket.setSoTimeout(SOCKET_SEND_RECV_TIMEOUT_MS);

          return socket;
        }
      };

  private final ObjectMapper mObjectMapper;
  private final String mEndpoint;
  private final VoiceInteractionResponse.Listener mListener;
  private final Handler mHandler;
  private final Object mLock = new Object();
  /**
   * Volatile because the pump thread and the websocket callbacks read it; every change except the
   * initial one in start happens under mLock.
   */
  private volatile WebSocketState mState = WebSocketState.CONNECTING;
  private final ObjectNode mClientNode;
  private final boolean mUseRawAudio;

  @Nullable private final DebugLogger mDebugLogger;
  @Nullable private final InputStream mAudioInputStream;

  private BytePump mBytePump;
  private WebSocketClient mWebSocketClient;
  /**
   * Written by the pump after each read and read by getVolume from any thread.
   */
  private volatile double mVolume = 0.0;
  /**
   * Touched only inside runnables on mHandler, so it needs no lock; once true, queued sendMessage
   * callbacks and later terminal runnables are dropped.
   */
  private boolean mShutdown = false;

  public VoiceInteractionResponseImpl(
      VoicePlatform voicePlatform,
      VoiceInteractionRequest request,
      VoiceInteractionResponse.Listener listener) {
    request.verify();

    mObjectMapper = voicePlatform.getObjectMapper();

    // A non-empty override in the request replaces the platform's voice endpoint.
    if (TextUtils.isEmpty(request.mOverrideEndpoint)) {
      mEndpoint = voicePlatform.getVoiceInteractionEndpoint().toString();
    } else {
      mEndpoint = request.mOverrideEndpoint;
    }

    mAudioInputStream = request.mAudioInputStream;
    mListener = listener;
    mHandler = request.mHandler != null ? request.mHandler : new Handler(Looper.getMainLooper());
    mUseRawAudio = request.mUseRawAudio;
    mClientNode = mObjectMapper.convertValue(request.mClientInfo, ObjectNode.class);
    // DebugLogger opens its files now and throws if it cannot, which fails this constructor.
    mDebugLogger = (request.mLogDirectory != null) ? new DebugLogger(
        request.mLogDirectory) : null;

    // Ends by starting the pump thread and the connection, so the caller receives an object that
    // is already live.
    setupWebsocketClient();
    start();
  }

  private static URI createURI(String url) {
    try {
      return new URI(url);
    } catch (URISyntaxException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Reads the bytes as 16-bit little-endian PCM, takes the RMS, then computes 20*log10(rms/20)/40
   * clamped to 0..1. For example, samples of 200 give 20/40 = 0.5, samples of 2000 give 1, and
   * samples of 20 or less give 0. An odd count drops the last byte, and a read of -1 gives
   * readSize 0.
   */
  private static double calculateVolume(byte[] rcv, int read) {
    double sum = 0;
    // Sometimes, we read an odd number
    int readSize = (read / 2) * 2;
    if (readSize <= 0) {
      // Nothing was read, so there is no volume to report
      return 0;
    }
    for (int i = 0; i < readSize; i += 2) {
      // PCM data is little endian
      short val = (short) (((rcv[i + 1] & 0xFF) << 8) | (rcv[i] & 0xFF));
      sum += val * val;
    }
    double loudness = Math.sqrt(sum / (readSize / 2));
    double db = 20 * Math.log10(loudness / 20);

    // Normalize to 0-1 bucket
    db = db / 40;

    // Clamp into the 0-1 range.
    db = Math.max(db, 0);
    db = Math.min(db, 1);

    return db;
  }

  /**
   * Builds the client with no extra headers, plus the pump; neither is started here.
   */
  private void setupWebsocketClient() {
    Map<String, String> headers = new HashMap<>();
    URI uri = createURI(mEndpoint);
    mWebSocketClient = new WebSocketClient(uri, headers, SOCKET_FACTORY);
    mBytePump = new BytePump();
  }

  /**
   * Starts the audio pump and binds the websocket listener; called during construction.
   */
  @SuppressLint("ConstructorMayLeakThis")
  private void start() {
    // The pump starts before connect, so audio read during the handshake goes into the CONNECTING
    // buffer.
    mState = WebSocketState.CONNECTING;
    mBytePump.start();
    mWebSocketClient.setListener(new WebsocketListener());
    mWebSocketClient.connect();
  }

  /**
   * Posts a non-terminal callback that is skipped once a terminal callback has run; callbacks
   * queued earlier run in order before a later shutdown.
   */
  private void sendMessage(final Runnable runnable) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!mShutdown) {
          runnable.run();
        }
      }
    });
  }

  /**
   * Every error path closes with code 1006 and the exception message, then calls onError unless
   * another terminal callback ran first.
   */
  private void sendError(final VoiceInteractionException ex) {
    final Runnable onError = new Runnable() {
      @Override
      public void run() {
        mListener.onError(ex);
      }
    };

    shutdownAndRun(
        1006,
        ex.getMessage(),
        onError);
  }

  private void onMessage(ObjectNode data) throws IOException {
    final Runnable runnable;

    // path() gives a missing node for an absent field, and its text is empty, so untyped messages
    // are ignored, as are unknown types.
    String type = data.path(ATTRIBUTE_TYPE).asText();

    if (TextUtils.isEmpty(type)) {
      // If there's no type, no callback can be called. That is fine.
      return;
    }

    switch (type) {
      // result and keywordNotFound end the interaction; the other cases deliver a callback and
      // keep the socket open.
      case TYPE_RESULT:
        final VoiceInteractionResult finalResult =
            mObjectMapper.convertValue(data, VoiceInteractionResult.class);

        runnable = new Runnable() {
          @Override
          public void run() {
            mListener.onResult(finalResult);
          }
        };

        shutdownAndRun(1000, "Success", runnable);
        break;
      case TYPE_KEYWORD_NOT_FOUND:
        runnable = new Runnable() {
          @Override
          public void run() {
            mListener.onKeywordNotFound();
          }
        };

        shutdownAndRun(1000, "Success", runnable);
        break;
      case TYPE_KEYWORD_FOUND:
        runnable = new Runnable() {
          @Override
          public void run() {
            mListener.onKeywordFound();
          }
        };

        sendMessage(runnable);
        break;
      case TYPE_PARTIAL:
        final VoiceInteractionTranscription partial =
            mObjectMapper.convertValue(data, VoiceInteractionTranscription.class);

        runnable = new Runnable() {
          @Override
          public void run() {
            mListener.onPartialTranscription(partial);
          }
        };

        sendMessage(runnable);
        break;
      case TYPE_FINAL_TRANSCRIPTION:
        // Stops the pump and, if audio is still being sent, sends end of audio; mLock is
        // reentrant, so this call under onMessage's lock proceeds.
        stopRecording();

        final VoiceInteractionTranscription finalTranscription =
            mObjectMapper.convertValue(data, VoiceInteractionTranscription.class);

        runnable = new Runnable() {
          @Override
          public void run() {
            mListener.onFinalTranscription(finalTranscription);
          }
        };

        sendMessage(runnable);
        break;
    }
  }

  /**
   * Every call tears down state, pump and socket, but only the first posted runnable that finds
   * mShutdown false runs, so the listener gets at most one of result, keywordNotFound, error or
   * cancel.
   */
  private void shutdownAndRun(final int code, final String reason, @Nullable final Runnable runnable) {
    synchronized (mLock) {
      mState = WebSocketState.DONE;
      mBytePump.stop();
      // Even if a disconnect callback still arrives after this, the state is already DONE, so it
      // reports no error.
      mWebSocketClient.clearListener();
      mWebSocketClient.close(code, reason);

      if (mDebugLogger != null) {
        String logReason = String.format(Locale.US, "onClose %d :: %s", code, reason);
        mDebugLogger.writeText(DEBUG_TAG_CLIENT, logReason);
        mDebugLogger.close();
      }

      mHandler.post(new Runnable() {
        @Override
        public void run() {
          if (!mShutdown) {
            mShutdown = true;
            if (runnable != null) {
              runnable.run();
            }
          }
        }
      });
    }
  }

  /**
   * While sending, end of audio goes out now, as the pump's loop exits without it. While
   * connecting, notifyConnect sends it.
   */
  @Override
  public void stopRecording() {
    synchronized (mLock) {
      mBytePump.stop();
      if (mState == WebSocketState.SENDING_AUDIO) {
        mBytePump.sendEndofAudio();
      }
    }
  }

  @Override
  public void cancel() {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        mListener.onCancel();
      }
    };

    // Closes with code 1001; onCancel reaches the listener only if no other terminal callback was
    // posted first.
    shutdownAndRun(1001, "Client aborted", runnable);

    // The source is closed here after shutdown; a close failure is only logged.
    if (mAudioInputStream != null) {
      try {
        mAudioInputStream.close();
      } catch (IOException e) {
        Log.e(TAG, "cancel", e);
      }
    }
  }


  @Override
  public double getVolume() {
    // The latest 0..1 level from calculateVolume, or 0.0 before the first read.
    return mVolume;
  }

  /**
   * Writes the audio sent and a timestamped text log of protocol messages into two files in the
   * given directory, both named from the creation time.
   */
  private static class DebugLogger {
    private static final String PREFIX = "voice_interaction_";

    private FileOutputStream mAudioFile;
    private FileOutputStream mTextLog;

    public DebugLogger(File directory) {
      Date now = Calendar.getInstance().getTime();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
      String fileRoot = dateFormat.format(now);

      try {
        mAudioFile = new FileOutputStream(new File(directory, PREFIX + fileRoot + ".audio"));
        mTextLog = new FileOutputStream(new File(directory, PREFIX + fileRoot + ".log"));
      } catch (IOException ex) {

        throw new RuntimeException(
            "Could not write debug logs!  Are you sure " +
                directory.getAbsolutePath() + " is a directory?",
            ex);
      }
    }

    public void writeAudioData(byte[] buffer, int offset, int length) {
      try {
        mAudioFile.write(buffer, offset, length);
      } catch (IOException ex) {
        Log.w(TAG, "Error writing audio data!", ex);
      }
    }

    /**
     * Each line holds a millisecond timestamp, the tag and the message, encoded with the platform
     * default charset; write failures are only logged.
     */
    public void writeText(String tag, String message) {
      Date now = Calendar.getInstance().getTime();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

      String timestamp = dateFormat.format(now);
      String msgToLog = String.format(Locale.US, "%s %s :: %s\n", timestamp, tag, message);

      try {
        mTextLog.write(msgToLog.getBytes());
      } catch (IOException ex) {
        Log.w(TAG, "Error writing text logs!", ex);
      }
    }

    /**
     * Each file is closed in its own try, so a failure on the first does not skip the second.
     */
    public void close() {
      try {
        mAudioFile.close();
      } catch (IOException ex) {
        Log.w(TAG, "Error closing audio data file", ex);
      }

      try {
        mTextLog.close();
      } catch (IOException ex) {
        Log.w(TAG, "Error closing text log file", ex);
      }
    }
  }
}
