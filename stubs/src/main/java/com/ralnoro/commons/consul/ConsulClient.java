/*
 * Stand-in for the maker's Consul client library, which no registry serves: the HTTP calls that
 * its resolver and lock make to the Consul agent.
 */
package com.ralnoro.commons.consul;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * Sends requests to the HTTP API of one Consul agent.
 */
public class ConsulClient
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String _baseUrl;

    /**
     * @param scheme http or https
     * @param host the agent's host
     * @param port the agent's port
     */
    public ConsulClient(final String scheme, final String host, final int port)
    {
        _baseUrl = String.format("%s://%s:%d/v1/", scheme, host, port);
    }

    /**
     * @param method the HTTP method
     * @param path the path below /v1/, with its query
     * @param body the JSON body to send, or null
     * @return the parsed JSON answer, or null when the agent answered 404
     * @throws IOException when the agent can't be reached or answers with another error
     */
    public JsonNode request(final String method, final String path, final Object body) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(_baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(10000);
        if (null != body)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        final int status = connection.getResponseCode();
        if (404 == status)
        {
            return null;
        }
        if (status >= 300)
        {
            throw new IOException("Consul answered " + status + " to " + method + " " + path);
        }
        try (InputStream in = connection.getInputStream())
        {
            final String answer = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            return answer.isEmpty() ? NullNode.getInstance() : MAPPER.readTree(answer);
        }
    }
}
