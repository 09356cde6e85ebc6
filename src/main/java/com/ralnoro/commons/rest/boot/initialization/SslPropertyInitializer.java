package com.ralnoro.commons.rest.boot.initialization;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * This initializer detects whether SSL certificates should be used and sets
 * the related server, Consul and Vault properties.
 */
public class SslPropertyInitializer
    implements ApplicationContextInitializer<ConfigurableApplicationContext>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SslPropertyInitializer.class);

    /**
     * Adds the "SAS SSL Properties" property source to the environment.
     *
     * @see org.springframework.context.ApplicationContextInitializer#initialize(org.springframework.context.ConfigurableApplicationContext)
     */
    @Override
    public void initialize(final ConfigurableApplicationContext applicationContext)
    {
        // Values collect in this map, which is added once at the end as the highest-precedence
        // source. The Consul settings instead go straight into JVM-wide system properties.
        final ConfigurableEnvironment env = applicationContext.getEnvironment();
        final Map<String, Object> properties = new HashMap<String, Object>();

        // Locate the keystore and truststore of the security certificate framework.
        String sasConfigPath = env.getProperty("SASCONFIG", "/opt/sas/viya/config");
        // With the default SASCONFIG and '/' as separator, the stores are
        // /opt/sas/viya/config/etc/SASSecurityCertificateFramework/private/sas.jks and
        // .../cacerts/trustedcerts.jks.
        String secCertFrameworkPath = sasConfigPath +
            File.separatorChar + "etc" + File.separatorChar + "SASSecurityCertificateFramework";

        String keyStoreFile = secCertFrameworkPath + File.separatorChar +
            "private" +  File.separatorChar + "sas.jks";

        String trustStoreFile = secCertFrameworkPath + File.separatorChar +
            "cacerts" +  File.separatorChar + "trustedcerts.jks";

        // Existence is checked once. All later steps use these flags, and a store whose file is
        // absent gets none of its properties.
        boolean keyStoreFileExists = new File(keyStoreFile).exists();
        boolean trustStoreFileExists = new File(trustStoreFile).exists();

        // Only "true" in any case enables this. A missing or other value counts as false.
        Boolean sasSecurityNetworkWebEnabled = Boolean.valueOf(env.getProperty("sas.security.network.web.enabled", Boolean.FALSE.toString()));

        LOGGER.debug("sas.security.network.web.enabled={}", sasSecurityNetworkWebEnabled);

        // Without a trust store file, SSL stays off.
        Boolean sslEnabled = sasSecurityNetworkWebEnabled && trustStoreFileExists;

        // Now always set the server.ssl.enabled
        properties.put("server.ssl.enabled", sslEnabled.toString());

        // notScheme is the opposite scheme. It is removed from the tags so they do not carry both.
        String scheme = sslEnabled ? "https" : "http";
        String notScheme = sslEnabled ? "http" : "https";

        LOGGER.debug("Scheme is {}", scheme);
        // Now always set Consul Scheme to the new scheme.
        properties.put("spring.cloud.consul.discovery.scheme", scheme);

        // But also remove old scheme first
        List<String> tags = env.getProperty("spring.cloud.consul.discovery.tags", List.class, new ArrayList<String>());
        // remove drops only the first occurrence of the opposite scheme.
        tags.remove(notScheme);

        // The tags property is always overridden, so a removed opposite scheme stays removed.
        if (!tags.contains(scheme))
        {
            tags.add(scheme);
        }
        properties.put("spring.cloud.consul.discovery.tags", tags);

        // Copy the Consul connection settings into system properties.
        ConsulConfig consulConfig = new ConsulConfig();
        String consulScheme = consulConfig.getScheme();
        String consulHttpAddr = consulConfig.getConsulHttpAddr();

        // Copied only when ConsulConfig reports an HTTP address. Scheme and host are skipped when
        // null, and the port is always set.
        if (null != consulHttpAddr)
        {
            if (null != consulScheme)
            {
                System.setProperty("spring.cloud.consul.scheme", consulScheme);
            }
            String consulHost = consulConfig.getHost();
            if (null != consulHost)
            {
                System.setProperty("spring.cloud.consul.host", consulHost);
            }
            System.setProperty("spring.cloud.consul.port", Integer.toString(consulConfig.getPort()));
        }

        String propertyServerSslKeyStore = "server.ssl.key-store";
        String propertyServerSslKeyStoreType = "server.ssl.key-store-type";
        String propertyServerSslKeyStorePassword = "server.ssl.key-store-password";
        String propertyJavaxNetSslKeyStore = "javax.net.ssl.keyStore";
        String propertyJavaxNetSslKeyStorePassword = "javax.net.ssl.keyStorePassword";
        String propertyJavaxNetSslTrustStore = "javax.net.ssl.trustStore";
        String propertyJavaxNetSslTrustStorePassword = "javax.net.ssl.trustStorePassword";

        String keyStoreFileURL = null;

        if (keyStoreFileExists)
        {
            if (keyStoreFile.startsWith("file:"))
            {
                // Already a file URL.
                keyStoreFileURL = keyStoreFile;
            }
            else
            {
                // Still need the right slashes for windows after 'file://'
                keyStoreFileURL = "file:///" + keyStoreFile;
            }
        }

        // One key store password feeds the javax.net, server and Vault key store settings.
        String keyStorePassword = env.getProperty(propertyJavaxNetSslKeyStorePassword, "changeit"); // But don't overwrite.

        if (null != keyStoreFileURL)
        {
            // javax.net.ssl.* gets the plain path, while the server and Vault settings get the
            // file: URL.
            setPropertyIfUndefined(env, properties, propertyJavaxNetSslKeyStore, keyStoreFile);
            setPropertyIfUndefined(env, properties, propertyJavaxNetSslKeyStorePassword, keyStorePassword);

            // Key store of the embedded server, only when none is configured.
            if (env.getProperty(propertyServerSslKeyStore) == null)
            {
                // Put directly because the enclosing check already found it undefined. Password
                // and type follow only with it, so a configured key store keeps its own password
                // and type.
                properties.put(propertyServerSslKeyStore, keyStoreFileURL);
                setPropertyIfUndefined(env, properties, propertyServerSslKeyStorePassword, keyStorePassword);
                setPropertyIfUndefined(env, properties, propertyServerSslKeyStoreType, "jks");
            }
        }

        String trustStoreFileURL = null;

        // Read whether or not the trust store exists, but used only when it does.
        String trustStorePassword = env.getProperty(propertyJavaxNetSslTrustStorePassword, "changeit"); // But don't overwrite.

        if (trustStoreFileExists)
        {
            String propertyServerSslTrustStore = "server.ssl.trust-store";
            String propertyServerSslTrustStorePassword = "server.ssl.trust-store-password";

            if (trustStoreFile.startsWith("file:"))
            {
                // Already a file URL.
                trustStoreFileURL = trustStoreFile;
            }
            else
            {
                // Still need the right slashes for windows after 'file://'
                trustStoreFileURL = "file:///" + trustStoreFile;
            }

            // Same split as the key store: a plain path for javax.net.ssl and a file: URL for the
            // server settings.
            setPropertyIfUndefined(env, properties, propertyJavaxNetSslTrustStore, trustStoreFile);
            setPropertyIfUndefined(env, properties, propertyJavaxNetSslTrustStorePassword, trustStorePassword);

            setPropertyIfUndefined(env, properties, propertyServerSslTrustStore, trustStoreFileURL);
            setPropertyIfUndefined(env, properties, propertyServerSslTrustStorePassword, trustStorePassword);
        }

        // Log the configured cipher suites.
        if (LOGGER.isDebugEnabled())
        {
            // Logging only. Each comma-separated entry goes on its own line, and an empty property
            // logs one blank line.
            String propertyHttpsCiphersuites = "https.ciphersuites";
            String ciphersuites = env.getProperty(propertyHttpsCiphersuites, "");
            LOGGER.debug("{}{}", propertyHttpsCiphersuites,
                System.lineSeparator() + Arrays.stream(ciphersuites.split(",")).collect(Collectors.joining(System.lineSeparator())));

            String propertyServerSslCiphers = "server.ssl.ciphers";
            String ciphers = env.getProperty(propertyServerSslCiphers, "");
            LOGGER.debug("{}{}", propertyServerSslCiphers,
                System.lineSeparator() + Arrays.stream(ciphers.split(",")).collect(Collectors.joining(System.lineSeparator())));
        }

        if (sslEnabled)
        {
            // Vault store settings are added only when SSL is on and spring.cloud.vault.enabled is
            // "true".
            Boolean vaultEnabled = Boolean.valueOf(env.getProperty("spring.cloud.vault.enabled", Boolean.FALSE.toString()));

            // Default the SSL protocol when none is configured.
            String propertyServerSslProtocol = "server.ssl.protocol";
            String serverSslProtocol = env.getProperty(propertyServerSslProtocol);
            // TLSv1.2 is put only when no protocol is set. The logged value is the effective one
            // either way.
            if (null == serverSslProtocol)
            {
                serverSslProtocol = "TLSv1.2";
                properties.put(propertyServerSslProtocol, serverSslProtocol);
            }
            LOGGER.debug("{} : {}", propertyServerSslProtocol, serverSslProtocol);

            // Point Vault's SSL settings at the same stores.
            if (vaultEnabled)
            {
                // keyStoreFileURL and trustStoreFileURL are non-null exactly when their store
                // files exist.
                if (null != keyStoreFileURL)
                {
                    String propertyVaultSslKeyStore = "spring.cloud.vault.ssl.key-store";
                    String propertyVaultSslKeyStorePassword = "spring.cloud.vault.ssl.key-store-password";

                    setPropertyIfUndefined(env, properties, propertyVaultSslKeyStore, keyStoreFileURL);
                    setPropertyIfUndefined(env, properties, propertyVaultSslKeyStorePassword, keyStorePassword);
                }

                if (null != trustStoreFileURL)
                {
                    String propertyVaultSslTrustStore = "spring.cloud.vault.ssl.trust-store";
                    String propertyVaultSslTrustStorePassword = "spring.cloud.vault.ssl.trust-store-password";

                    setPropertyIfUndefined(env, properties, propertyVaultSslTrustStore, trustStoreFileURL);
                    setPropertyIfUndefined(env, properties, propertyVaultSslTrustStorePassword, trustStorePassword);
                }
            }
        }

        // As the first source, this map overrides every other one. server.ssl.enabled and the
        // discovery scheme are always overridden, while the other keys were added only where
        // undefined.
        MapPropertySource schemePropertySource = new MapPropertySource("SAS SSL Properties", properties);
        env.getPropertySources().addFirst(schemePropertySource);
    }

    /**
     * Only set the property if it has not been set previously. Do this to give
     * the MicroService author or operator a way to change the setting with
     * a -Dsystem.property=value for example.
     *
     * @param env
     * @param properties
     * @param propertyName
     * @param propertyValue
     */
    private static void setPropertyIfUndefined(
        final ConfigurableEnvironment env,
        final Map<String, Object> properties,
        final String propertyName,
        final String propertyValue)
    {
        // Checks the environment only. Keys already put into the map in this call are not seen.
        if (null == env.getProperty(propertyName))
        {
            properties.put(propertyName, propertyValue);
        }
    }
}
