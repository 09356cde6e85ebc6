package com.ralnoro.commons.rest.boot.example;

import com.ralnoro.commons.rest.boot.initialization.test.Jdbc;
import com.ralnoro.commons.rest.boot.initialization.test.MessageBroker;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A web service with the Security library on its classpath. At start it prints its datasource
 * pool's size and the results of the two configuration checks; it serves /greeting as text or JSON.
 */
@SpringBootApplication
@RestController
public class ExampleApplication
{
    public static void main(final String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * @return a greeting, as text/plain or application/json, whichever the request negotiates
     */
    @GetMapping(value = "/greeting", produces = { "text/plain", "application/json" })
    public String greeting()
    {
        return "\"hello\"";
    }

    /**
     * Runs the configuration checks as their caller would, printing each result.
     */
    @Bean
    public CommandLineRunner checks(final ConfigurableEnvironment environment,
        final org.apache.tomcat.jdbc.pool.DataSource dataSource)
    {
        return args -> {
            System.out.println("Datasource pool: initialSize=" + dataSource.getInitialSize() + " maxActive="
                + dataSource.getMaxActive());

            final Map<String, String> parms = new HashMap<>();
            parms.put("username", "${example.database.username}");
            parms.put("password", "${example.database.password}");
            parms.put("platform", "${example.database.platform}");
            parms.put("databaseServerName", "${example.database.server}");
            System.out.println("Jdbc check: " + new Jdbc(environment, parms).test());
            System.out.println("MessageBroker check: " + new MessageBroker(environment, parms).test());
        };
    }
}
