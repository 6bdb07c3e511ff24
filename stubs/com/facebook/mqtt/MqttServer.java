package com.facebook.mqtt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for the MQTT server (it can't be had): a TLS server on a local port, with the
 * certificate of the socket factory it is given, that sends back to each connection what it
 * receives from it. It reads no MQTT.
 */
public class MqttServer implements Closeable {
  private final ServerSocket mServerSocket;

  public MqttServer(SSLServerSocketFactory socketFactory) throws IOException {
    mServerSocket = socketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        acceptConnections();
      }
    }, "MqttServer");
    thread.setDaemon(true);
    thread.start();
  }

  /** The local port it listens on. */
  public int getPort() {
    return mServerSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    mServerSocket.close();
  }

  /** Serves one connection at a time until it is closed. */
  private void acceptConnections() {
    while (!mServerSocket.isClosed()) {
      try (Socket socket = mServerSocket.accept()) {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      } catch (IOException e) {
        // the client closed or refused this connection, or the server is closed
      }
    }
  }
}
