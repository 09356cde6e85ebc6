/*
 * Stand-in for the maker's Consul client library, which no registry serves: registers the
 * ConsulConfig bean that such a library provides to applications.
 */
package com.ralnoro.commons.consul;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Provides a {@link ConsulConfig} bean from the CONSUL_HTTP_ADDR setting.
 */
@Configuration
public class ConsulAutoConfiguration
{
    /**
     * @param environment the application's environment, which holds the environment variables
     * @return the Consul agent's address
     */
    @Bean
    @ConditionalOnMissingBean
    public ConsulConfig consulConfig(final Environment environment)
    {
        return new ConsulConfig(environment.getProperty("CONSUL_HTTP_ADDR"));
    }
}
