/*
 * Resolves the Vault service through the Consul service resolver while the Spring context is being
 * initialized, and publishes its host, port and scheme as a property source placed first in the
 * environment. initialize runs only when the initializer flag (default true) and Vault itself
 * (default false) are both enabled. The resolved URI must have a port, host and scheme, or nothing
 * is published. A static flag, set only after publishing, makes later calls return at once, while
 * a failed resolution leaves it unset so a later call retries.
 */
package com.ralnoro.commons.rest.boot.initialization;

import com.ralnoro.commons.consul.service.ConsulServiceResolver;
import com.ralnoro.commons.consul.service.URITags;
import com.ralnoro.commons.context.service.FirstClusterStrategy;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.boot.support.LogMessages;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * This bootstrap task resolves the HashiCorp Vault service to be used by a SAS microservice.
 * The service is resolved using the SAS ConsulServiceResolver class.
 *
 */
public class SasVaultApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SasVaultApplicationContextInitializer.class);

    /**
     * Controls whether or not the vault initializer is enabled.
     */
    public static final String SAS_VAULT_INITIALIZER_ENABLED = "sas.vault.initializer.enabled";

    /**
     * Controls whether or not Vault is enabled.
     */
    public static final String SPRING_CLOUD_VAULT_ENABLED = "spring.cloud.vault.enabled";

    /**
     * Keys written into the published property source; the port is stored as an int, the host and
     * scheme as strings.
     */
    public static final String SPRING_CLOUD_VAULT_HOST = "spring.cloud.vault.host";

    public static final String SPRING_CLOUD_VAULT_PORT = "spring.cloud.vault.port";

    public static final String SPRING_CLOUD_VAULT_SCHEME = "spring.cloud.vault.scheme";

    /**
     * The name of this property source.
     */
    public static final String PROPERTY_SOURCE_NAME = "SAS Vault Properties";

    /**
     * Static, so it is shared by every instance in the class loader, not held per context.
     */
    private static boolean hasInitialized = false;

    /**
     * Service name looked up in Consul and used in the log messages.
     */
    private final String _vaultServiceName = "vault";

    /**
     * Default resolver; tests or callers can swap it through setConsulServiceResolver before
     * initialize runs.
     */
    private ConsulServiceResolver _consulServiceResolver = new ConsulServiceResolver(new FirstClusterStrategy());

    /**
     * Runs just before the lowest precedence.
     *
     * @see org.springframework.core.Ordered#getOrder()
     */
    @Override
    public int getOrder()
    {
        // LOWEST_PRECEDENCE is Integer.MAX_VALUE, so this returns MAX_VALUE - 1 and sorts just
        // ahead of initializers at the lowest precedence.
        return Ordered.LOWEST_PRECEDENCE - 1;
    }

    /**
     * Resolve vault via the Consul agent and set the scheme, host, and
     * port properties.
     *
     * @param applicationContext
     *            The spring application context
     */
    @Override
    public void initialize(final ConfigurableApplicationContext applicationContext)
    {
        if (hasInitialized)
        {
            return;
        }

        ConfigurableEnvironment environment = applicationContext.getEnvironment();

        String propertyName = SAS_VAULT_INITIALIZER_ENABLED;
        // A missing property counts as enabled.
        boolean initializerEnabled = environment.getProperty(propertyName, Boolean.class, Boolean.TRUE);

        if (!initializerEnabled)
        {
            LOGGER.debug("Vault application context initialization skipped since '{}' is disabled.", propertyName);
            return;
        }

        propertyName = SPRING_CLOUD_VAULT_ENABLED;
        // A missing property counts as disabled, so Vault must be turned on explicitly.
        boolean vaultEnabled = environment.getProperty(propertyName, Boolean.class, Boolean.FALSE);

        if (!vaultEnabled)
        {
            LOGGER.debug("Vault application context initialization skipped since '{}' is disabled.", propertyName);
            return;
        }

        LOGGER.debug("Vault application context initialization.");
        // The resolver reads its settings from the environment, so it must be set before
        // resolving.
        _consulServiceResolver.setEnvironment(environment);

        List<String> tags = Collections.emptyList();
        URITags uriTags = _consulServiceResolver.resolveServiceWithTags(_vaultServiceName, tags, false);

        // With no URI, nothing is published and the flag stays false.
        URI uri = uriTags.getURI();
        if (null != uri)
        {
            // trimToNull turns a blank host or scheme into null, so the checks below treat it as
            // missing.
            String host = StringUtils.trimToNull(uri.getHost());
            int port = uri.getPort();
            String scheme = StringUtils.trimToNull(uri.getScheme());

            if (-1 == port)
            {
                LOGGER.debug("Discarding {0} URI since port is not specified.", _vaultServiceName);
            }
            else if (null == host)
            {
                LOGGER.debug("Discarding {0} URI since host is not specified.", _vaultServiceName);
            }
            else if (null == scheme)
            {
                LOGGER.debug("Discarding {0} URI since scheme is not specified.", _vaultServiceName);
            }
            else
            {
                Map<String, Object> propertyMap = new HashMap<String, Object>(3);

                propertyMap.put(SPRING_CLOUD_VAULT_HOST, host);
                propertyMap.put(SPRING_CLOUD_VAULT_PORT, port);
                propertyMap.put(SPRING_CLOUD_VAULT_SCHEME, scheme);

                MapPropertySource sasPropertySource = new MapPropertySource(PROPERTY_SOURCE_NAME, propertyMap);

                // Drops any earlier source of the same name so only one copy is present; addFirst
                // then gives it priority over every other source.
                environment.getPropertySources().remove(PROPERTY_SOURCE_NAME);
                environment.getPropertySources().addFirst(sasPropertySource);

                LOGGER.info(LogMessages.VAULT_PROPERTY_SOURCE, PROPERTY_SOURCE_NAME, _vaultServiceName, scheme, host, port);

                // Set only on this branch, so a discarded or missing URI lets the next call try
                // again.
                hasInitialized = true;
            }
        }
    }

    /**
     * @param consulServiceResolver
     *            The injected consul service resolver
     */
    void setConsulServiceResolver(ConsulServiceResolver consulServiceResolver)
    {
        // Package-private so a resolver can be substituted; it must be set before initialize to
        // take effect.
        _consulServiceResolver = consulServiceResolver;
    }
}
