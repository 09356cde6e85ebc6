package com.ralnoro.commons.rest.boot.initialization;

import static org.junit.Assert.assertEquals;

import com.ralnoro.commons.rest.boot.TestApplication;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The SslPropertyInitializer's Consul settings. Runs in a surefire execution of its own that sets
 * CONSUL_HTTP_ADDR to https://127.0.0.1:8501, since the initializer sets JVM-wide system
 * properties from it.
 */
public class SslPropertyInitializerConsulAddressTest
{
    @Test
    public void consulSystemPropertiesFollowConsulHttpAddr()
    {
        try (ConfigurableApplicationContext context = TestApplication.start())
        {
            assertEquals("https", System.getProperty("spring.cloud.consul.scheme"));
            assertEquals("127.0.0.1", System.getProperty("spring.cloud.consul.host"));
            assertEquals("8501", System.getProperty("spring.cloud.consul.port"));
        }
    }
}
