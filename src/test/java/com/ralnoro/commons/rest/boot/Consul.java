package com.ralnoro.commons.rest.boot;

import com.ralnoro.commons.consul.ConsulClient;
import com.ralnoro.commons.stubs.ConsulAgent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers services in the Consul agent stand-in that a test started, and names it in settings.
 */
public final class Consul
{
    private Consul()
    {
    }

    /**
     * @param agent the agent
     * @param name the service's name, also its id
     * @param port its port, or 0 for none
     * @param tags its tags
     */
    public static void register(final ConsulAgent agent, final String name, final int port, final String... tags)
        throws IOException
    {
        final Map<String, Object> service = new HashMap<>();
        service.put("Name", name);
        service.put("Address", "127.0.0.1");
        service.put("Port", port);
        service.put("Tags", Arrays.asList(tags));
        new ConsulClient("http", "127.0.0.1", agent.getPort()).request("PUT", "agent/service/register", service);
    }

    /**
     * @param agent the agent
     * @param name the id of the service to remove
     */
    public static void deregister(final ConsulAgent agent, final String name) throws IOException
    {
        new ConsulClient("http", "127.0.0.1", agent.getPort()).request("PUT", "agent/service/deregister/" + name, "");
    }

    /**
     * @param agent the agent
     * @return the settings that point the library at it
     */
    public static String[] settings(final ConsulAgent agent)
    {
        return new String[] { "spring.cloud.consul.host=127.0.0.1", "spring.cloud.consul.port=" + agent.getPort() };
    }
}
