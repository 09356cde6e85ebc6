/*
 * Checks that the initializer replaces the Vault scheme, host and port with those of a "vault"
 * service registered in Consul. It also checks that the given address is left alone when there is
 * no such service, when the service has no port, or when either the initializer or Vault is
 * switched off. Each test gets a new Consul agent and starts non-web contexts, comparing the three
 * properties joined into one string.
 */
package com.ralnoro.commons.rest.boot.initialization;

import static org.junit.Assert.assertEquals;

import com.ralnoro.commons.rest.boot.Consul;
import com.ralnoro.commons.rest.boot.TestApplication;
import com.ralnoro.commons.stubs.ConsulAgent;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Vault found through Consul.
 */
public class SasVaultApplicationContextInitializerTest
{
    private ConsulAgent _agent;

    @Before
    public void startConsul() throws Exception
    {
        // Clears the initializer's static hasInitialized flag, so each test's contexts start with
        // it unset.
        ReflectionTestUtils.setField(SasVaultApplicationContextInitializer.class, "hasInitialized", false);
        _agent = new ConsulAgent(0);
    }

    @After
    public void stopConsul()
    {
        _agent.stop();
    }

    private String[] start(final String... properties)
    {
        // The caller's properties come first, followed by the Consul location and the address
        // "http given 1" that the initializer may overwrite.
        try (ConfigurableApplicationContext context = TestApplication.start(ArrayUtils.addAll(properties,
            ArrayUtils.addAll(Consul.settings(_agent), "spring.main.web-environment=false",
                "spring.cloud.vault.host=given", "spring.cloud.vault.port=1", "spring.cloud.vault.scheme=http"))))
        {
            final Environment env = context.getEnvironment();
            return new String[] { env.getProperty("spring.cloud.vault.scheme"),
                env.getProperty("spring.cloud.vault.host"), env.getProperty("spring.cloud.vault.port") };
        }
    }

    @Test
    public void vaultAddressComesFromConsul() throws Exception
    {
        Consul.register(_agent, "vault", 8200, "https");
        assertEquals("https 127.0.0.1 8200", String.join(" ", start("spring.cloud.vault.enabled=true")));
    }

    @Test
    public void environmentStaysWhenVaultIsNotFoundOrNotWanted() throws Exception
    {
        final String given = "http given 1";
        assertEquals("no service", given, String.join(" ", start("spring.cloud.vault.enabled=true")));
        Consul.register(_agent, "vault", 0, "https");
        assertEquals("no port", given, String.join(" ", start("spring.cloud.vault.enabled=true")));
        // Removes the portless registration before the service is added again with port 8200.
        Consul.deregister(_agent, "vault");
        Consul.register(_agent, "vault", 8200, "https");
        assertEquals("initializer off", given, String.join(" ", start("spring.cloud.vault.enabled=true",
            "sas.vault.initializer.enabled=false")));
        assertEquals("vault off", given, String.join(" ", start()));
    }
}
