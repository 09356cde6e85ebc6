package com.ralnoro.commons.rest.boot.vault;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.lock.SelfRenewingLock;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.boot.support.L10nMessages;
import com.ralnoro.commons.rest.boot.support.LogMessages;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import org.apache.tomcat.util.net.AbstractJsseEndpoint;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.Ssl;
import org.springframework.boot.context.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.cloud.vault.config.VaultProperties;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.vault.VaultException;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.RestOperationsCallback;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.CertificateBundle;
import org.springframework.vault.support.VaultCertificateRequest;
import org.springframework.vault.support.VaultCertificateResponse;
import org.springframework.vault.support.VaultHealth;
import org.springframework.vault.support.VaultResponseSupport;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestOperations;

/**
 * Obtains the embedded Tomcat TLS certificate from the Vault PKI backend and caches it in Vault
 * per application and host. It installs the certificate into the SSL store provider, reschedules
 * its own reissue and notifies registered listeners.
 */
public final class CertificateUtil implements DisposableBean, TomcatConnectorCustomizer {

  private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtil.class);
  private static final long DEFAULT_REISSUE_INTERVAL_SECONDS = TimeUnit.MINUTES.toSeconds(60);
  private static final ResourceBundleUtil RBUTIL =
      new ResourceBundleUtil("com.ralnoro.commons.rest.boot.support.L10nMessages");

  private ConsulConfig _consulConfig;
  private ServerProperties _serverProperties;
  private VaultEndpoint _vaultEndpoint;
  private VaultOperations _vaultOperations;
  private VaultProperties _vaultProperties;
  private VaultPkiProperties _vaultPkiProperties;
  private VaultTemplate _vaultTemplate;

  /**
   * These are epoch seconds set in getCertificateBundle. Their difference is the lease used to
   * schedule the reissue.
   */
  private long _certificateRequestedTimeSeconds;
  private long _certificateExpiredTimeSeconds;
  /**
   * This is synchronized because listeners may be registered from other threads while the timer
   * thread notifies them.
   */
  private final Set<CertificateListener> _certificateListeners =
      Collections.synchronizedSet(new HashSet<>());
  private CertificateBundle _certificateBundle;
  /**
   * This holds at most one pending reissue task, which is replaced each time a reissue is
   * scheduled.
   */
  private TimerTask _timerTask;

  /**
   * This daemon timer runs every reissue task, so a pending reissue does not keep the JVM alive. It
   * is cancelled in {@link #destroy()}.
   */
  private final Timer _timer = new Timer("com.ralnoro.commons.rest.boot.SSLCertificateTimer", true);

  /**
   * javax.net.ssl.trustStore
   *
   * "a system property used to specify the default location of a truststore that is used to
   * configure the JSSE TrustManagerFactory."
   */
  @Value("${javax.net.ssl.trustStore:#{null}}")
  private String _trustStore;

  /**
   * javax.net.ssl.trustStorePassword
   *
   * "a system property used to specify the default truststore password."
   */
  @Value("${javax.net.ssl.trustStorePassword:changeit}")
  private String _trustStorePassword;

  /**
   * SSL store provider handed to the embedded servlet container. Its key and trust stores are
   * assigned in {@link #setSslStoreProvider()}.
   */
  private final SslStoreProvider _sslStoreProvider = new SslStoreProvider();

  /**
   * This is the set of registered Tomcat connectors.
   */
  private Set<Connector> tomcatConnectors = new HashSet<>();

  /**
   * Sets the SSL store provider of the embedded servlet container.
   * 
   * @param container {@link ConfigurableEmbeddedServletContainer}
   */
  public void setServletContainer(ConfigurableEmbeddedServletContainer container) {
    // A null container is ignored.
    if (null != container) {
      container.setSslStoreProvider(_sslStoreProvider);
    }
  }

  /**
   * Sets the SSL key and trust stores of the SSL store provider used by the embedded Tomcat servlet
   * container. A valid cached certificate is reused when allowed; otherwise a certificate is issued
   * through Vault. Afterwards the next certificate reissue is scheduled.
   */
  public void setSslStoreProvider() {

    /**
     * The alias in the configured keystore is the hostname of the server and the name of the
     * application.
     */
    final String alias = getAlias();
    // Get the certificate from Vault.
    CertificateBundle certificateBundle = null;

    // The lock stays null when no server address can be resolved. In that case no certificate is
    // fetched.
    Lock lock = null;
    try {
      setKeyPassword("");
      setKeyStorePassword("");
      setKeyAlias(alias);
      // This must run before getCertificateBundle, because it fills the common name and the
      // subject alternative names that issueCertificate sends to Vault.
      setInetAddressOptions();

      /**
       * Go get the certificate synchronously so only one instance per application per host gets the
       * certificate at any given time.
       */
      final InetAddress inetAddress = getInetAddress();
      if (null != inetAddress) {
        final String hostName = inetAddress.getHostName();
        final String application = _vaultProperties.getApplicationName();
        // Example: host "web1" and application "orders" give "certlock/web1/orders". The lock is
        // scoped per host and application.
        final String lockName = String.format("certlock/%s/%s", hostName, application);
        lock = new SelfRenewingLock(_consulConfig, application, lockName);

        // The timeout is interpreted in milliseconds.
        final boolean locked =
            lock.tryLock(_vaultPkiProperties.getStartupLockTimeout(), TimeUnit.MILLISECONDS);

        if (!locked) {
          throw new IllegalStateException(
              RBUTIL.formatMessage(L10nMessages.SSL_GET_SYNCH_LOCK.toString(),
                  _vaultPkiProperties.getStartupLockTimeout(), TimeUnit.MILLISECONDS));
        }
        certificateBundle = getCertificateBundle(hostName);
      }

    } catch (final InterruptedException e) {
      // An interrupt is logged and kept on the thread. The bundle stays null, so the stores are
      // left unchanged.
      LOGGER.error(LogMessages.SSL_SYNCHRONIZATION_LOCK_ERROR, e);
      Thread.currentThread().interrupt();
    } finally {
      try {
        lock.unlock();
      } catch (Throwable t) {
        LOGGER.trace("An exception was encountered attempting to unlock the lock.", t);
      }
    }

    // When no bundle was obtained, the provider keeps its previous stores. The next reissue is
    // still scheduled below.
    if (null == certificateBundle) {
      LOGGER.info(LogMessages.SSL_STORE_PROVIDER_NULL_CERTIFICATE_BUNDLE);
    } else {
      try {
        final KeyStore trustStore = KeyStore.getInstance("jks");
        // A configured trust store file is used instead of the issued certificates. Without one,
        // an in-memory JKS holds the issuer CA and the leaf certificate.
        if (null != _trustStore) {
          final File file = new File(_trustStore);
          if (!file.exists()) {
            throw new IllegalStateException(RBUTIL.formatMessage(
                L10nMessages.SSL_TRUSTSTORE_DOES_NOT_EXIST.toString(), _trustStore));
          }

          try (final InputStream inputStream = new FileInputStream(_trustStore)) {

            trustStore.load(inputStream,
                null == _trustStorePassword ? "".toCharArray() : _trustStorePassword.toCharArray());
          }
        } else {
          // Loading with a null stream creates an empty store. A KeyStore must be loaded before
          // entries can be set on it.
          trustStore.load(null, null);
          trustStore.setCertificateEntry("ca", certificateBundle.getX509IssuerCertificate());
          trustStore.setCertificateEntry("cert", certificateBundle.getX509Certificate());
        }

        // The key entry uses the same alias that was written to ssl.keyAlias above.
        final KeyStore keyStore = certificateBundle.createKeyStore(alias);

        LOGGER.debug("Updating embedded servlet container to set SSL store provider.");

        /*
         * The create was successful. Assign the new stores to the store provider and update the
         * SSL configuration of the Tomcat connectors (pause and resume).
         */
        _sslStoreProvider.setKeyStore(keyStore);
        // The stores are assigned to the provider before the connectors are re-initialized, so the
        // connectors pick up the new key and trust stores.
        _sslStoreProvider.setTrustStore(trustStore);
        updateServerSsl();

        /*
         * Update the certificate bundle.
         */
        setCertificateBundle(certificateBundle);

        LOGGER.debug("Updated embedded servlet container to set SSL store provider.");

        certificateIssued(certificateBundle);
      } catch (IOException | GeneralSecurityException e) {
        // An I/O or security failure leaves the provider, the published bundle and the listeners
        // untouched, and skips scheduling the reissue.
        throw new IllegalStateException(RBUTIL
            .formatMessage(L10nMessages.SSL_SET_SSLSTOREPROVIDER.toString()), e);
      }
    }

    // The delay is the reissue ratio applied to the certificate lease, in milliseconds.
    scheduleTaskToReissueCertificate(getReissueIntervalMsec());
  }

  /**
   * Re-initializes the SSL configuration of each started Tomcat connector.
   */
  private void updateServerSsl() {
    /*
     * Reflection is used to call initialiseSsl() on the endpoint of each started connector. The
     * connector is paused while SSL is re-initialized and resumed afterwards.
     */
    try {
      // Only connectors registered through customize and currently STARTED are re-initialized.
      for (Connector connector : tomcatConnectors) {
        final LifecycleState state = connector.getState();
        if (LifecycleState.STARTED.equals(state)) {
          final ProtocolHandler handler = connector.getProtocolHandler();
          /*
           * The endpoint field is declared by AbstractProtocol.
           */
          final Field field = ReflectionUtils.findField(AbstractProtocol.class, "endpoint");
          if (null != field) {
            ReflectionUtils.makeAccessible(field);
            final AbstractJsseEndpoint endpoint =
                (AbstractJsseEndpoint) ReflectionUtils.getField(field, handler);
            if (null != endpoint) {
              final Method method = ReflectionUtils.findMethod(AbstractJsseEndpoint.class, "initialiseSsl");
              if (null != method) {
                ReflectionUtils.makeAccessible(method);
                try {
                  LOGGER.warn("Pausing tomcat to update SSL configuration.");
                  // The connector is paused only for the re-initialization. The resume sits in
                  // finally, so the connector is resumed even if initialiseSsl throws.
                  connector.pause();
                  ReflectionUtils.invokeMethod(method, endpoint);
                } finally {
                  LOGGER.info("Resuming normal tomcat operations after updating SSL configuration.");
                  connector.resume();
                }
              }
            }
          }
        }
      }
    } catch (Throwable t) {
      LOGGER.error(
          "Error updating tomcat SSL configuration. Restart this application to renew SSL configuration.");
    }
  }

  /**
   * Calculates the reissue interval, in milliseconds.
   * <p>
   * If the difference between the expired time seconds and requested time seconds is not positive,
   * the reissue interval is {@link #DEFAULT_REISSUE_INTERVAL_SECONDS}. Otherwise it is the
   * certificate reissue ratio times that lease duration.
   * </p>
   * 
   * @return The reissue interval in milliseconds.
   */
  private long getReissueIntervalMsec() {
    // When the lease is unknown or not positive, 3600 s (one hour) is used. This happens when both
    // times are still zero because no certificate has been parsed yet.
    long durationSeconds = DEFAULT_REISSUE_INTERVAL_SECONDS;
    final long leaseDurationSeconds = _certificateExpiredTimeSeconds - _certificateRequestedTimeSeconds;
    if (0 < leaseDurationSeconds) {
      final double reissueRatio = _vaultPkiProperties.getCertReissueRatio();
      // Worked example: requested 1000 s and expires 4600 s give a lease of 3600 s. With a ratio
      // of 0.8 that is 2880 s, or 2,880,000 ms. The cast truncates any fractional second.
      durationSeconds = (long) (reissueRatio * leaseDurationSeconds);
    }
    return TimeUnit.SECONDS.toMillis(durationSeconds);
  }

  /**
   * Schedules the re-issue of the SSL certificate.
   *
   * @param delayMsec Reissue interval, in milliseconds
   */
  private void scheduleTaskToReissueCertificate(final long delayMsec) {
    // The server configuration will be updated to replace the
    // SSL certificate.
    if (null != _timerTask) {
      // Only the latest task may be pending. Cancelling is harmless when this runs from inside the
      // task itself.
      _timerTask.cancel();
    }

    _timerTask = new TimerTask() {

      @Override
      public void run() {
        try {
          setSslStoreProvider();
        } catch (final RuntimeException e) {
          // A failed reissue keeps the current certificate and, as when no bundle was obtained,
          // the next reissue is scheduled.
          LOGGER.error(LogMessages.SSL_STORE_PROVIDER_NULL_CERTIFICATE_BUNDLE, e);
          scheduleTaskToReissueCertificate(getReissueIntervalMsec());
        }
      }
    };

    _timer.schedule(_timerTask, delayMsec);

    final ZonedDateTime reissueDateTimeUTC = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC"))
        .plusSeconds(TimeUnit.MILLISECONDS.toSeconds(delayMsec));
    LOGGER.info(LogMessages.SSL_CERTIFICATE_REISSUE, reissueDateTimeUTC);
  }

  /**
   * Gets the instance of the {@link CertificateBundle} from the Vault server. The resulting
   * certificate will be stored in the Vault backend.
   * 
   * @param host Host name of the server
   * @return {@link CertificateBundle} to be used to configure SSL connectivity
   */
  public CertificateBundle getCertificateBundle(final String host) {
    CertificateBundle certificateBundle = null;
    final VaultHealth vaultHealth = _vaultOperations.opsForSys().health();

    if (_vaultPkiProperties.isReuseValidCertificate()) {
      /*
       * Get the certificate from the backend (cache).
       */
      final String cacheKey = getCacheKey(host);
      final VaultResponseSupport<CachedCertificateBundle> readResponse =
          _vaultOperations.read(cacheKey, CachedCertificateBundle.class);
      // A missing response or an invalid entry falls through to issuing a new certificate.
      if (null != readResponse && isCertificateValid(readResponse.getData())) {
        LOGGER.info(LogMessages.VAULT_CERTIFICATE_FOUND, _vaultPkiProperties.getCommonName());
        certificateBundle = toCertificateBundle(readResponse);
      }
    }

    if (null == certificateBundle) {
      /*
       * No reusable certificate; issue a new one from Vault.
       */
      final VaultCertificateResponse certificateResponse = issueCertificate();
      // If every attempt failed, the response is null. The bundle then stays null and nothing is
      // written to the cache.
      if (null != certificateResponse) {
        certificateBundle = certificateResponse.getData();
      }
    }

    if (null != certificateBundle) {
      final X509Certificate x509Certificate = getX509Certificate(certificateBundle.getCertificate());

      // The times are updated only when the leaf certificate parses. Otherwise the previous values
      // drive the reissue interval.
      if (null != x509Certificate) {
        final Date notAfter = x509Certificate.getNotAfter();
        _certificateRequestedTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
        _certificateExpiredTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(notAfter.getTime());
      }

      final String cacheKey = getCacheKey(host);
      // The cache entry is deleted and then rewritten on every successful fetch, including when a
      // cached certificate was reused. A reused certificate is therefore stored again with
      // time_requested reset to now, so its elapsed ratio is measured from this fetch from then
      // on.
      deleteCertificate(cacheKey);
      writeCertificate(cacheKey, vaultHealth, certificateBundle);
    }

    return certificateBundle;
  }

  /**
   * Writes the certificate bundle to the Vault server for caching.
   * 
   * @param cacheKey Cache key
   * @param vaultHealth {@link VaultHealth} data
   * @param certificateBundle {@link CertificateBundle} instance to be cached
   */
  private void writeCertificate(final String cacheKey, final VaultHealth vaultHealth,
      final CertificateBundle certificateBundle) {
    final CachedCertificateBundle cachedCertificateBundle = new CachedCertificateBundle();
    cachedCertificateBundle.setCertificate(certificateBundle.getCertificate());
    cachedCertificateBundle.setExpires(_certificateExpiredTimeSeconds);
    cachedCertificateBundle.setIssuingCaCertificate(certificateBundle.getIssuingCaCertificate());
    cachedCertificateBundle.setPrivateKey(certificateBundle.getPrivateKey());
    cachedCertificateBundle.setSerialNumber(certificateBundle.getSerialNumber());
    cachedCertificateBundle.setTimeRequested(_certificateRequestedTimeSeconds);

    _vaultOperations.write(cacheKey, cachedCertificateBundle);
    LOGGER.info(LogMessages.VAULT_CERTIFICATE_WRITTEN, cacheKey);
  }

  /**
   * Gets the Vault PKI cache key.
   * 
   * @param host Host name of the server
   * @return Vault PKI cache key
   */
  private String getCacheKey(final String host) {
    // Example: application "orders" and host "web1" give
    // "secret/orders/CachedCertificateBundle/web1".
    return String.format("secret/%s/CachedCertificateBundle/%s", _vaultProperties.getApplicationName(),
        host);
  }

  /**
   * Converts the Vault VaultResponseSupport&lt;CachedCertificateBundle&gt; response to a
   * {@link CertificateBundle} instance.
   * 
   * @param vaultResponseSupport Instance of
   *        {@link VaultResponseSupport}&lt;{@link CachedCertificateBundle}&gt;
   * @return Instance of {@link CertificateBundle}
   */
  private static CertificateBundle toCertificateBundle(
      final VaultResponseSupport<CachedCertificateBundle> vaultResponseSupport) {
    CertificateBundle certificateBundle = null;
    final CachedCertificateBundle cachedCertificateBundle = vaultResponseSupport.getData();
    final String certificate = cachedCertificateBundle.getCertificate();
    // An entry without a certificate yields null.
    if (null != certificate) {
      certificateBundle = CertificateBundle.of(cachedCertificateBundle.getSerialNumber(),
          cachedCertificateBundle.getCertificate(), cachedCertificateBundle.getIssuingCaCertificate(),
          cachedCertificateBundle.getPrivateKey());
    }
    return certificateBundle;
  }

  /**
   * Checks the validity of the {@link CachedCertificateBundle}. To be considered valid, both the
   * {@link #hasValidExpiration(CachedCertificateBundle)} and
   * {@link #hasValidIssuerCA(CachedCertificateBundle)} must return <code>true</code>.
   * 
   * @param cachedCertificateBundle {@link CachedCertificateBundle} instance
   * @return <code>true</code> when the {@link CachedCertificateBundle} is valid; <code>false</code>
   *         otherwise
   */
  private boolean isCertificateValid(final CachedCertificateBundle cachedCertificateBundle) {
    // The expiration check runs first. The CA check, which makes an HTTP call to Vault, runs only
    // when the expiration check passes.
    return null != cachedCertificateBundle && hasValidExpiration(cachedCertificateBundle)
        && hasValidIssuerCA(cachedCertificateBundle);
  }

  /**
   * Indicates whether the cached issuer CA is valid. The cache value for the issuer CA will be
   * compared with the actual CA certificate queried from Vault.
   * 
   * @param cachedCertificateBundle {@link CachedCertificateBundle} instance
   * @return <code>true</code> when the cached issuer CA matches the CA certificate returned from the
   *         <code>ca/pem</code> endpoint of the Vault PKI backend; <code>false</code> otherwise
   */
  private boolean hasValidIssuerCA(final CachedCertificateBundle cachedCertificateBundle) {
    boolean isValid = false;

    // Example: backend "pki" resolves to the "pki/ca/pem" path on the Vault endpoint.
    final String url = _vaultEndpoint.createUriString(String.format("%s/ca/pem", _vaultPkiProperties.getBackend()));

    try {
      final CertificateFactory cf = CertificateFactory.getInstance("X.509");

      final ResponseExtractor<X509Certificate> responseExtractor = new ResponseExtractor<X509Certificate>() {

        @Override
        public X509Certificate extractData(ClientHttpResponse response) throws IOException {
          X509Certificate x509Certificate = null;
          // Any status other than 200 yields a null certificate.
          if (HttpStatus.OK == response.getStatusCode()) {
            try (InputStream inputStream = response.getBody()) {
              try {
                x509Certificate = (X509Certificate) cf.generateCertificate(inputStream);
              } catch (CertificateException ex) {
                LOGGER.error(LogMessages.VAULT_ISSUER_CERTIFICATE_ERROR, url, ex);
                throw new IOException(ex);
              }
            }
          }
          return x509Certificate;
        }
      };

      final X509Certificate x509CertificateCA =
          _vaultTemplate.doWithVault(new RestOperationsCallback<X509Certificate>() {

            @Override
            public X509Certificate doWithRestOperations(RestOperations restOperations) {
              return restOperations.execute(url, HttpMethod.GET, null, responseExtractor);
            }

          });

      final String certsIssuingCaCert = String.format("-----BEGIN CERTIFICATE-----%s%s%s-----END CERTIFICATE-----%s",
          System.lineSeparator(), cachedCertificateBundle.getIssuingCaCertificate(), System.lineSeparator(),
          System.lineSeparator());
      final X509Certificate x509CertificateIssuingCA = getX509Certificate(certsIssuingCaCert);

      // X509Certificate equality compares the encoded certificates. The cached CA matches only if
      // it is byte-for-byte the CA that Vault currently serves; without a served CA it doesn't.
      isValid = null != x509CertificateCA && x509CertificateCA.equals(x509CertificateIssuingCA);

      if (LOGGER.isTraceEnabled()) {
        if (isValid) {
          LOGGER.trace("The issuer of the cached TLS certificate is valid.");
        } else {
          LOGGER.trace("The issuer of the cached TLS certificate is invalid.");
        }
      }
    } catch (final CertificateException | VaultException e) {
      LOGGER.error(LogMessages.VAULT_ISSUER_CERTIFICATE_ERROR, url, e);
    }

    return isValid;
  }

  /**
   * Indicates whether the cached certificate is still valid. If the elapsed portion of the cached
   * certificate's validity period, expressed as percentage, is not less than the certificate
   * reissue ratio, then this function will return <code>false</code>.
   * <p>
   * NOTE: This function's logic examines the elapsed time vs. the certificate reissue ratio. When
   * the ratio is above this threshold, then the certificate will be issued prior to its expiration
   * anyway.
   * </p>
   * 
   * @param cachedCertificateBundle {@link CachedCertificateBundle} instance
   * @return <code>true</code> when the certificate is valid and can be used; <code>false</code>
   *         otherwise
   */
  private boolean hasValidExpiration(final CachedCertificateBundle cachedCertificateBundle) {
    boolean isValid = false;

    if (null != cachedCertificateBundle.getCertificate()) {
      final long requestedTime = cachedCertificateBundle.getTimeRequested();
      final long expirationTime = cachedCertificateBundle.getExpires();

      /*
       * Get the latest server UTC time.
       */
      final long currentTime = _vaultOperations.opsForSys().health().getServerTimeUtc();

      // The certificate is valid only if it expires after now and after its request time. Example:
      // requested 0, expires 1000, ratio 0.75. At now 700 the elapsed ratio is 0.7, which is
      // valid. At now 800 it is 0.8, which is not valid.
      if (expirationTime > currentTime && expirationTime > requestedTime) {
        final double numerator = currentTime - requestedTime;
        final double denominator = expirationTime - requestedTime;
        final double elapsedRatio = numerator / denominator;
        final double reissueThreshold = _vaultPkiProperties.getCertReissueRatio();

        isValid = elapsedRatio < reissueThreshold;

        if (!isValid && LOGGER.isDebugEnabled()) {
          // Example: a ratio of 0.8 is logged as "80%".
          final NumberFormat percentFormat = NumberFormat.getPercentInstance();
          percentFormat.setMaximumFractionDigits(0);
          LOGGER.debug("The certificate's elapsed life is {} which exceeds its reissue threshold of {}",
              percentFormat.format(elapsedRatio), percentFormat.format(reissueThreshold));
        }
      }
    }

    return isValid;
  }

  /**
   * Deletes the cached certificate by the specified cache key.
   * 
   * @param cacheKey Cache key
   */
  private void deleteCertificate(final String cacheKey) {
    _vaultOperations.delete(cacheKey);
    LOGGER.info(LogMessages.VAULT_CERTIFICATE_DELETED, cacheKey);
  }

  /**
   * Issues a certificate from the Vault PKI backend, retrying up to the configured retry count.
   * 
   * @return {@link VaultCertificateResponse} encapsulated data
   */
  private VaultCertificateResponse issueCertificate() {
    VaultCertificateResponse certificateResponse = null;

    final String role = _vaultPkiProperties.getRole();
    final String commonName = _vaultPkiProperties.getCommonName();
    LOGGER.info(LogMessages.VAULT_CERTIFICATE_REQUEST, commonName);

    if (LOGGER.isDebugEnabled()) {
      final String commaDelimiter = ",";
      LOGGER.debug(
          "Request parameters for Vault issued certificate:{}role={}{}commonName={}{}altNames={}{}ipSubjectAltNames={}",
          System.lineSeparator(), role, System.lineSeparator(), commonName, System.lineSeparator(),
          StringUtils.collectionToDelimitedString(_vaultPkiProperties.getCommonNameAlternatives(), commaDelimiter),
          System.lineSeparator(), StringUtils.collectionToDelimitedString(
              _vaultPkiProperties.getIpSubjectAlternativeNames(), commaDelimiter));
    }

    final VaultCertificateRequest certificateRequest = VaultCertificateRequest.builder()
        .altNames(_vaultPkiProperties.getCommonNameAlternatives()).commonName(commonName)
        .ipSubjectAltNames(_vaultPkiProperties.getIpSubjectAlternativeNames()).build();

    // This makes one attempt plus up to retryCount retries, because the check uses a
    // post-increment. For example, retryCount 3 allows up to 4 attempts. The retry delay is
    // configured in seconds and converted to milliseconds.
    int i = 0;
    final int retryCount = _vaultPkiProperties.getRetryCount();
    final long retryDelayMSec = TimeUnit.SECONDS.toMillis(_vaultPkiProperties.getRetryDelay());
    VaultException vaultException = null;
    do {
      try {
        // This is cleared on each attempt, so the error below is logged only when the final
        // attempt failed.
        vaultException = null;
        certificateResponse = _vaultOperations.opsForPki(_vaultPkiProperties.getBackend())
            .issueCertificate(role, certificateRequest);
        LOGGER.info(LogMessages.VAULT_CERTIFICATE_ISSUED, role, commonName, certificateResponse.getLeaseDuration());
      } catch (final VaultException e) {
        LOGGER.warn("Encountered exception issuing certificate from Vault.", e);

        vaultException = e;
        if (0 < retryDelayMSec && 0 < retryCount) {
          try {
            Thread.sleep(retryDelayMSec);
          } catch (InterruptedException e1) {
            // The interrupt is kept on the thread and ends the retries.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    } while (null == certificateResponse && i++ < retryCount);

    if (null != vaultException) {
      LOGGER.error(LogMessages.VAULT_CERTIFICATE_REQUEST_ERROR, vaultException);
    }

    return certificateResponse;
  }

  /**
   * @return the {@link ConsulConfig} instance
   */
  public ConsulConfig getConsulConfig() {
    return _consulConfig;
  }

  /**
   * @param consulConfig the {@link ConsulConfig} instance to set
   */
  public void setConsulConfig(ConsulConfig consulConfig) {
    _consulConfig = consulConfig;
  }

  /**
   * @return {@link ServerProperties} instance
   */
  public ServerProperties getServerProperties() {
    return _serverProperties;
  }

  /**
   * @param serverProperties {@link ServerProperties} instance
   */
  public void setServerProperties(ServerProperties serverProperties) {
    _serverProperties = serverProperties;
  }

  /**
   * @return {@link VaultProperties} instance
   */
  public VaultProperties getVaultProperties() {
    return _vaultProperties;
  }

  /**
   * @param vaultProperties {@link VaultProperties} instance
   */
  public void setVaultProperties(VaultProperties vaultProperties) {
    _vaultProperties = vaultProperties;
  }

  /**
   * @return {@link VaultEndpoint} instance
   */
  public VaultEndpoint getVaultEndpoint() {
    return _vaultEndpoint;
  }

  /**
   * @param vaultEndpoint {@link VaultEndpoint} instance
   */
  public void setVaultEndpoint(VaultEndpoint vaultEndpoint) {
    _vaultEndpoint = vaultEndpoint;
  }

  /**
   * @return {@link VaultOperations} instance
   */
  public VaultOperations getVaultOperations() {
    return _vaultOperations;
  }

  /**
   * @param vaultOperations {@link VaultOperations} instance
   */
  public void setVaultOperations(VaultOperations vaultOperations) {
    _vaultOperations = vaultOperations;
  }

  /**
   * @return {@link VaultPkiProperties} instance
   */
  public VaultPkiProperties getVaultPkiProperties() {
    return _vaultPkiProperties;
  }

  /**
   * @param vaultPkiProperties {@link VaultPkiProperties} instance
   */
  public void setVaultPkiProperties(VaultPkiProperties vaultPkiProperties) {
    _vaultPkiProperties = vaultPkiProperties;
  }

  /**
   * @return {@link VaultTemplate} instance
   */
  public VaultTemplate getVaultTemplate() {
    return _vaultTemplate;
  }

  /**
   * @param vaultTemplate {@link VaultTemplate} instance
   */
  public void setVaultTemplate(VaultTemplate vaultTemplate) {
    _vaultTemplate = vaultTemplate;
  }

  /**
   * Gets the {@link InetAddress} instance of the server. This method will return the
   * {@link InetAddress} for the address specified in the embedded web server properties,
   * <code>server.address</code>. If that is null, then this method will return the address of the
   * local host.
   * 
   * @return {@link InetAddress} instance of the address of the local host
   */
  public InetAddress getInetAddress() {
    // server.address takes precedence over the local host address.
    InetAddress inetAddress = _serverProperties.getAddress();

    if (null == inetAddress) {
      try {
        inetAddress = InetAddress.getLocalHost();
      } catch (final UnknownHostException e) {
        LOGGER.error(LogMessages.SSL_LOCALHOST_ERROR);
      }
    }

    return inetAddress;
  }

  /**
   * Gets the alias for the application running on the identified server.
   * 
   * @return the alias
   */
  public String getAlias() {
    String alias = null;
    final InetAddress inetAddress = getInetAddress();
    if (null != inetAddress) {
      final String application = _vaultProperties.getApplicationName();
      final String hostName = inetAddress.getHostName();
      // Example: "web1/orders". This is null when no address resolves.
      alias = String.format("%s/%s", hostName, application);
    }

    return alias;
  }

  /**
   * Sets the key alias. This will set the server's ssl.keyAlias.
   * 
   * @param keyAlias The key alias
   * @return key alias result
   */
  public boolean setKeyAlias(final String keyAlias) {
    boolean wasSet = false;
    final Ssl ssl = _serverProperties.getSsl();
    if (null != ssl) {
      ssl.setKeyAlias(keyAlias);
      wasSet = true;
    }

    return wasSet;
  }

  /**
   * Set key password. This will set the server's ssl.keyPassword.
   * 
   * @param keyPassword The private key password
   * @return key password set result
   */
  public boolean setKeyPassword(final String keyPassword) {
    boolean wasSet = false;
    final Ssl ssl = _serverProperties.getSsl();
    if (null != ssl) {
      ssl.setKeyPassword(keyPassword);
      wasSet = true;
    }

    return wasSet;
  }

  /**
   * Set key store password. This will set the server's ssl.keyStorePassword.
   * 
   * @param keyStorePassword Password used to access the key in the key store.
   * @return key store password set result
   */
  public boolean setKeyStorePassword(final String keyStorePassword) {
    boolean wasSet = false;
    final Ssl ssl = _serverProperties.getSsl();
    if (null != ssl) {
      ssl.setKeyStorePassword(keyStorePassword);
      wasSet = true;
    }

    return wasSet;
  }

  /**
   * Sets the value of Vault PKI Properties <code>commonName</code>, <code>commonNameAlternatives</code>,
   * and <code>ipSubjectAltNames</code>.
   */
  public void setInetAddressOptions() {
    /**
     * The network interface properties select which addresses are used. When interface names are
     * configured, only those interfaces are used to create the list of IP subject alternatives.
     * The ipv4 and ipv6 flags select which kinds of addresses are included.
     */
    final NetworkProperties networkProperties = _vaultPkiProperties.getNetworkInterfaceProperties();
    boolean ipv4 = networkProperties.ipv4();
    boolean ipv6 = networkProperties.ipv6();

    final InetAddress inetAddress = getInetAddress();
    if (null != inetAddress) {
      final Set<String> ipSubjectAltNames = new HashSet<>(10);
      final Set<String> commonNameAlternatives = new HashSet<>(10);
      String hostName = inetAddress.getHostName();

      LOGGER.debug("InetAddress[hostname={}][address={}]", hostName, inetAddress.getHostAddress());

      if (ipv4) {
        ipSubjectAltNames.add("127.0.0.1");
      }

      if (ipv6) {
        ipSubjectAltNames.add("::1");
      }

      // The server's own address is included only if its family is enabled.
      if (isInetAddressEnabled(inetAddress)) {
        ipSubjectAltNames.add(sanitizeIPAddress(inetAddress.getHostAddress()));
      }

      // Fully qualified domain name of the host.
      final String fqdnHostName = inetAddress.getCanonicalHostName();

      commonNameAlternatives.add("localhost");
      commonNameAlternatives.add(fqdnHostName);
      commonNameAlternatives.add(inetAddress.getHostName());

      // Example: "web1.example.com" also adds "web1". A leading dot (index 0) or no dot adds
      // nothing.
      int dotIndex = fqdnHostName.indexOf('.');
      if (0 < dotIndex) {
        commonNameAlternatives.add(fqdnHostName.substring(0, dotIndex));
      }

      /**
       * Add each of the IP addresses found in the configuration.
       */
      for (final String ipAddress : networkProperties.getIpAddresses()) {
        // Configured addresses are only stripped of their scope. They are not filtered by address
        // family.
        ipSubjectAltNames.add(sanitizeIPAddress(ipAddress));
      }

      /**
       * Best effort: collect the enabled addresses of the network interfaces, restricted to the
       * configured interface names if any. Any exceptions are caught and logged.
       */
      if (networkProperties.isEnabled()) {
        try {
          final Set<String> networkInterfaceNames = networkProperties.getNames();

          // An empty set of names means every interface is scanned.
          final boolean isRestrictingByInterfaceName = !networkInterfaceNames.isEmpty();
          if (isRestrictingByInterfaceName) {
            LOGGER.debug("Network interfaces that will be used to determine alternative IP addresses for the TLS certificate: {}",
                StringUtils.collectionToDelimitedString(networkInterfaceNames, ", "));
          }

          for (final NetworkInterface networkInterface : Collections
              .list(NetworkInterface.getNetworkInterfaces())) {
            for (final InetAddress anInetAddress : Collections.list(networkInterface.getInetAddresses())) {
              final String networkInterfaceName = networkInterface.getName();

              if (isRestrictingByInterfaceName && !networkInterfaceNames.contains(networkInterfaceName)) {
                continue;
              }

              // If the InetAddress is disabled (ipv4 or ipv6), then ignore it.
              if (!isInetAddressEnabled(anInetAddress)) {
                continue;
              }

              final String aHostAddress = sanitizeIPAddress(anInetAddress.getHostAddress());
              ipSubjectAltNames.add(aHostAddress);
              LOGGER.debug("NetworkInterface[name={}][InetAddress[hostName={}][hostAddress={}]]",
                  networkInterface.getName(), anInetAddress.getHostName(), aHostAddress);
            }
          }
        } catch (final Throwable t) {
          LOGGER.error("Unable to determine the network interfaces.", t);
        }
      }

      // The common name is the plain host name, not the fully qualified name.
      _vaultPkiProperties.setCommonName(hostName);
      _vaultPkiProperties.setIpSubjectAltNames(ipSubjectAltNames);
      _vaultPkiProperties.setCommonNameAlternatives(commonNameAlternatives);
    }
  }

  /**
   * Adds the specified {@link CertificateListener} to the set of {@link CertificateBundle}
   * listeners.
   * 
   * @param listener {@link CertificateListener} instance
   */
  public void addCertificateListener(final CertificateListener listener) {
    if (null != listener) {
      _certificateListeners.add(listener);
    }
  }

  /**
   * Removes the specified {@link CertificateListener} from the set of {@link CertificateBundle}
   * listeners.
   * 
   * @param listener {@link CertificateListener} instance
   */
  public void removeCertificateListener(final CertificateListener listener) {
    if (null != listener) {
      _certificateListeners.remove(listener);
    }
  }

  /**
   * Sends notification to each listener of the {@link CertificateBundle}'s issuance.
   * 
   * @param certificateBundle New {@link CertificateBundle} instance
   */
  private void certificateIssued(final CertificateBundle certificateBundle) {
    // The loop iterates over a copy, taken under the set's lock, so listeners can be added or
    // removed during notification. A failing listener is logged, and the remaining listeners are
    // still notified.
    for (final CertificateListener listener : _certificateListeners.toArray(new CertificateListener[0])) {
      try {
        listener.issued(certificateBundle);
      } catch (final Exception e) {
        LOGGER.error(LogMessages.SSL_REISSUED_LISTENER_ERROR, e);
      }
    }
  }

  /**
   * Gets the most recent instance of the {@link CertificateBundle}.
   * 
   * @return the {@link CertificateBundle} instance or <code>null</code>
   */
  public CertificateBundle getCertificateBundle() {
    return _certificateBundle;
  }

  /**
   * Sets the instance of {@link CertificateBundle}.
   * 
   * @param certificateBundle {@link CertificateBundle} instance to set
   */
  private void setCertificateBundle(final CertificateBundle certificateBundle) {
    this._certificateBundle = certificateBundle;
  }

  /**
   * Wrapper for {@link CertificateBundle} to allow for caching in Vault backend.
   */
  static class CachedCertificateBundle {
    @JsonProperty(value = "certificate")
    private String _certificate;

    @JsonProperty(value = "serial_number")
    private String _serialNumber;

    @JsonProperty(value = "issuing_ca")
    private String _issuingCaCertificate;

    @JsonProperty(value = "private_key")
    private String _privateKey;

    @JsonProperty(value = "time_requested")
    private long _timeRequested;

    @JsonProperty(value = "expires")
    private long _expires;

    /**
     * @return the certificate
     */
    String getCertificate() {
      return _certificate;
    }

    /**
     * @param certificate the certificate to set
     */
    void setCertificate(String certificate) {
      _certificate = certificate;
    }

    /**
     * @return the expiration time in seconds of the certificate
     */
    long getExpires() {
      return _expires;
    }

    /**
     * @param expires the expiration time in seconds of the certificate to set
     */
    void setExpires(long expires) {
      _expires = expires;
    }

    /**
     * @return the issuer certificate
     */
    String getIssuingCaCertificate() {
      return _issuingCaCertificate;
    }

    /**
     * @param issuingCaCertificate the issuer certificate to set
     */
    void setIssuingCaCertificate(String issuingCaCertificate) {
      _issuingCaCertificate = issuingCaCertificate;
    }

    /**
     * @return the privateKey
     */
    String getPrivateKey() {
      return _privateKey;
    }

    /**
     * @param privateKey the privateKey to set
     */
    void setPrivateKey(String privateKey) {
      _privateKey = privateKey;
    }

    /**
     * @return the serialNumber
     */
    String getSerialNumber() {
      return _serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    void setSerialNumber(String serialNumber) {
      _serialNumber = serialNumber;
    }

    /**
     * @return the requested time in seconds
     */
    long getTimeRequested() {
      return _timeRequested;
    }

    /**
     * @param timeRequested the requested time in seconds to set
     */
    void setTimeRequested(long timeRequested) {
      _timeRequested = timeRequested;
    }

  }

  /**
   * Calls {@link TimerTask#cancel()} on {@link #_timerTask} and cancels {@link #_timer}.
   */
  @Override
  public void destroy() throws Exception {
    _timer.cancel();
    if (null != _timerTask) {
      try {
        _timerTask.cancel();
      } finally {
        _timerTask = null;
      }
    }
  }

  /**
   * Clean up the host address.
   * 
   * @param value IP address to clean up
   * @return the IP address without the scope and host device
   */
  private static String sanitizeIPAddress(final String value) {
    String rv = value;
    if (null != value) {
      final int index = value.indexOf('%');
      // Example: "fe80::1%eth0" becomes "fe80::1". A '%' at index 0 is left in place.
      if (0 < index) {
        rv = value.substring(0, index);
      }
    }
    return rv;
  }

  /**
   * Indicates whether the specified {@link InetAddress} is enabled.
   * 
   * @param inetAddress {@link InetAddress} instance
   * @return <code>true</code> when the {@link InetAddress} is enabled; <code>false</code> otherwise.
   */
  private boolean isInetAddressEnabled(InetAddress inetAddress) {
    final NetworkProperties networkProperties = _vaultPkiProperties.getNetworkInterfaceProperties();
    final boolean ipv4 = networkProperties.ipv4();
    final boolean ipv6 = networkProperties.ipv6();
    // With both families enabled, every address is accepted. With neither enabled, none is
    // accepted.
    return (ipv4 && ipv6) || (ipv4 && inetAddress instanceof Inet4Address)
        || (ipv6 && inetAddress instanceof Inet6Address);
  }

  /**
   * Adds the specified Tomcat {@link Connector} to {@link #tomcatConnectors}.
   * 
   * @param connector Tomcat {@link Connector}
   */
  @Override
  public void customize(final Connector connector) {
    // Connectors are collected here so that updateServerSsl can re-initialize them after a
    // reissue.
    tomcatConnectors.add(connector);
  }

  /**
   * @return {@link SslStoreProvider} instance
   */
  public SslStoreProvider getSslStoreProvider() {
    return _sslStoreProvider;
  }

  /**
   * Gets an {@link X509Certificate} instance from the certificate string.
   * 
   * @param cert Certificate string, with or without PEM header/footer
   * @return {@link X509Certificate} instance; <code>null</code> when the certificate was not valid
   */
  private static X509Certificate getX509Certificate(final String cert) {
    X509Certificate x509Certificate = null;

    try {
      final CertificateFactory cf = CertificateFactory.getInstance("X.509");

      // A header-less base64 body is wrapped in PEM markers so that CertificateFactory can parse
      // it.
      final String certificate = cert.startsWith("-----BEGIN CERTIFICATE-----") ? cert
          : String.format("-----BEGIN CERTIFICATE-----%s%s%s-----END CERTIFICATE-----%s", System.lineSeparator(),
              cert, System.lineSeparator(), System.lineSeparator());

      // UTF-8 is always supported by the JVM, so the encoding exception is not expected here.
      try (final InputStream inputStream = new ByteArrayInputStream(
          certificate.getBytes(StandardCharsets.UTF_8.name()))) {
        x509Certificate = (X509Certificate) cf.generateCertificate(inputStream);
      }
    } catch (UnsupportedEncodingException e) {
      LOGGER.error("UnsupportedEncodingException", e);
    } catch (IOException e) {
      LOGGER.error("IOException", e);
    } catch (CertificateException e) {
      LOGGER.error("CertificateException", e);
    }

    return x509Certificate;
  }
}
