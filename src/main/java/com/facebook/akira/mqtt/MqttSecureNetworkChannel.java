/*
 * Opens a TLS socket to a host and port and exchanges raw bytes over it. connect() must succeed
 * before send, receive or close: it creates the socket, checks the peer, and only then stores the
 * two streams that the other methods use. Every method reports an IOException through
 * ErrorReporter rather than throwing it. Failure shows up as a false or null return value.
 */
package com.facebook.akira.mqtt;

import com.facebook.acra.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class MqttSecureNetworkChannel {

  private static final String TAG = "mqtt";
  private static final int DEFAULT_PORT = 443;
  private String host;
  private int port;
  private SSLSocket socket;
  private InputStream ins;
  private OutputStream ous;

  public MqttSecureNetworkChannel(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public MqttSecureNetworkChannel(String host) {
    this(host, DEFAULT_PORT);
  }

  /**
   * The peer host must end with one of the two suffixes, so a bare domain with no label before the
   * dot fails this check.
   */
  private boolean isFBHost(String destHost) {
    return destHost.endsWith(".facebook.com") || destHost.endsWith(".fb.com");
  }

  public boolean connect() {
    boolean connected = false;

    if (host == null) {
      logError("host is null");
    } else {
      SocketFactory socketFactory = SSLSocketFactory.getDefault();
      try {
        socket = (SSLSocket) socketFactory.createSocket(host, port);
        // getSession completes the handshake, so the peer host and certificate are known before
        // they are checked below.
        SSLSession session = socket.getSession();

        // Both checks must pass: the peer-host suffix, and the platform's default hostname
        // verifier matching the requested host against the session. If either fails, the streams
        // stay unset and connect returns false.
        if (!isFBHost(session.getPeerHost())
            || !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
          logError("connection error: fail to verify the host, expected: " + host +
              " found: " + session.getPeerHost());
        } else {
          ins = socket.getInputStream();
          ous = socket.getOutputStream();
          connected = true;
        }

      } catch (IOException ex) {
        logError(ex);
      }

    }

    return connected;
  }

  /**
   * A null exception is still reported, wrapped in a RuntimeException with a generic message.
   */
  private void logError(Exception ex) {
    if (ex != null) {
      ErrorReporter.getInstance().handleException(ex);
    } else {
      logError("Something went wrong");
    }
  }

  private void logError(String msg) {
    ErrorReporter.getInstance().handleException(new RuntimeException(msg));
  }

  public boolean close() {
    boolean closed = false;

    try {
      socket.close();
      closed = true;
    } catch (IOException ex) {
      logError(ex);
    }

    return closed;
  }

  /**
   * flush pushes any buffered bytes out at once. After an IOException is reported, the method
   * returns false.
   */
  public boolean send(byte[] bytes) {
    boolean sent = false;
    try {
      ous.write(bytes);
      ous.flush();
      sent = true;
    } catch (IOException ex) {
      logError(ex);
    }
    return sent;
  }

  /**
   * Does one blocking read of up to bufferSize bytes. If 10 bytes arrive and bufferSize is 4096,
   * it returns a 10-byte array. It returns an empty array at end of stream and null after an
   * IOException.
   */
  public byte[] receive(int bufferSize) {
    byte[] bytes = new byte[bufferSize];
    byte[] truncatedBytes = null;
    try {
      int numBytes = ins.read(bytes, 0, bufferSize);
      if (numBytes < 0) {
        // Reached the end of the stream. There were no more bytes to read.
        truncatedBytes = new byte[]{};
      } else {
        truncatedBytes = Arrays.copyOfRange(bytes, 0, numBytes);
      }
    } catch (IOException ex) {
      logError(ex);
    }
    return truncatedBytes;
  }
}
