package com.ralnoro.commons.rest.boot;

import com.ralnoro.commons.rest.boot.initialization.DataSourcePropertyInitializer;

import javax.sql.DataSource;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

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

    /**
     * Makes every DataSource bean depend on sasDataSourcePropertyInitializer, so that a pool is
     * bound only after the factor has adjusted maxActive.
     *
     * @return the post-processor adding the dependency
     */
    @Bean
    public static BeanFactoryPostProcessor sasDataSourceDependsOnPropertyInitializer()
    {
        return beanFactory -> {
            for (String name : beanFactory.getBeanNamesForType(DataSource.class, true, false))
            {
                BeanDefinition definition = beanFactory.getBeanDefinition(name);
                definition.setDependsOn(StringUtils.addStringToArray(definition.getDependsOn(), "sasDataSourcePropertyInitializer"));
            }
        };
    }
}
