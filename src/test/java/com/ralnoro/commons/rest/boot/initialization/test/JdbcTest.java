/*
 * Runs the Jdbc check against a Consul agent that has "postgres" registered at port 5432.
 * Parameters come either as literal values, in an environment that holds only the Consul location,
 * or as ${...} tokens resolved from a started context. The check must pass with good credentials,
 * and fail with a wrong password, printing JDBC_FAIL. It must also fail for an unregistered server
 * and pass without trying for a platform other than postgresql. A local socket shows whether an
 * ssl tag makes the driver ask for SSL first.
 */
package com.ralnoro.commons.rest.boot.initialization.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.commons.rest.boot.Consul;
import com.ralnoro.commons.rest.boot.TestApplication;
import com.ralnoro.commons.stubs.ConsulAgent;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * The JDBC connection check, against PostgreSQL on localhost:5432 with the role security,
 * password security, which .ci/run makes.
 */
public class JdbcTest
{
    /**
     * Captures standard output so a test can look for the JDBC_FAIL message.
     */
    @Rule
    public OutputCapture _output = new OutputCapture();

    private ConsulAgent _agent;

    @Before
    public void startConsul() throws Exception
    {
        _agent = new ConsulAgent(0);
        Consul.register(_agent, "postgres", 5432);
    }

    @After
    public void stopConsul()
    {
        _agent.stop();
    }

    private boolean check(final String password, final String platform, final String server)
    {
        final Map<String, Object> settings = new HashMap<>();
        settings.put("spring.cloud.consul.host", "127.0.0.1");
        settings.put("spring.cloud.consul.port", _agent.getPort());
        final StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", settings));
        // The parameters hold no tokens, so they reach the check unchanged, and the username is
        // always security.
        return new Jdbc(environment, parms("security", password, platform, server)).test();
    }

    private static Map<String, String> parms(final String username, final String password, final String platform,
        final String server)
    {
        final Map<String, String> parms = new HashMap<>();
        parms.put("username", username);
        parms.put("password", password);
        parms.put("platform", platform);
        parms.put("databaseServerName", server);
        return parms;
    }

    @Test
    public void connectsToTheRegisteredServer()
    {
        try (ConfigurableApplicationContext context = TestApplication.start(ArrayUtils.addAll(Consul.settings(_agent),
            "spring.main.web-environment=false", "db.user=security", "db.password=security", "db.platform=postgresql",
            "db.server=postgres")))
        {
            assertTrue(new Jdbc(context.getEnvironment(),
                parms("${db.user}", "${db.password}", "${db.platform}", "${db.server}")).test());
        }
    }

    @Test
    public void failsOnWrongPasswordOrUnregisteredServer()
    {
        assertFalse(check("wrong", "postgresql", "postgres"));
        assertTrue(_output.toString().contains("JDBC_FAIL"));
        assertFalse(check("security", "postgresql", "nowhere"));
    }

    @Test
    public void passesWithoutTryingForAnotherPlatform()
    {
        // Neither the password nor the server would work, so only the oracle platform lets this
        // pass.
        assertTrue(check("wrong", "oracle", "nowhere"));
    }

    private int firstRequestCode(final String... tags) throws Exception
    {
        // Port 0 picks a free port, which is registered in Consul so that the check connects here.
        try (ServerSocket server = new ServerSocket(0))
        {
            Consul.register(_agent, "db" + tags.length, server.getLocalPort(), tags);
            // Runs the check on its own thread, since accept blocks this one, and ignores its
            // result.
            final Thread client = new Thread(() -> check("security", "postgresql", "db" + tags.length));
            client.start();
            try (Socket socket = server.accept())
            {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                // Skips the four-byte message length, after which the next int is the request
                // code.
                in.readInt();
                return in.readInt();
            }
            finally
            {
                // The socket is closed before this finally block runs, so the check sees its
                // connection drop and the thread can end.
                client.join();
            }
        }
    }

    @Test
    public void sslTagAsksTheServerForSsl() throws Exception
    {
        assertEquals("SSLRequest", 80877103, firstRequestCode("ssl"));
        // 196608 is 3 shifted left by 16, meaning protocol 3.0 with no SSL request sent first.
        assertEquals("StartupMessage of protocol 3.0", 196608, firstRequestCode("public"));
    }
}
