/*
 * Holds the Vault PKI certificate settings that Spring binds from properties under
 * "sas.vault.pki", each starting from a default. The set-valued properties are copied into
 * internal sets when set and copied out again when read, so callers never hold the backing sets.
 * Bean validation requires a non-empty role, backend and common name, and a reissue ratio between
 * 0.05 and 0.95. Network interface settings are injected, or created on first access if none were
 * injected.
 */
package com.ralnoro.commons.rest.boot.vault;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.vault.config.VaultSecretBackendDescriptor;
import org.springframework.validation.annotation.Validated;

/**
 * This class contains all of the configuration properties for a Vault PKI certificate.
 */
@ConfigurationProperties("sas.vault.pki")
@Validated
public class VaultPkiProperties implements VaultSecretBackendDescriptor {
	/**
	 * These defaults seed the fields below; DEFAULT_TTL of 720 read with DEFAULT_TIMEUNIT HOURS
	 * gives a 720-hour lifetime.
	 */
	public static final String DEFAULT_ROLE = "test_web_server";
	public static final String DEFAULT_BACKEND = "viya_inter";
	public static final int DEFAULT_STARTUPLOCKTIMEOUT_SECONDS = 10;
	public static final TimeUnit DEFAULT_TIMEUNIT = TimeUnit.HOURS;
	public static final boolean DEFAULT_REUSEVALIDCERTIFICATE = true;
	public static final long DEFAULT_TTL = 720;
	public static final double DEFAULT_CERTIFICATE_REISSUE_RATIO = 0.75d;

	@Autowired
	private ServerProperties _serverProperties;

	/**
	 * Property Containing the enabled state of the vault
	 */
	private boolean _enabled;

	/**
	 * Property containing the role used to access vault.
	 */
	@NotEmpty
	private String _role = DEFAULT_ROLE;

	/**
	 * Property containing the path to the Vault backend.
	 */
	@NotEmpty
	private String _backend = DEFAULT_BACKEND;

	/**
	 * Property containing the common name
	 */
	@NotEmpty
	private String _commonName = "localhost";

	/**
	 * Property containing the ip subject alternative name set.
	 */
	private Set<String> _ipSubjectAltNames = new HashSet<>();

	/**
	 * Property containing the subject alternative names.
	 */
	private Set<String> _subjectAltNames = new HashSet<>();

	/**
	 * Property containing the list of alternative common names.
	 */
    private final Set<String> _commonNameAlternatives = new HashSet<>();



	/**
	 * Property containing the flag value indicating whether units can reuse common name
	 * certificates.
	 */
	private boolean _reuseValidCertificate = DEFAULT_REUSEVALIDCERTIFICATE;

	/**
	 * Stored in milliseconds, so the 10-second default becomes 10000 here; the setter stores its
	 * argument without converting it.
	 */
	private long _startupLockTimeoutMsec = TimeUnit.SECONDS.toMillis(DEFAULT_STARTUPLOCKTIMEOUT_SECONDS);

	/**
	 * Meaningful only together with _ttlTimeUnit; neither field is checked, so zero or negative
	 * values pass through unchanged.
	 */
	private long _ttl = DEFAULT_TTL;

	private TimeUnit _ttlTimeUnit = DEFAULT_TIMEUNIT;

	/**
	 * These bounds are applied by validation at binding time; setCertReissueRatio itself accepts
	 * any value, e.g. 0.99 is stored as given.
	 */
	@DecimalMin("0.05")
	@DecimalMax("0.95")
	private double _certificateReissueRatio = DEFAULT_CERTIFICATE_REISSUE_RATIO;

	/**
	 * Retry defaults of 15 and 5 are returned as stored; no unit conversion happens in this class.
	 */
	private int _retryCount = 15;

	private int _retryDelay = 5;

	/**
	 * Left null when no bean is injected; getNetworkInterfaceProperties fills it in that case.
	 */
	@Autowired
	private NetworkProperties networkinterfaces;


	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}


	public String getBackend() {
		return _backend;
	}

	public void setBackend(String backend) {
		_backend = backend;
	}

	public String getCommonName() {
		return _commonName;
	}

	public void setCommonName(String commonName) {
		_commonName = commonName;
	}

	/**
	 * Replaces rather than merges: old entries are cleared first, and a null argument leaves the
	 * set empty.
	 */
	public void setIpSubjectAltNames(Set<String> ipSubjectAltNames) {
		_ipSubjectAltNames.clear();

		if (null != ipSubjectAltNames) {
			_ipSubjectAltNames.addAll(ipSubjectAltNames);
		}
	}

	/**
	 * Returns a fresh copy, so changes a caller makes do not reach the stored set.
	 */
	public Set<String> getIpSubjectAlternativeNames() {
		return new HashSet<>(_ipSubjectAltNames);
	}

	public Set<String> getSubjectAlternativeNames() {
		return new HashSet<>(_subjectAltNames);
	}

	/**
	 * Same replace semantics as the IP set: clear first, then copy in any non-null argument.
	 */
	public void setSubjectAltNames(Set<String> subjectAltNames) {
		_subjectAltNames.clear();

		if (null != subjectAltNames) {
			_subjectAltNames.addAll(subjectAltNames);
		}
	}

	public String getRole() {
		return _role;
	}

	public void setRole(String role) {
		this._role = role;
	}

	public long getStartupLockTimeout() {
		return _startupLockTimeoutMsec;
	}

	/**
	 * Expects milliseconds, matching the unit the field default is converted to.
	 */
	public void setStartupLockTimeout(long startupLockTimeoutMsec) {
		this._startupLockTimeoutMsec = startupLockTimeoutMsec;
	}

	public boolean isReuseValidCertificate() {
		return _reuseValidCertificate;
	}

	public void setReuseValidCertificate(boolean reuseValidCertificate) {
		this._reuseValidCertificate = reuseValidCertificate;
	}

	public Set<String> getCommonNameAlternatives() {
		return new HashSet<>(_commonNameAlternatives);
	}

	/**
	 * Clears the final set in place instead of reassigning it; a null argument leaves it empty.
	 */
	public void setCommonNameAlternatives(Set<String> commonNameAlternatives) {
		_commonNameAlternatives.clear();

		if (null != commonNameAlternatives) {
			_commonNameAlternatives.addAll(commonNameAlternatives);
		}
	}

	public long getTtl() {
		return _ttl;
	}

	public void setTtl(long ttl) {
		this._ttl = ttl;
	}

	public TimeUnit getTtlTimeUnit() {
		return _ttlTimeUnit;
	}

	public void setTtlTimeUnit(TimeUnit ttlTimeUnit) {
		this._ttlTimeUnit = ttlTimeUnit;
	}

	public double getCertReissueRatio() {
		return _certificateReissueRatio;
	}

	public void setCertReissueRatio(double certificateReissueRatio) {
		this._certificateReissueRatio = certificateReissueRatio;
	}

	/**
	 * Creates a default NetworkProperties when none was injected and keeps it, so later calls
	 * return the same instance.
	 */
	public NetworkProperties getNetworkInterfaceProperties() {
		if (null == networkinterfaces) {
			networkinterfaces = new NetworkProperties();
		}

		return networkinterfaces;
	}

	public int getRetryCount() {
		return _retryCount;
	}

	public void setRetryCount(int retryCount) {
		this._retryCount = retryCount;
	}

	public int getRetryDelay() {
		return _retryDelay;
	}

	public void setRetryDelay(int retryDelay) {
		this._retryDelay = retryDelay;
	}
}
