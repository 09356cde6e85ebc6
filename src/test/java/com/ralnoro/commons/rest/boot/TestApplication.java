package com.ralnoro.commons.rest.boot;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * The application the tests start: a web service with the library on its classpath, joined by
 * Spring Boot through the library's spring.factories. It serves /greeting as text or JSON and lets
 * a format parameter choose the type too.
 */
@Configuration
@EnableAutoConfiguration
@RestController
public class TestApplication
{
    @GetMapping(value = "/greeting", produces = { "text/plain", "application/json" })
    public String greeting()
    {
        return "\"hello\"";
    }

    @Bean
    public WebMvcConfigurerAdapter formatParameter()
    {
        return new WebMvcConfigurerAdapter()
        {
            @Override
            public void configureContentNegotiation(final ContentNegotiationConfigurer configurer)
            {
                configurer.favorParameter(true);
            }
        };
    }

    /**
     * The application's own data access: being its own bean, it is made before the auto-configured
     * ones, and its pool with it.
     */
    @Bean
    public JdbcTemplate applicationJdbcTemplate(final DataSource dataSource)
    {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Starts the application on a free port.
     *
     * @param properties its settings, as key=value
     * @return the running application
     */
    public static ConfigurableApplicationContext start(final String... properties)
    {
        return new SpringApplicationBuilder(TestApplication.class).properties("server.port=0").properties(properties)
            .run();
    }
}
