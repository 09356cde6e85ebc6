package com.ralnoro.commons.rest.boot.initialization.test;

import com.ralnoro.commons.consul.service.ConsulServiceResolver;
import com.ralnoro.commons.context.service.FirstClusterStrategy;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.boot.support.LogMessages;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * This class performs configuration validation for the message broker. The current checks include:
 * <ul>
 * <li>Is a rabbitmq service accessible via Consul or sas.url.rabbitmq</li>
 * <li>Is the rabbitmq.username property set to a non-default value</li>
 * <li>Is the rabbitmq.password property set to a non-default value</li>
 * </ul>
 * 
 * All checks are skipped if event.enabled or sas.event.enabled is false.
 *
 */
public class MessageBroker extends AbstractTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBroker.class);

    static final String RABBITMQ_SERVICE_NAME = "rabbitmq";

    static final String PROPERTY_RABBITMQ_URI = "sas.url.rabbitmq";

    static final String PROPERTY_USERNAME = "rabbitmq.username";

    static final String PROPERTY_PASSWORD = "rabbitmq.password";

    /**
     * Evaluates to "${rabbitmq.username}". If dereferenceTokens returns this text unchanged, the
     * property is treated as unset.
     */
    private static final String UNRESOLVED_USERNAME = String.format("${%s}", PROPERTY_USERNAME);

    private static final String UNRESOLVED_PASSWORD = String.format("${%s}", PROPERTY_PASSWORD);

    private ConsulServiceResolver resolver = new ConsulServiceResolver(new FirstClusterStrategy());

    /**
     * Creates a messagebroker instance.
     * 
     * @param environment Spring configuration properties.
     * @param parms name/value pairs. Currently, the name/value pairs are not used.
     */
    public MessageBroker(ConfigurableEnvironment environment, Map<String, String> parms) {
        setEnvironment(environment);
        resolver.setEnvironment(environment);
    }

    @Override
    public boolean test() {
        // Both flags default to true. Either one set to false skips every check and reports
        // success. sas.event.enabled is read first.
        boolean eventEnabled = environment.getProperty("sas.event.enabled", Boolean.class, true);

        if (!eventEnabled) {
            LOGGER.debug("Skipping the test of message broker properties; sas.event.enabled=false");
            return true;
        }

        eventEnabled = environment.getProperty("event.enabled", Boolean.class, true);

        if (!eventEnabled) {
            LOGGER.debug("Skipping the test of message broker properties; event.enabled=false");
            return true;
        }

        LOGGER.debug("Testing message broker properties.");

        String username = dereferenceTokens(UNRESOLVED_USERNAME);
        String password = dereferenceTokens(UNRESOLVED_PASSWORD);

        // Credentials are checked before the broker location, so missing credentials fail even
        // when a URI is configured.
        if(StringUtils.isEmpty(username) || UNRESOLVED_USERNAME.equals(username)) {
            LOGGER.info(LogMessages.BROKER_MISSING_USERNAME);

            return false;
        }

        if(StringUtils.isEmpty(password) || UNRESOLVED_PASSWORD.equals(password)) {
            LOGGER.info(LogMessages.BROKER_MISSING_PASSWORD);

            return false;
        }


        // The property only has to be present; its value is not inspected. Consul is asked only
        // when the property is absent.
        if (environment.containsProperty(PROPERTY_RABBITMQ_URI)) {
            return true;
        }

        URI rabbitUri = resolver.resolveService(RABBITMQ_SERVICE_NAME);

        // No rabbitmq service in Consul and no sas.url.rabbitmq means failure.
        if (rabbitUri == null) {
            LOGGER.info(LogMessages.BROKER_SERVICE_NOT_FOUND, RABBITMQ_SERVICE_NAME);

            return false;
        }

        return true;
    }
}
