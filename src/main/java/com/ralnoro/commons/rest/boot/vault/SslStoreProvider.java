package com.ralnoro.commons.rest.boot.vault;

import java.security.KeyStore;

/**
 * The key and trust stores that {@link CertificateUtil} hands to the embedded servlet container.
 * The container reads them each time its SSL configuration is initialized.
 */
public class SslStoreProvider implements org.springframework.boot.context.embedded.SslStoreProvider {

  private volatile KeyStore _keyStore;
  private volatile KeyStore _trustStore;

  @Override
  public KeyStore getKeyStore() {
    return _keyStore;
  }

  /**
   * @param keyStore the store holding the server's key and certificate
   */
  public void setKeyStore(final KeyStore keyStore) {
    _keyStore = keyStore;
  }

  @Override
  public KeyStore getTrustStore() {
    return _trustStore;
  }

  /**
   * @param trustStore the store holding the trusted certificates
   */
  public void setTrustStore(final KeyStore trustStore) {
    _trustStore = trustStore;
  }
}
