/*
 * Runs MqttSecureNetworkChannel against a local TLS echo server. The process-wide default
 * SSLContext trusts only the test certificate, and OkHostnameVerifier becomes the default
 * verifier. A channel to the MQTT host must connect and echo bytes back, while one to localhost
 * must fail to connect.
 */
package com.facebook.akira.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.mqtt.MqttServer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttSecureNetworkChannelTest {
  private SSLContext mDefaultContext;
  private HostnameVerifier mDefaultVerifier;
  private MqttServer mServer;

  /** An echo server whose certificate names both hosts; the client trusts it as Android would. */
  @Before
  public void startServer() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("mqtt.facebook.com")
        .addSubjectAlternativeName("localhost")
        .build();
    HandshakeCertificates server =
        new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    HandshakeCertificates client = new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build();
    // The process-wide defaults are saved so stopServer can restore them; otherwise later tests
    // would trust only this certificate.
    mDefaultContext = SSLContext.getDefault();
    mDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    SSLContext.setDefault(client.sslContext());
    HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);

    // The echo server accepts TLS with the held certificate through this socket factory.
    mServer = new MqttServer(server.sslContext().getServerSocketFactory());
  }

  @After
  public void stopServer() throws Exception {
    mServer.close();
    SSLContext.setDefault(mDefaultContext);
    HttpsURLConnection.setDefaultHostnameVerifier(mDefaultVerifier);
  }

  @Test
  public void talksToAnAllowedHostAndRefusesAnother() throws Exception {
    MqttSecureNetworkChannel channel =
        new MqttSecureNetworkChannel("mqtt.facebook.com", mServer.getPort());
    assertTrue(channel.connect());
    assertTrue(channel.send(new byte[] {1, 2, 3}));
    // The server echoes the three bytes sent, and 1024 only bounds the read.
    assertArrayEquals(new byte[] {1, 2, 3}, channel.receive(1024));
    assertTrue(channel.close());

    // The certificate names localhost too, yet the channel is expected to refuse that host.
    assertFalse(new MqttSecureNetworkChannel("localhost", mServer.getPort()).connect());
  }
}
