/*
 * Starts the application with deployment-size and factor settings and reads initialSize and
 * maxActive off the Tomcat pool bean: no setting gives 5 and 50, small gives 2 and 10, large gives
 * 10 and 100, and the factor multiplies maxActive within bounds.
 */
package com.ralnoro.commons.rest.boot;

import static org.junit.Assert.assertEquals;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The pool defaults and the factor, as seen on the pool Spring Boot builds.
 */
public class DataSourceConfigurationTest
{
    private static void assertPool(final int initialSize, final int maxActive, final String... properties)
    {
        try (ConfigurableApplicationContext context = TestApplication.start(properties))
        {
            final DataSource pool = context.getBean(DataSource.class);
            assertEquals("initialSize", initialSize, pool.getInitialSize());
            assertEquals("maxActive", maxActive, pool.getMaxActive());
        }
    }

    @Test
    public void defaultsFollowTheDeploymentSize()
    {
        assertPool(5, 50);
        assertPool(2, 10, "sas.deployment.springdatasource.defaults=small");
        assertPool(10, 100, "sas.deployment.springdatasource.defaults=large");
    }

    @Test
    public void factorScalesMaxActive()
    {
        // The default maxActive of 50 times 1.5 gives 75, while initialSize stays at 5.
        assertPool(5, 75, "sas.datasource.custom.factor=1.5");
    }

    @Test
    public void factorKeepsMaxActiveBetweenInitialSizeAnd200()
    {
        // 50 times 0.01 is 0.5, which is raised to the initialSize of 5.
        assertPool(5, 5, "sas.datasource.custom.factor=0.01");
        // The large maxActive of 100 times 2.5 is 250, which is capped at 200.
        assertPool(10, 200, "sas.deployment.springdatasource.defaults=large", "sas.datasource.custom.factor=2.5");
    }
}
