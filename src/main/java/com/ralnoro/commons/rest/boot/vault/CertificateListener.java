package com.ralnoro.commons.rest.boot.vault;

import org.springframework.vault.support.CertificateBundle;

/**
 * Told each time {@link CertificateUtil} installs a certificate in the embedded servlet container.
 */
public interface CertificateListener {

  /**
   * @param certificateBundle the certificate now served
   */
  void issued(CertificateBundle certificateBundle);
}
