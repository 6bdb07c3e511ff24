package com.facebook.voiceplatform.websocket;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

/**
 * Gives WebSocketClient its connected socket: TLS when secure, to the URI's host on the port.
 */
public interface SocketFactoryForWebSocketClient {
  Socket createSocket(boolean secure, URI uri, int port) throws IOException;
}
