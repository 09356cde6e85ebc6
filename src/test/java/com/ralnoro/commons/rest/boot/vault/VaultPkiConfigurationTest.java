/*
 * Checks that the embedded Tomcat serves an HTTPS certificate issued by the VaultServer's PKI,
 * which the application finds through the ConsulAgent where the VaultServer is registered. Each
 * test gets a fresh ConsulAgent, VaultServer and temporary folder. It boots the application
 * through start, fetches the certificate that /greeting serves, and checks issuance, the copy
 * cached in Vault, the Consul lock, reuse, reissue with listeners, and refused startups.
 * startVault needs _agent and _trustStore set first, and it resets the JVM-wide default HTTPS
 * trust, which every served call relies on.
 */
package com.ralnoro.commons.rest.boot.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.commons.consul.ConsulClient;
import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.consul.lock.SelfRenewingLock;
import com.ralnoro.commons.rest.boot.Consul;
import com.ralnoro.commons.rest.boot.Stores;
import com.ralnoro.commons.rest.boot.TestApplication;
import com.ralnoro.commons.rest.boot.initialization.SasVaultApplicationContextInitializer;
import com.ralnoro.commons.stubs.ConsulAgent;
import com.ralnoro.commons.stubs.VaultServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.support.CertificateBundle;

/**
 * The embedded Tomcat's certificate from the Vault stand-in's PKI, found through the
 * Consul stand-in.
 */
public class VaultPkiConfigurationTest
{
    /**
     * Computed once, when the class loads; it appears in the cache path, in the lock key and in
     * the expected subject CN. A lookup failure becomes an IllegalStateException, so class
     * initialization fails and no test runs.
     */
    private static final String HOST = hostName();

    /**
     * The "app" segment matches spring.application.name=app in start. The first test expects this
     * entry's "certificate" field to hold the Base64 of the served certificate's DER encoding.
     */
    private static final String CACHE = "secret/app/CachedCertificateBundle/" + HOST;

    /**
     * A new root for each test, passed as SASCONFIG and holding the stores that Stores.create
     * writes.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private ConsulAgent _agent;

    private VaultServer _vault;

    /**
     * Reloaded every time startVault runs, so the default trust reflects this file's content right
     * after each VaultServer is built.
     */
    private File _trustStore;

    private static String hostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (final Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ConsulAgent is built with 0, and its actual port is always read back through getPort.
     */
    @Before
    public void startConsulAndVault() throws Exception
    {
        _agent = new ConsulAgent(0);
        _trustStore = new File(Stores.create(_folder.getRoot(), false, false), "cacerts/trustedcerts.jks");
        // A lifetime of one hour keeps certificates valid through most tests; the reissue test
        // restarts the VaultServer with 6 seconds.
        startVault(3600);
    }

    @After
    public void stop()
    {
        // Tests that restart Vault replace _vault, so only the latest VaultServer is stopped here.
        _vault.stop();
        _agent.stop();
    }

    private void startVault(final long lifetimeSeconds) throws Exception
    {
        _vault = new VaultServer(0, "token", lifetimeSeconds, _trustStore);
        // The https tag makes ConsulServiceResolver build an https URI for this instance.
        Consul.register(_agent, "vault", _vault.getPort(), "https");
        // The default socket factory is JVM-wide, so the handshake in served must also chain to
        // this store: the served certificate is trusted only if it comes from the VaultServer's
        // CA.
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(Stores.load(_trustStore));
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /**
     * Every boot in one JVM needs this static state reset, else a later context inherits the
     * earlier one's initializer flag and store handler.
     */
    private ConfigurableApplicationContext start(final String... properties)
    {
        ReflectionTestUtils.setField(SasVaultApplicationContextInitializer.class, "hasInitialized", false);
        // Spring Boot registers each application's SslStoreProvider JVM-wide, as the handler of
        // springbootssl: URLs, which java.net.URL keeps: the first one would serve every later start.
        ((List<?>) ReflectionTestUtils.getField(TomcatURLStreamHandlerFactory.getInstance(), "userFactories")).clear();
        ((Map<?, ?>) ReflectionTestUtils.getField(URL.class, "handlers")).remove("springbootssl");
        // The caller's properties come first in the array, followed by the Consul settings and the
        // fixed ones. ConsulAutoConfiguration turns CONSUL_HTTP_ADDR into the ConsulConfig bean.
        return TestApplication.start(ArrayUtils.addAll(properties, ArrayUtils.addAll(Consul.settings(_agent),
            "CONSUL_HTTP_ADDR=127.0.0.1:" + _agent.getPort(), "SASCONFIG=" + _folder.getRoot(),
            "spring.application.name=app", "sas.security.network.web.enabled=true", "spring.cloud.vault.enabled=true",
            "sas.vault.pki.enabled=true", "spring.cloud.vault.token=token", "sas.vault.pki.retry-count=0")));
    }

    private static X509Certificate served(final ConfigurableApplicationContext context) throws Exception
    {
        final String port = context.getEnvironment().getProperty("local.server.port");
        // Port 0 style boots publish their real port as local.server.port.
        final HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/greeting")
            .openConnection();
        // Without keep-alive, every call makes its own handshake, so it shows the certificate
        // served now and not the one a pooled connection saw.
        connection.setRequestProperty("Connection", "close");
        assertEquals(200, connection.getResponseCode());
        // The first entry of the chain is the server's own certificate.
        return (X509Certificate) connection.getServerCertificates()[0];
    }

    private Lock otherLock()
    {
        // Uses the same key as the application's lock, certlock/HOST/app, under a session named
        // "other", so holding it blocks the application's issuing.
        return new SelfRenewingLock(new ConsulConfig("127.0.0.1:" + _agent.getPort()), "other",
            "certlock/" + HOST + "/app");
    }

    private X509Certificate servedByNewStart(final String... properties) throws Exception
    {
        // The context closes on return, so every call is a full boot and shutdown.
        try (ConfigurableApplicationContext context = start(properties))
        {
            return served(context);
        }
    }

    @Test
    public void servesCertificateIssuedUnderLockAndCached() throws Exception
    {
        try (ConfigurableApplicationContext context = start())
        {
            final X509Certificate certificate = served(context);
            assertTrue(certificate.getIssuerX500Principal().getName().startsWith("CN=Vault stand-in CA"));
            assertEquals("CN=" + HOST, certificate.getSubjectX500Principal().getName());
            assertTrue(certificate.getSubjectAlternativeNames().toString().contains("127.0.0.1"));

            final Map<String, Object> cached = context.getBean(VaultOperations.class).read(CACHE).getData();
            assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()), cached.get("certificate"));

            // request returns null on a 404, so a null here means the key was never written; a KV
            // read answers with an array, hence get(0).
            final JsonNode lock = new ConsulClient("http", "127.0.0.1", _agent.getPort())
                .request("GET", "kv/certlock/" + HOST + "/app", null);
            assertTrue("lock taken", null != lock);
            // A null Session on the key means the application released it after issuing.
            assertTrue("lock released", lock.get(0).get("Session").isNull());
        }
    }

    @Test
    public void reusesValidCachedCertificateFromTheServedCa() throws Exception
    {
        final X509Certificate first = servedByNewStart();
        // Equal serials and a single issue mean the second boot reused the cached certificate.
        assertEquals(first.getSerialNumber(), servedByNewStart().getSerialNumber());
        assertEquals(1, _vault.getIssuedCount());

        final X509Certificate second = servedByNewStart("sas.vault.pki.reuse-valid-certificate=false");
        assertNotEquals(first.getSerialNumber(), second.getSerialNumber());

        _vault.stop();
        startVault(3600);
        // The new VaultServer's CA differs from the one the cached certificate was issued under,
        // so a fresh certificate is expected.
        assertNotEquals("cached under another CA", second.getSerialNumber(), servedByNewStart().getSerialNumber());
    }

    @Test
    public void issuesNewCertificateWhenTheServedCaCannotBeRead() throws Exception
    {
        // An array so that the handler lambda sees each status the loop sets.
        final int[] status = new int[1];
        final HttpServer ca = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ca.createContext("/", exchange -> {
            // A length of -1 sends no body, so 204 and 404 both come back empty.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        ca.start();
        try (ConfigurableApplicationContext context = start())
        {
            final CertificateUtil util = context.getBean(CertificateUtil.class);
            final VaultEndpoint endpoint = VaultEndpoint.create("127.0.0.1", ca.getAddress().getPort());
            endpoint.setScheme("http");
            util.setVaultEndpoint(endpoint);
            // No content, or an error: the cached certificate's CA can't be checked.
            for (final int answer : new int[] { 204, 404 })
            {
                status[0] = answer;
                final int issued = _vault.getIssuedCount();
                util.getCertificateBundle(HOST);
                // Each answer must cause exactly one new issue at _vault.
                assertEquals("CA answered " + answer, issued + 1, _vault.getIssuedCount());
            }
        }
        finally
        {
            ca.stop(0);
        }
    }

    @Test
    public void reissuesWhileRunningAndTellsListeners() throws Exception
    {
        _vault.stop();
        startVault(6);
        // With a lease of seconds, whole-second times can show the cached certificate as still valid.
        try (ConfigurableApplicationContext context = start("sas.vault.pki.cert-reissue-ratio=0.5",
            "sas.vault.pki.reuse-valid-certificate=false", "sas.vault.pki.startup-lock-timeout=500"))
        {
            final X509Certificate first = served(context);
            final BlockingQueue<CertificateBundle> issued = new ArrayBlockingQueue<>(10);
            // Registered after the first fetch, so the queue holds only later reissues; it holds
            // 10, and add throws once it is full.
            context.getBean(CertificateUtil.class).addCertificateListener(issued::add);
            final CertificateBundle bundle = issued.poll(20, TimeUnit.SECONDS);
            assertTrue("listener told", null != bundle);
            final X509Certificate second = served(context);
            assertNotEquals(first.getSerialNumber(), second.getSerialNumber());
            // The bundle handed to listeners is the certificate Tomcat now serves.
            assertEquals(bundle.getX509Certificate(), second);

            // A reissue that fails, the lock being held elsewhere, is followed by another.
            final Lock lock = otherLock();
            assertTrue(lock.tryLock(5, TimeUnit.SECONDS));
            try
            {
                // An empty poll means no reissue succeeded while the other session held the key.
                assertNull(issued.poll(4, TimeUnit.SECONDS));
            }
            finally
            {
                lock.unlock();
            }
            // After unlocking, a further reissue must arrive within 20 seconds.
            assertTrue("reissued after a failed reissue", null != issued.poll(20, TimeUnit.SECONDS));
        }
    }

    private void assertRefused(final String message, final String... properties)
    {
        try
        {
            start(properties).close();
            // fail throws an AssertionError, which is no RuntimeException, so it escapes the catch
            // and fails the test.
            fail("started with " + String.join(" ", properties));
        }
        catch (final RuntimeException e)
        {
            // The whole stack trace is searched, so the message may sit in any cause.
            assertTrue(ExceptionUtils.getStackTrace(e), ExceptionUtils.getStackTrace(e).contains(message));
        }
    }

    @Test
    public void refusesToStartOnInvalidSettingsHeldLockOrMissingTrustStore() throws Exception
    {
        // Each of these three startups must fail: a ratio above the 0.95 limit, a trust store file
        // that does not exist, and a startup lock timeout of 500 ms while otherLock holds the key.
        assertRefused("must be less than or equal to 0.95", "sas.vault.pki.cert-reissue-ratio=0.99");
        assertRefused("does not exist", "javax.net.ssl.trustStore=" + new File(_folder.getRoot(), "none.jks"));

        final Lock lock = otherLock();
        assertTrue(lock.tryLock(5, TimeUnit.SECONDS));
        try
        {
            assertRefused("was not acquired within 500", "sas.vault.pki.startup-lock-timeout=500");
        }
        finally
        {
            lock.unlock();
        }
    }
}
