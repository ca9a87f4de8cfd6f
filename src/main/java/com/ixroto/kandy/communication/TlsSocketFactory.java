/*
 * Wraps an SSLSocketFactory so that each socket it creates has TLSv1.1 and TLSv1.2 enabled, and
 * builds factories from an SSLContext for a requested TLS version. On devices older than KitKat,
 * installAsDefault puts such a wrapped factory in place as the process-wide default for
 * HttpsURLConnection; on KitKat and newer it changes nothing.
 */
package com.ixroto.kandy.communication;

import android.os.Build;

import com.ixroto.kandy.api.error.KandyLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory {

  private final SSLSocketFactory delegate;

  public TlsSocketFactory() {
    // Without an argument it wraps the current HttpsURLConnection default, so creating it after
    // installAsDefault wraps the wrapped factory.
    this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
  }

  public TlsSocketFactory(SSLSocketFactory socketFactory) {
    this.delegate = socketFactory;
  }

  /**
   * Replaces the enabled protocols with exactly these two; sockets that are not SSL pass through
   * as they are.
   */
  private static Socket enableTlsProtocols(Socket socket) {
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
    }

    return socket;
  }

  /**
   * Both branches build a context with the default key managers and random source; a null
   * trustManagers array also selects the platform's default trust managers.
   */
  public static SSLSocketFactory createSslSocketFactory(String tlsVersion, TrustManager[] trustManagers)
          throws NoSuchAlgorithmException, KeyManagementException {
    // Below KitKat a TLSv1 context is used, wrapped so that its sockets enable TLSv1.1 and TLSv1.2
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) && (tlsVersion.contains("TLS"))) {
      tlsVersion = "TLSv1";
      SSLContext context = SSLContext.getInstance(tlsVersion);
      context.init(null, trustManagers, null);
      return new TlsSocketFactory(context.getSocketFactory());
    } else {
      SSLContext context = SSLContext.getInstance(tlsVersion);
      context.init(null, trustManagers, null);
      // A tlsVersion without "TLS", or any version on KitKat and newer, yields the context's plain
      // factory with its own protocol defaults.
      return context.getSocketFactory();
    }
  }

  /**
   * Has no effect on KitKat and newer; on older devices it swaps the default factory used by every
   * later HttpsURLConnection in the process.
   */
  public static void installAsDefault() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      return;

    String tlsVersion = "TLS";

    try {

      // Passing "TLS" with no trust managers selects the wrapped TLSv1 branch below KitKat; a
      // failure is only logged and the previous default stays in place.
      HttpsURLConnection.setDefaultSSLSocketFactory(createSslSocketFactory(tlsVersion, null));
    } catch (KeyManagementException | NoSuchAlgorithmException e) {
      KandyLog.logError("NoSSLv3SocketFactory","NoSSLv3SocketFactory:setupSSLFactory:  "+e.getLocalizedMessage(),e);
    }
  }


  @Override
  public Socket createSocket() throws IOException {
    // The unconnected socket gets the same protocol list as the connected overloads.
    return enableTlsProtocols(delegate.createSocket());
  }

  public Socket createSocket(String host, int port) throws IOException {
    return enableTlsProtocols(delegate.createSocket(host, port));
  }

  public Socket createSocket(String host, int port,
                             InetAddress localHost, int localPort) throws IOException {
    return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTlsProtocols(delegate.createSocket(host, port));
  }

  public Socket createSocket(InetAddress host, int port,
                             InetAddress localHost, int localPort) throws IOException {
    return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }


  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
  }
}
