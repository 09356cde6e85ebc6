/*
 * Stand-in for the maker's Consul client library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.consul.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.commons.consul.ConsulClient;
import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.context.service.FirstClusterStrategy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Resolves a service name to the URI of one of its instances, asking the Consul agent's catalog.
 * The agent is the one named by spring.cloud.consul.scheme, host and port, else by
 * {@link ConsulConfig}. The URI's scheme is https for an instance tagged https, else http.
 */
public class ConsulServiceResolver
{
    private final FirstClusterStrategy _strategy;

    private Environment _environment;

    /**
     * @param strategy chooses among the instances found
     */
    public ConsulServiceResolver(final FirstClusterStrategy strategy)
    {
        _strategy = strategy;
    }

    /**
     * @param environment the settings that name the Consul agent
     */
    public void setEnvironment(final Environment environment)
    {
        _environment = environment;
    }

    /**
     * @param serviceName the service's name in Consul
     * @return an instance's URI, or null when there is none or the agent can't be reached
     */
    public URI resolveService(final String serviceName)
    {
        return resolveServiceWithTags(serviceName, Collections.<String>emptyList(), false).getURI();
    }

    /**
     * @param serviceName the service's name in Consul
     * @param tags the tags asked for
     * @param requireTags true: only instances with all the tags count; false: instances with any of
     *        them are preferred, others taken when none has one
     * @return the chosen instance's URI and tags; a null URI when there is none or the agent can't
     *         be reached
     */
    public URITags resolveServiceWithTags(final String serviceName, final List<String> tags, final boolean requireTags)
    {
        final List<JsonNode> all = new ArrayList<>();
        final List<JsonNode> preferred = new ArrayList<>();
        try
        {
            final JsonNode instances = client().request("GET", "catalog/service/" + serviceName, null);
            for (final JsonNode instance : null == instances ? Collections.<JsonNode>emptyList() : instances)
            {
                final List<String> instanceTags = tags(instance);
                if (!requireTags || instanceTags.containsAll(tags))
                {
                    all.add(instance);
                }
                if (!Collections.disjoint(instanceTags, tags))
                {
                    preferred.add(instance);
                }
            }
        }
        catch (final IOException e)
        {
            return new URITags(null, Collections.<String>emptyList());
        }
        final JsonNode chosen = _strategy.choose(requireTags || preferred.isEmpty() ? all : preferred);
        if (null == chosen)
        {
            return new URITags(null, Collections.<String>emptyList());
        }
        final List<String> chosenTags = tags(chosen);
        String host = chosen.path("ServiceAddress").asText("");
        if (host.isEmpty())
        {
            host = chosen.path("Address").asText("");
        }
        final int port = chosen.path("ServicePort").asInt(0);
        try
        {
            final URI uri = new URI(chosenTags.contains("https") ? "https" : "http", null, host, 0 < port ? port : -1,
                null, null, null);
            return new URITags(uri, chosenTags);
        }
        catch (final URISyntaxException e)
        {
            return new URITags(null, Collections.<String>emptyList());
        }
    }

    private static List<String> tags(final JsonNode instance)
    {
        final List<String> tags = new ArrayList<>();
        for (final JsonNode tag : instance.path("ServiceTags"))
        {
            tags.add(tag.asText());
        }
        return tags;
    }

    private ConsulClient client()
    {
        if (null != _environment && null != _environment.getProperty("spring.cloud.consul.host"))
        {
            return new ConsulClient(_environment.getProperty("spring.cloud.consul.scheme", "http"),
                _environment.getProperty("spring.cloud.consul.host"),
                _environment.getProperty("spring.cloud.consul.port", Integer.class, 8500));
        }
        final ConsulConfig config = new ConsulConfig();
        return new ConsulClient(config.getScheme(), config.getHost(), config.getPort());
    }
}
