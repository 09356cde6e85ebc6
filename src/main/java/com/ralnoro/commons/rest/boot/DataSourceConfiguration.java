package com.ralnoro.commons.rest.boot;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Provides auto-configuration datasource properties.
 * One of the small, medium or large property files is applied,
 * depending on the deployment defaults property; medium is used when it is missing.
 */
@Configuration
public class DataSourceConfiguration
{
    /** The property selecting the datasource defaults: small/medium/large. */
    public static final String SAS_DEPLOYMENT_SPRINGDATASOURCE_DEFAULTS = "sas.deployment.springdatasource.defaults";

    /**
     * Configuration references application-springdatasourcesmall.properties.
     *
     */
    @Configuration
    @ConditionalOnProperty(
        name = SAS_DEPLOYMENT_SPRINGDATASOURCE_DEFAULTS,
        havingValue = "small",
        matchIfMissing = false)
    @PropertySource("classpath:application-springdatasourcesmall.properties")
    static class springDataSourceSmall
    {
        // No body, just annotations
    }

    /**
     * Configuration references application-springdatasourcemedium.properties.
     *
     */
    @Configuration
    @ConditionalOnProperty(
        name = SAS_DEPLOYMENT_SPRINGDATASOURCE_DEFAULTS,
        havingValue = "medium",
        matchIfMissing = true)
    @PropertySource("classpath:application-springdatasourcemedium.properties")
    static class springDataSourceMedium
    {
        // No body, just annotations
    }

    /**
     * Configuration references application-springdatasourcelarge.properties.
     *
     */
    @Configuration
    @ConditionalOnProperty(
        name = SAS_DEPLOYMENT_SPRINGDATASOURCE_DEFAULTS,
        havingValue = "large",
        matchIfMissing = false)
    @PropertySource("classpath:application-springdatasourcelarge.properties")
    static class springDataSourceLarge
    {
        // No body, just annotations
    }

}
