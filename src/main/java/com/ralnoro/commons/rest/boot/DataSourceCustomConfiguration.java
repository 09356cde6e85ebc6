package com.ralnoro.commons.rest.boot;

import com.ralnoro.commons.rest.boot.initialization.DataSourcePropertyInitializer;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides auto-configuration custom datasource properties.
 */
@Configuration
@AutoConfigureAfter(DataSourceConfiguration.class)
@ConditionalOnProperty(name = "sas.datasource.custom.factor", havingValue = "", matchIfMissing = false)
public class DataSourceCustomConfiguration
{
    /**
     * Create sasDataSourcePropertyInitializer bean.
     *
     * @return sasDataSourcePropertyInitializer bean
     */
    @Bean
    public DataSourcePropertyInitializer sasDataSourcePropertyInitializer()
    {
        // With an empty havingValue, the condition matches when sas.datasource.custom.factor is
        // present and not "false". When it is missing, this bean is not created and maxActive
        // stays as configured.
        return new DataSourcePropertyInitializer();
    }
}
