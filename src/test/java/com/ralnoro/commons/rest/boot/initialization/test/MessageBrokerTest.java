/*
 * Runs the MessageBroker check with an empty parameter map, so everything it reads comes from the
 * environment. Credentials come from rabbitmq.username and rabbitmq.password, and the broker comes
 * from sas.url.rabbitmq or from a rabbitmq service in Consul. Setting either event switch to false
 * makes the check pass outright. A missing or empty credential, or no broker at all, makes it
 * fail.
 */
package com.ralnoro.commons.rest.boot.initialization.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.commons.rest.boot.Consul;
import com.ralnoro.commons.rest.boot.TestApplication;
import com.ralnoro.commons.stubs.ConsulAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * The message broker settings check.
 */
public class MessageBrokerTest
{
    private ConsulAgent _agent;

    @Before
    public void startConsul() throws Exception
    {
        _agent = new ConsulAgent(0);
    }

    @After
    public void stopConsul()
    {
        _agent.stop();
    }

    private boolean check(final String... properties)
    {
        final Map<String, Object> map = new HashMap<>();
        // The Consul location is always appended, so every check can query the agent.
        for (final String property : ArrayUtils.addAll(properties, Consul.settings(_agent)))
        {
            // Splits at the first '=', so a value may itself hold '=' and "key=" gives an empty
            // value.
            map.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        final StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", map));
        return new MessageBroker(environment, Collections.<String, String>emptyMap()).test();
    }

    @Test
    public void passesWithCredentialsAndRegisteredBroker() throws Exception
    {
        Consul.register(_agent, "rabbitmq", 5672);
        try (ConfigurableApplicationContext context = TestApplication.start(ArrayUtils.addAll(Consul.settings(_agent),
            "spring.main.web-environment=false", "rabbitmq.username=guest", "rabbitmq.password=guest")))
        {
            assertTrue(new MessageBroker(context.getEnvironment(), Collections.<String, String>emptyMap()).test());
        }
    }

    @Test
    public void passesWhenEventsAreOff()
    {
        assertTrue(check("sas.event.enabled=false"));
        assertTrue(check("event.enabled=false"));
    }

    @Test
    public void failsWithoutCredentials()
    {
        // An empty username fails even with a password and a broker URL present.
        assertFalse(check("rabbitmq.username=", "rabbitmq.password=guest", "sas.url.rabbitmq=amqp://x"));
        assertFalse(check("rabbitmq.username=guest", "sas.url.rabbitmq=amqp://x"));
    }

    @Test
    public void brokerUrlPassesWithoutConsulAndMissingServiceFails()
    {
        // A broker URL is enough even with nothing registered in Consul, and without one the
        // missing service fails the check.
        assertTrue(check("rabbitmq.username=guest", "rabbitmq.password=guest", "sas.url.rabbitmq=amqp://x"));
        assertFalse(check("rabbitmq.username=guest", "rabbitmq.password=guest"));
    }
}
