/*
 * Starts the application on a temporary SASCONFIG folder filled by Stores, then checks the TLS,
 * Vault and Consul discovery settings taken from the framework's key and trust stores. With both
 * stores and web security enabled, the server serves HTTPS with the framework key. With only the
 * key store, or without web security, it stays on plain HTTP, and the discovery scheme and tags
 * say http.
 */
package com.ralnoro.commons.rest.boot.initialization;

import static org.junit.Assert.assertEquals;

import com.ralnoro.commons.rest.boot.Stores;
import com.ralnoro.commons.rest.boot.TestApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * TLS and Consul settings from the certificate framework's stores.
 */
public class SslPropertyInitializerTest
{
    /**
     * Gives each test a new folder that is deleted afterwards, so stores never carry over from one
     * test to the next.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private static HttpURLConnection get(final ConfigurableApplicationContext context, final String scheme)
        throws Exception
    {
        final String port = context.getEnvironment().getProperty("local.server.port");
        // local.server.port holds the random port that server.port=0 made the server pick.
        return (HttpURLConnection) new URL(scheme + "://localhost:" + port + "/greeting").openConnection();
    }

    @Test
    public void servesHttpsWithTheFrameworkKey() throws Exception
    {
        final File sasConfig = _folder.getRoot();
        final File framework = Stores.create(sasConfig, true, true);
        // The tags "a,http" and the Vault trust-store password "given" let the test see which
        // settings are rewritten and which are kept.
        try (ConfigurableApplicationContext context = TestApplication.start("SASCONFIG=" + sasConfig,
            "sas.security.network.web.enabled=true", "spring.cloud.vault.enabled=true",
            "spring.cloud.consul.discovery.tags=a,http", "spring.cloud.vault.ssl.trust-store-password=given"))
        {
            final Environment env = context.getEnvironment();
            final String trustStore = new File(framework, "cacerts/trustedcerts.jks").getPath();
            assertEquals("true", env.getProperty("server.ssl.enabled"));
            assertEquals("file:///" + new File(framework, "private/sas.jks"), env.getProperty("server.ssl.key-store"));
            assertEquals("jks", env.getProperty("server.ssl.key-store-type"));
            assertEquals(trustStore, env.getProperty("javax.net.ssl.trustStore"));
            assertEquals("changeit", env.getProperty("javax.net.ssl.keyStorePassword"));
            assertEquals("TLSv1.2", env.getProperty("server.ssl.protocol"));
            assertEquals("file:///" + trustStore, env.getProperty("spring.cloud.vault.ssl.trust-store"));
            // An explicit Vault trust-store password is kept rather than being replaced with
            // changeit.
            assertEquals("given", env.getProperty("spring.cloud.vault.ssl.trust-store-password"));
            assertEquals("https", env.getProperty("spring.cloud.consul.discovery.scheme"));
            // Only the http tag is rewritten to https, and "a" keeps its place.
            assertEquals("a,https", env.getProperty("spring.cloud.consul.discovery.tags"));

            // The client trusts only the framework's trust store, so the handshake succeeds only
            // if the server presents the certificate that store holds.
            final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(Stores.load(new File(trustStore)));
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            final HttpsURLConnection connection = (HttpsURLConnection) get(context, "https");
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            assertEquals(200, connection.getResponseCode());
            final KeyStore keyStore = Stores.load(new File(framework, "private/sas.jks"));
            // The first certificate of the served chain must be the "sas" entry of the framework's
            // key store.
            assertEquals(keyStore.getCertificate("sas"), connection.getServerCertificates()[0]);
        }
    }

    @Test
    public void servesPlainHttpWithoutTrustStoreOrWebSecurity() throws Exception
    {
        final File noTrust = _folder.newFolder();
        Stores.create(noTrust, true, false);
        final File both = _folder.newFolder();
        Stores.create(both, true, true);
        // The first case has web security on but no trust store, and the second has both stores
        // but web security unset.
        for (final String[] properties : new String[][] {
            { "SASCONFIG=" + noTrust, "sas.security.network.web.enabled=true" },
            { "SASCONFIG=" + both, "spring.cloud.consul.discovery.tags=https" } })
        {
            try (ConfigurableApplicationContext context = TestApplication.start(properties))
            {
                final Environment env = context.getEnvironment();
                assertEquals("false", env.getProperty("server.ssl.enabled"));
                assertEquals("http", env.getProperty("spring.cloud.consul.discovery.scheme"));
                // The tags end up as http in both cases: in the first none were given, and in the
                // second "https" was given.
                assertEquals("http", env.getProperty("spring.cloud.consul.discovery.tags"));
                assertEquals(200, get(context, "http").getResponseCode());
            }
        }
    }
}
