/*
 * Wraps the platform's default X.509 trust manager, logs each call and hands every trust decision
 * to it. The delegate is loaded once, in the constructor, from a TrustManagerFactory that uses the
 * default algorithm and is initialised with a null KeyStore, so the JDK default trust store
 * applies. Two boolean helpers turn the exception-based checks into true or false answers.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyTrustManager implements X509TrustManager {

  private static final Logger logger = LoggerFactory.getLogger(LazyTrustManager.class);

  /**
   * Fixed for the life of the instance; if no delegate can be loaded, construction fails with
   * IllegalStateException instead of leaving this field null.
   */
  private final X509TrustManager defaultTrustManager;




  public LazyTrustManager() {
    logger.info("MBX | --------------------- LazyTrustManager instanciation");
    this.defaultTrustManager = loadDefaultTrustManager();
  }




  /**
   * Returns the first X509TrustManager the factory offers. A security error and the case of no
   * such manager both end in IllegalStateException.
   */
  private static X509TrustManager loadDefaultTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager tm : factory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Unable to initialize default trust manager", e);
    }
    throw new IllegalStateException("No default X509TrustManager available");
  }




  /**
   * The leaf certificate's key algorithm (for example "RSA") serves as the auth type. A null or
   * empty chain, or one the delegate rejects, gives false instead of an exception.
   */
  public boolean isClientTrusted(X509Certificate[] cert) {
    logger.info("MBX | --------------------- LazyTrustManager isClientTrusted");
    if (cert == null || cert.length == 0) {
      return false;
    }
    try {
      defaultTrustManager.checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
      return true;
    } catch (CertificateException | IllegalArgumentException e) {
      return false;
    }
  }




  /**
   * Same pattern as isClientTrusted, but the chain goes to the delegate's server check.
   */
  public boolean isServerTrusted(X509Certificate[] cert) {
    logger.info("MBX | --------------------- LazyTrustManager isServerTrusted");
    if (cert == null || cert.length == 0) {
      return false;
    }
    try {
      defaultTrustManager.checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
      return true;
    } catch (CertificateException | IllegalArgumentException e) {
      return false;
    }
  }




  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    logger.info("MBX | --------------------- LazyTrustManager checkClientTrusted");
    defaultTrustManager.checkClientTrusted(chain, authType);
  }




  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    logger.info("MBX | --------------------- LazyTrustManager checkServerTrusted");
    defaultTrustManager.checkServerTrusted(chain, authType);
  }




  @Override
  public X509Certificate[] getAcceptedIssuers() {
    logger.info("MBX | --------------------- LazyTrustManager getAcceptedIssuers");
      return defaultTrustManager.getAcceptedIssuers();
  }

}
