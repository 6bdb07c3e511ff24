/*
 * Two threads share a connection: the reader thread started by connect() opens the socket, does
 * the handshake and loops over incoming frames, while callers send from their own threads.
 * mSocket, mOutput and mCloseSent are guarded by the object's lock. mOutput is set only after a
 * good handshake, so send() drops frames before that and after a close frame. A close() during
 * connecting only marks mCloseSent, and the reader thread closes the socket at its next check.
 * Every listener callback runs on the reader thread.
 */
package com.facebook.voiceplatform.websocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/**
 * A WebSocket client (RFC 6455, client side) over the socket that the factory gives it. connect()
 * returns at once: the opening handshake and the reading of frames run on the client's own thread,
 * which calls the listener. Text and binary frames are sent masked from the caller's thread, a
 * ping is answered with a pong, and a close frame from the server is answered before the socket is
 * closed. A connection that ends without a close frame is reported as closure 1006.
 */
public class WebSocketClient {
  /**
   * Called on the reader thread: onConnect after the handshake, onMessage once per whole message,
   * as a String for text and bytes otherwise, onPing after answering with a pong, onDisconnect for
   * a close frame or an early end, and onError for other I/O failures.
   */
  public interface Listener {
    void onConnect();

    void onMessage(String message);

    void onMessage(byte[] data);

    void onPing();

    void onDisconnect(int code, String reason);

    void onError(Exception error);
  }

  /**
   * Fixed GUID from RFC 6455 that is appended to the key before hashing; see acceptFor.
   */
  private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
  private static final int OPCODE_CONTINUATION = 0x0;
  private static final int OPCODE_TEXT = 0x1;
  private static final int OPCODE_BINARY = 0x2;
  private static final int OPCODE_CLOSE = 0x8;
  private static final int OPCODE_PING = 0x9;
  private static final int OPCODE_PONG = 0xA;
  /**
   * A control frame carries at most 125 payload bytes, and the 2-byte code leaves 123 for the
   * reason.
   */
  private static final int MAX_CLOSE_REASON_BYTES = 123;

  private final URI mUri;
  private final Map<String, String> mHeaders;
  private final SocketFactoryForWebSocketClient mSocketFactory;
  private final SecureRandom mRandom = new SecureRandom();
  /**
   * Volatile and copied to a local before each use, so a clearListener() on another thread cannot
   * null it between the check and the call.
   */
  private volatile Listener mListener;

  // Guarded by this.
  private Socket mSocket;
  private OutputStream mOutput;
  /**
   * Set when a close frame is sent, or when close() is called before the handshake ends; after it
   * no frame is sent.
   */
  private boolean mCloseSent;

  public WebSocketClient(
      URI uri,
      Map<String, String> headers,
      SocketFactoryForWebSocketClient socketFactory) {
    mUri = uri;
    mHeaders = headers;
    mSocketFactory = socketFactory;
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void clearListener() {
    mListener = null;
  }

  public void connect() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        WebSocketClient.this.run();
      }
    }, "WebSocketClient");
    // A daemon thread does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  public void sendText(String text) {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    send(OPCODE_TEXT, data, 0, data.length);
  }

  public void sendBytes(byte[] data, int offset, int length) {
    send(OPCODE_BINARY, data, offset, length);
  }

  /** Sends the close frame once; while still connecting, the connection is given up instead. */
  public synchronized void close(int code, String reason) {
    // For example, code 1000 with reason "bye" gives the payload bytes 03 E8 62 79 65.
    byte[] reasonBytes = (reason == null ? "" : reason).getBytes(StandardCharsets.UTF_8);
    reasonBytes = Arrays.copyOf(reasonBytes, Math.min(reasonBytes.length, MAX_CLOSE_REASON_BYTES));
    ByteBuffer payload = ByteBuffer.allocate(2 + reasonBytes.length);
    payload.putShort((short) code).put(reasonBytes);
    sendClose(payload.array(), payload.capacity());
    // Before the handshake, mOutput is null and no frame went out, so the socket is closed
    // directly; if the socket does not exist yet, run() closes it when it checks mCloseSent.
    if (mOutput == null) {
      closeSocket();
    }
  }

  private void run() {
    try {
      boolean secure = "wss".equals(mUri.getScheme()) || "https".equals(mUri.getScheme());
      // Without an explicit port, 443 is used for wss or https and 80 otherwise.
      int port = mUri.getPort() != -1 ? mUri.getPort() : (secure ? 443 : 80);
      Socket socket = mSocketFactory.createSocket(secure, mUri, port);
      // Checked after the socket is stored, so a close() that ran while connecting, when there was
      // no socket to close, still ends the connection here.
      synchronized (this) {
        mSocket = socket;
        if (mCloseSent) {
          closeSocket();
          return;
        }
      }
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      OutputStream out = socket.getOutputStream();
      handshake(in, out);
      // mOutput is published under the same lock that close() holds, so either close() sees it and
      // sends a close frame, or this block sees mCloseSent.
      synchronized (this) {
        if (mCloseSent) {
          closeSocket();
          return;
        }
        mOutput = out;
      }
      Listener listener = mListener;
      if (listener != null) {
        listener.onConnect();
      }
      readFrames(in);
    } catch (EOFException ex) {
      closeSocket();
      disconnected(1006, "Connection closed without a close frame");
    } catch (IOException ex) {
      closeSocket();
      Listener listener = mListener;
      if (listener != null) {
        listener.onError(ex);
      }
    }
  }

  private void handshake(DataInputStream in, OutputStream out) throws IOException {
    // Sec-WebSocket-Key is 16 random bytes in base64, as RFC 6455 requires; the reply must carry
    // acceptFor(key).
    byte[] nonce = new byte[16];
    mRandom.nextBytes(nonce);
    String key = Base64.getEncoder().encodeToString(nonce);
    String path = mUri.getRawPath() == null || mUri.getRawPath().isEmpty() ? "/" : mUri.getRawPath();
    if (mUri.getRawQuery() != null) {
      path += "?" + mUri.getRawQuery();
    }
    StringBuilder request = new StringBuilder()
        .append("GET ").append(path).append(" HTTP/1.1\r\n")
        .append("Host: ").append(mUri.getHost())
        .append(mUri.getPort() != -1 ? ":" + mUri.getPort() : "").append("\r\n")
        .append("Upgrade: websocket\r\n")
        .append("Connection: Upgrade\r\n")
        .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
        .append("Sec-WebSocket-Version: 13\r\n");
    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
      request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
    }
    out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    out.flush();

    // The second word of the status line must be 101, as in HTTP/1.1 101 Switching Protocols.
    String status = readLine(in);
    String[] statusParts = status.split(" ");
    if (statusParts.length < 2 || !"101".equals(statusParts[1])) {
      throw new ProtocolException("WebSocket upgrade refused: " + status);
    }
    String accept = null;
    // Header lines are read up to the blank line that ends the reply; only Sec-WebSocket-Accept is
    // kept, matched without regard to case, and a later copy replaces an earlier one.
    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
        accept = line.substring(colon + 1).trim();
      }
    }
    // A missing header leaves accept null, which also fails this check.
    if (!acceptFor(key).equals(accept)) {
      throw new ProtocolException("Wrong Sec-WebSocket-Accept: " + accept);
    }
  }

  /**
   * Base64 of the SHA-1 of the key joined to the GUID; Java platforms must provide SHA-1, so the
   * catch is not expected to run.
   */
  private static String acceptFor(String key) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1")
          .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Each byte becomes one char; CR is dropped and LF ends the line, and an end of stream throws
   * EOFException, which run() reports as 1006.
   */
  private static String readLine(DataInputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  /** Reads frames until the server's close frame; fragments are joined into one message. */
  private void readFrames(DataInputStream in) throws IOException {
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    // The opcode of a message's first frame, kept across continuation frames while the payloads
    // gather in message until a frame has the FIN bit.
    int messageOpcode = OPCODE_TEXT;
    while (true) {
      int first = in.readUnsignedByte();
      int second = in.readUnsignedByte();
      // RFC 6455 forbids masking on frames from server to client.
      if ((second & 0x80) != 0) {
        throw new ProtocolException("Masked frame from the server");
      }
      // A 7-bit length, or 126 followed by a 16-bit length, or 127 followed by a 64-bit length, so
      // a 300-byte payload arrives as 126 then 0x012C.
      long length = second & 0x7F;
      if (length == 126) {
        length = in.readUnsignedShort();
      } else if (length == 127) {
        length = in.readLong();
      }
      byte[] payload = new byte[(int) length];
      in.readFully(payload);

      int opcode = first & 0x0F;
      Listener listener = mListener;
      switch (opcode) {
        case OPCODE_PING:
          // The pong echoes the ping's payload, as RFC 6455 requires.
          send(OPCODE_PONG, payload, 0, payload.length);
          if (listener != null) {
            listener.onPing();
          }
          break;
        case OPCODE_PONG:
          break;
        case OPCODE_CLOSE:
          // The code is the first two bytes, big-endian, or 1005 (no status) when the frame has
          // none; the rest is the UTF-8 reason.
          int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
          String reason = payload.length > 2
              ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8)
              : "";
          // The reply echoes only the code; if this side already sent a close frame, send() skips
          // it.
          sendClose(payload, Math.min(payload.length, 2));
          closeSocket();
          disconnected(code, reason);
          return;
        default:
          if (opcode != OPCODE_CONTINUATION) {
            messageOpcode = opcode;
          }
          message.write(payload);
          // FIN is set, so the message is complete; the buffer is reset even when no listener
          // takes the data.
          if ((first & 0x80) != 0) {
            byte[] data = message.toByteArray();
            message.reset();
            if (listener == null) {
              break;
            } else if (messageOpcode == OPCODE_TEXT) {
              listener.onMessage(new String(data, StandardCharsets.UTF_8));
            } else {
              listener.onMessage(data);
            }
          }
      }
    }
  }

  private void disconnected(int code, String reason) {
    Listener listener = mListener;
    if (listener != null) {
      listener.onDisconnect(code, reason);
    }
  }

  /**
   * mCloseSent is set even when send() wrote nothing, so no frame goes out after this.
   */
  private synchronized void sendClose(byte[] payload, int length) {
    send(OPCODE_CLOSE, payload, 0, length);
    mCloseSent = true;
  }

  /** No frame goes out before the handshake or after the close frame; a failed write ends it. */
  private synchronized void send(int opcode, byte[] data, int offset, int length) {
    // The lock also covers the reader thread's pongs, so frames from both threads are written
    // whole and one at a time.
    if (mOutput == null || mCloseSent) {
      return;
    }
    // 14 bytes cover the largest header: 2 bytes, an 8-byte extended length and the 4-byte mask.
    ByteBuffer frame = ByteBuffer.allocate(length + 14);
    // FIN is always set, so each send is one unfragmented frame.
    frame.put((byte) (0x80 | opcode));
    // The mask bit 0x80 is set in every length byte because client frames must be masked; 200
    // bytes give 0xFE followed by the 16-bit length 200.
    if (length < 126) {
      frame.put((byte) (0x80 | length));
    } else if (length < 0x10000) {
      frame.put((byte) (0x80 | 126)).putShort((short) length);
    } else {
      frame.put((byte) (0x80 | 127)).putLong(length);
    }
    byte[] mask = new byte[4];
    // A fresh random key for each frame; payload byte i is XORed with key byte i mod 4.
    mRandom.nextBytes(mask);
    frame.put(mask);
    for (int i = 0; i < length; i++) {
      frame.put((byte) (data[offset + i] ^ mask[i & 3]));
    }
    try {
      mOutput.write(frame.array(), 0, frame.position());
    } catch (IOException ex) {
      // Closing the socket makes the reader thread's read fail, and run() then reports it.
      closeSocket();
    }
  }

  private synchronized void closeSocket() {
    // mSocket is kept after closing, so this may run more than once; closing a Socket that is
    // already closed has no effect.
    if (mSocket != null) {
      try {
        mSocket.close();
      } catch (IOException ignored) {
      }
    }
  }
}
