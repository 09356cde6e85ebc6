/*
 * Stand-in for the maker's Consul client library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.consul;

import java.net.URI;

/**
 * The Consul agent's address, from the CONSUL_HTTP_ADDR environment variable: host:port or
 * scheme://host:port. Without it the agent is taken to be at http://localhost:8500.
 */
public class ConsulConfig
{
    private final String _consulHttpAddr;

    private final URI _uri;

    /**
     * Reads the CONSUL_HTTP_ADDR environment variable.
     */
    public ConsulConfig()
    {
        this(System.getenv("CONSUL_HTTP_ADDR"));
    }

    /**
     * @param consulHttpAddr the agent's address as CONSUL_HTTP_ADDR gives it, or null
     */
    public ConsulConfig(final String consulHttpAddr)
    {
        _consulHttpAddr = null == consulHttpAddr || consulHttpAddr.trim().isEmpty() ? null : consulHttpAddr.trim();
        final String address = null == _consulHttpAddr ? "localhost:8500" : _consulHttpAddr;
        _uri = URI.create(address.contains("://") ? address : "http://" + address);
    }

    /**
     * @return the CONSUL_HTTP_ADDR value, or null when it is unset
     */
    public String getConsulHttpAddr()
    {
        return _consulHttpAddr;
    }

    public String getScheme()
    {
        return _uri.getScheme();
    }

    public String getHost()
    {
        return _uri.getHost();
    }

    public int getPort()
    {
        return -1 == _uri.getPort() ? 8500 : _uri.getPort();
    }
}
