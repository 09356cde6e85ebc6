package com.ralnoro.commons.rest.boot.vault;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The network interface settings that choose the IP subject alternative names of the TLS
 * certificate.
 */
@ConfigurationProperties("sas.vault.pki.networkinterfaces")
public class NetworkProperties {

  /**
   * Whether the addresses of the network interfaces are added.
   */
  private boolean _enabled = true;

  /**
   * The names of the interfaces whose addresses are added; empty for all of them.
   */
  private Set<String> _names = new HashSet<>();

  /**
   * Addresses that are always added.
   */
  private Set<String> _ipAddresses = new HashSet<>();

  private boolean _ipv4 = true;

  private boolean _ipv6 = true;

  public boolean isEnabled() {
    return _enabled;
  }

  public void setEnabled(boolean enabled) {
    _enabled = enabled;
  }

  public Set<String> getNames() {
    return _names;
  }

  public void setNames(Set<String> names) {
    _names = names;
  }

  public Set<String> getIpAddresses() {
    return _ipAddresses;
  }

  public void setIpAddresses(Set<String> ipAddresses) {
    _ipAddresses = ipAddresses;
  }

  /**
   * @return whether IPv4 addresses are added
   */
  public boolean ipv4() {
    return _ipv4;
  }

  public void setIpv4(boolean ipv4) {
    _ipv4 = ipv4;
  }

  /**
   * @return whether IPv6 addresses are added
   */
  public boolean ipv6() {
    return _ipv6;
  }

  public void setIpv6(boolean ipv6) {
    _ipv6 = ipv6;
  }
}
