package com.facebook.speech;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Stand-in for the speech recognition server (it can't be had): a plain WebSocket server on a
 * local port that speaks the voice interaction protocol and recognises no speech. It answers from
 * what it receives, reading the audio as 16-bit little-endian PCM (what the encoder stand-in passes
 * on). With a keyword in the client info, the first audio gets keywordFound when it holds a sample
 * louder than SILENCE, else keywordNotFound, after which the rest is ignored. Each audio frame gets
 * an intermediateTranscription with the bytes received so far, and "End of audio" gets a
 * finalTranscription and a result that tell the byte count, the audio encoding and the loudest
 * sample. A close frame is answered and ends the connection. No access token is checked.
 */
public class RecognitionServer implements Closeable {
  private static final int SILENCE = 256;

  private final ObjectMapper mObjectMapper = new ObjectMapper();
  private final ServerSocket mServerSocket;

  public RecognitionServer() throws IOException {
    mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(this::acceptConnections, "RecognitionServer");
    thread.setDaemon(true);
    thread.start();
  }

  /** The local port it listens on (for any path). */
  public int getPort() {
    return mServerSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    mServerSocket.close();
  }

  private void acceptConnections() {
    try {
      while (true) {
        Socket socket = mServerSocket.accept();
        Thread thread = new Thread(() -> serve(socket), "RecognitionServerConnection");
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException closed) {
    }
  }

  private void serve(Socket socket) {
    try (Socket closing = socket) {
      // The client sends nothing more before the answer, so no frame is read into this reader.
      BufferedReader request = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String key = null;
      for (String line = request.readLine(); !line.isEmpty(); line = request.readLine()) {
        if (line.toLowerCase().startsWith("sec-websocket-key:")) {
          key = line.substring(line.indexOf(':') + 1).trim();
        }
      }
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(
          (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
      out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
          + "Connection: Upgrade\r\nSec-WebSocket-Accept: "
          + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
          .getBytes(StandardCharsets.UTF_8));

      JsonNode clientInfo = null;
      boolean keywordMissed = false;
      long bytes = 0;
      int loudest = 0;
      while (true) {
        int opcode = in.readUnsignedByte() & 0x0F;
        int second = in.readUnsignedByte();
        long length = second & 0x7F;
        if (length == 126) {
          length = in.readUnsignedShort();
        } else if (length == 127) {
          length = in.readLong();
        }
        byte[] mask = new byte[4];
        if ((second & 0x80) != 0) {
          in.readFully(mask);
        }
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
          payload[i] ^= mask[i & 3];
        }
        String text = opcode == 0x1 ? new String(payload, StandardCharsets.UTF_8) : "";

        if (opcode == 0x8) {
          send(out, 0x8, payload);
          return;
        } else if (opcode == 0x1 && clientInfo == null) {
          clientInfo = mObjectMapper.readTree(text);
        } else if (opcode == 0x2 && payload.length > 0 && !keywordMissed) {
          bytes += payload.length;
          for (int i = 0; i + 1 < payload.length; i += 2) {
            short sample = (short) ((payload[i + 1] << 8) | (payload[i] & 0xFF));
            loudest = Math.max(loudest, Math.abs(sample));
          }
          String keyword = clientInfo.path("keyword").asText();
          if (!keyword.isEmpty() && bytes == payload.length) {
            keywordMissed = loudest <= SILENCE;
            send(out, keywordMissed ? "keywordNotFound" : "keywordFound", keyword);
          }
          if (!keywordMissed) {
            send(out, "intermediateTranscription", bytes + " bytes");
          }
        } else if ("End of audio".equals(text) && !keywordMissed) {
          String transcription = bytes + " bytes of " + clientInfo.path("audioEncoding").asText()
              + ", loudest sample " + loudest;
          send(out, "finalTranscription", transcription);
          send(out, "result", transcription);
        }
      }
    } catch (Exception ended) {
    }
  }

  private void send(DataOutputStream out, String type, String text) throws IOException {
    send(out, 0x1, mObjectMapper.writeValueAsBytes(
        mObjectMapper.createObjectNode().put("type", type).put("text", text)));
  }

  private static void send(DataOutputStream out, int opcode, byte[] payload) throws IOException {
    out.write(0x80 | opcode);
    if (payload.length < 126) {
      out.write(payload.length);
    } else {
      out.write(126);
      out.writeShort(payload.length);
    }
    out.write(payload);
    out.flush();
  }
}
