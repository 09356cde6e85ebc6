package com.ralnoro.commons.rest.boot.initialization;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.util.Collections;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Initialize properties and allow custom data source sizing.
 *
 */
public class DataSourcePropertyInitializer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourcePropertyInitializer.class);

    /** Upper limit for the adjusted maxActive of the Spring DataSource. */
    public static final int SPRING_DATASOURCE_MAXACTIVE_MAX = 200;

    /** Spring DataSource maxActive property. */
    public static final String SPRING_DATASOURCE_MAXACTIVE = "spring.datasource.tomcat.maxActive";

    /** Spring DataSource initialSize property. */
    public static final String SPRING_DATASOURCE_INITIALSIZE = "spring.datasource.tomcat.initialSize";

    /** DataSource factor property. Used to increase or decrease the maxActive size. */
    public static final String SPRING_DATASOURCE_FACTOR = "sas.datasource.custom.factor";

    @Autowired
    private ConfigurableEnvironment env;

    /**
     * Method called before the bean is initialized.
     *
     * @throws Exception
     *         Exception thrown to avoid the initialization of the bean.
     */
    @PostConstruct
    public void init()
        throws Exception
    {
        Integer maxActive = env.getProperty(SPRING_DATASOURCE_MAXACTIVE, Integer.class);
        final Double factor = env.getProperty(SPRING_DATASOURCE_FACTOR, double.class);
        final Integer initialSize = env.getProperty(SPRING_DATASOURCE_INITIALSIZE, Integer.class);
        // Nothing changes when maxActive is unset or the factor is zero or negative.
        if (null != maxActive && factor > 0)
        {
            // avoid int overflow and then do math in doubles
            int updatedMaxActive = (int) Math.ceil(factor * maxActive);
            // Example: maxActive 50 with factor 1.5 gives ceil(75.0) = 75. With factor 0.25 it
            // gives ceil(12.5) = 13.
            LOGGER.debug(
                "Setting maxActive from {} to {} using a factor of {}.",
                maxActive,
                updatedMaxActive,
                factor);
            // Only one bound applies, and the initialSize floor is checked first. Example: 4 with
            // initialSize 10 becomes 10, and 260 becomes 200. An initialSize above 200 raises
            // maxActive above the cap.
            if (updatedMaxActive < initialSize)
            {
                LOGGER.debug(
                    "maxActive cannot be less than initial size. Setting maxActive equal to initial size of {}.",
                    initialSize);
                updatedMaxActive = initialSize;
            }
            else if (updatedMaxActive > SPRING_DATASOURCE_MAXACTIVE_MAX)
            {
                LOGGER.debug(
                    "maxActive cannot be more than {}. Setting maxActive to {}.",
                    SPRING_DATASOURCE_MAXACTIVE_MAX,
                    SPRING_DATASOURCE_MAXACTIVE_MAX);
                updatedMaxActive = SPRING_DATASOURCE_MAXACTIVE_MAX;
            }

            // addFirst gives this value precedence over every other source of maxActive. Anything
            // that read maxActive before this @PostConstruct ran keeps the old value.
            final MapPropertySource sasPropertySource = new MapPropertySource(
                "SAS DataSource Custom Properties",
                Collections.singletonMap(SPRING_DATASOURCE_MAXACTIVE, updatedMaxActive));

            env.getPropertySources().addFirst(sasPropertySource);
        }
    }
}
