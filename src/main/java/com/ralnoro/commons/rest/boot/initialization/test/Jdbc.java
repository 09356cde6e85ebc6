package com.ralnoro.commons.rest.boot.initialization.test;

import com.ralnoro.commons.consul.service.ConsulServiceResolver;
import com.ralnoro.commons.consul.service.URITags;
import com.ralnoro.commons.context.service.FirstClusterStrategy;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.boot.support.LogMessages;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * This class implements a test of a JDBC connection using the information configured in Spring. Several pieces of
 * information are gathered to meet the connection requirements:
 * 
 * <ul>
 * <li>username - from the 'username' parameter.</li>
 * <li>password - from the 'password' parameter.</li>
 * <li>platform - from the 'platform' parameters. This is checked to ensure it is 'postgresql'. </li>
 * <li>host - obtained by looking up the value of the 'databaseServerName' parameter as a service in Consul.</li>
 * <li>SSL - enabled when the service found in Consul is tagged 'ssl'.</li>
 * </ul>
 *
 * The test will attempt to make a connection to the server using the URL jdbc:postgresql://<host>/postgres. Any
 * SQLException will cause the test to fail. If a connection is made, it is immediately closed.
 */
public class Jdbc extends AbstractTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(Jdbc.class);

    private static final String POSTGRES_SERVICE_PUBLIC_TAG_NAME = "public";

    private static final String POSTGRES_SERVICE_SSL_TAG_NAME = "ssl";

    private String url, username, password, databaseServerName, platform;

    /**
     * Constructor that retrieves information from Spring based on the name/value pairs in parms.
     */
    public Jdbc(ConfigurableEnvironment environment, Map<String, String> parms) {
        this.setEnvironment(environment);

        // Tokens are resolved once, here. Later changes to the environment are not seen by test().
        this.username = dereferenceTokens(parms.get("username"));
        this.password = dereferenceTokens(parms.get("password"));

        this.platform = dereferenceTokens(parms.get("platform"));
        this.databaseServerName = dereferenceTokens(parms.get("databaseServerName"));
    }

    @Override
    public boolean test() {
        LOGGER.debug("Testing JDBC connection.");
        // Any platform other than postgresql, compared case-insensitively, passes without testing.
        // A missing platform also passes, because equalsIgnoreCase(null) is false.
        if (!"postgresql".equalsIgnoreCase(platform)) {
            LOGGER.info(LogMessages.JDBC_SKIP_NOT_POSTGRES);
            return true;
        }
        ConsulServiceResolver resolver = new ConsulServiceResolver(new FirstClusterStrategy());
        resolver.setEnvironment(environment);
        // Both tags are requested so that the returned tags tell whether the registered service
        // carries ssl.
        List<String> tags = Arrays.asList(POSTGRES_SERVICE_PUBLIC_TAG_NAME, POSTGRES_SERVICE_SSL_TAG_NAME);
        URITags uriTags = resolver.resolveServiceWithTags(databaseServerName, tags, false);
        URI dbUri = uriTags.getURI();
        // A database server name with no registration in Consul fails the test rather than
        // skipping it.
        if (dbUri == null) {
            LOGGER.info(LogMessages.JDBC_NODATABASE_REGISTRY_FOUND, databaseServerName);
            return false;
        }
        LOGGER.debug("Found database server '{}' defined.", databaseServerName);
        boolean sslEnabled = uriTags.getTags().contains(POSTGRES_SERVICE_SSL_TAG_NAME);
        // Only host and port come from Consul. The database is always 'postgres', whatever the
        // service is used for.
        String url = new JDBCUriBuilder().database("postgres").host(dbUri.getHost()).port(dbUri.getPort())
                .sslEnabled(sslEnabled).build();

        try {
            LOGGER.debug("Connecting to database named 'postgres' with URL {}", url);
            // The connection is only opened to prove reachability and credentials. A SQLException
            // from close() also fails the test.
            Connection connect = DriverManager.getConnection(url, username, password);
            connect.close();
        } catch (SQLException ex) {
            // The info log carries just the exception class and message; the stack trace goes to
            // debug.
            LOGGER.info(LogMessages.JDBC_FAIL, ex.getClass().getName(), ex.getMessage());
            LOGGER.debug("", ex);
            
            return false;
        }

        LOGGER.info(LogMessages.JDBC_SUCCEED);
        return true;
    }
}
