/*
 * Checks that sas.content.negotiation.enabled decides whether a .json path suffix or a format=json
 * parameter can override the Accept header. Each test starts the application, asks for text/plain
 * by both routes and reads the type served: when switched off the header wins, and when on the
 * suffix and the parameter still select JSON.
 */
package com.ralnoro.commons.rest.boot;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * With sas.content.negotiation.enabled=false only the Accept header chooses the type.
 */
public class ContentNegotiatorConfigurationTest
{
    private static String contentType(final ConfigurableApplicationContext context, final String path) throws Exception
    {
        final String port = context.getEnvironment().getProperty("local.server.port");
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path)
            .openConnection();
        connection.setRequestProperty("Accept", "text/plain");
        assertEquals(200, connection.getResponseCode());
        // Drops parameters such as ";charset=UTF-8" so only the media type is compared.
        return connection.getContentType().replaceAll(";.*", "");
    }

    @Test
    public void acceptHeaderDecidesWhenSwitchedOff() throws Exception
    {
        try (ConfigurableApplicationContext context = TestApplication.start("sas.content.negotiation.enabled=false"))
        {
            assertEquals("text/plain", contentType(context, "/greeting.json"));
            // The format parameter counts at all only because TestApplication turns on
            // favorParameter.
            assertEquals("text/plain", contentType(context, "/greeting?format=json"));
        }
    }

    @Test
    public void springNegotiationStaysByDefault() throws Exception
    {
        try (ConfigurableApplicationContext context = TestApplication.start("sas.content.negotiation.enabled=true"))
        {
            assertEquals("application/json", contentType(context, "/greeting.json"));
            assertEquals("application/json", contentType(context, "/greeting?format=json"));
        }
    }
}
