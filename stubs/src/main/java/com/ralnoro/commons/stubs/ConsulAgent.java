/*
 * Stand-in for a Consul agent, which no registry serves: the HTTP API calls that the Consul client
 * stand-ins and a user's curl make, with Consul's paths and JSON, its data kept in memory.
 */
package com.ralnoro.commons.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.StreamUtils;

/**
 * Serves service registration (PUT /v1/agent/service/register, /v1/agent/service/deregister/id),
 * the catalog (GET /v1/catalog/service/name), sessions with a TTL (PUT /v1/session/create,
 * renew/id, destroy/id) and keys acquired and released under a session (PUT /v1/kv/key?acquire=id,
 * ?release=id, GET /v1/kv/key). A session not renewed within its TTL ends, and its keys are freed.
 * Prints one line for each request.
 */
public final class ConsulAgent
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, JsonNode> _services = new LinkedHashMap<>();

    private final Map<String, Long> _sessionExpiry = new HashMap<>();

    private final Map<String, Long> _sessionTtl = new HashMap<>();

    private final Map<String, String> _keySession = new HashMap<>();

    private final Map<String, String> _keyValue = new HashMap<>();

    private final HttpServer _server;

    /**
     * @param port the port to serve on, 0 for a free one
     * @throws IOException when the port can't be bound
     */
    public ConsulAgent(final int port) throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /**
     * @return the port served on
     */
    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    public void stop()
    {
        _server.stop(0);
    }

    /**
     * @param args the port
     * @throws IOException when the port can't be bound
     */
    public static void main(final String[] args) throws IOException
    {
        final ConsulAgent agent = new ConsulAgent(Integer.parseInt(args[0]));
        System.out.println("Consul agent stand-in serving on 127.0.0.1:" + agent.getPort());
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getRawPath();
        // Only the acquire and release query parameters are read. Unlike Consul, recurse, index
        // and wait are ignored, so there are no blocking queries and no prefix reads.
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
        int status = 200;
        Object answer;
        synchronized (this)
        {
            expireSessions();
            if (path.startsWith("/v1/agent/service/register"))
            {
                final JsonNode service = MAPPER.readTree(body);
                final String name = service.path("Name").asText();
                _services.put(service.path("ID").asText(name), service);
                answer = null;
            }
            else if (path.startsWith("/v1/agent/service/deregister/"))
            {
                answer = null;
                status = null == _services.remove(tail(path, "/v1/agent/service/deregister/")) ? 404 : 200;
            }
            else if (path.startsWith("/v1/catalog/service/"))
            {
                answer = catalog(tail(path, "/v1/catalog/service/"));
            }
            else if (path.equals("/v1/session/create"))
            {
                final JsonNode request = 0 == body.length ? MAPPER.createObjectNode() : MAPPER.readTree(body);
                final String id = UUID.randomUUID().toString();
                final String ttl = request.path("TTL").asText("");
                // Any TTL is accepted once a trailing s is stripped, while Consul accepts only 10s
                // to 86400s and rejects anything else.
                _sessionTtl.put(id, ttl.isEmpty() ? 0L : Math.round(Double.parseDouble(ttl.replace("s", "")) * 1000));
                renew(id);
                answer = singletonMap("ID", id);
            }
            else if (path.startsWith("/v1/session/renew/"))
            {
                final String id = tail(path, "/v1/session/renew/");
                answer = _sessionTtl.containsKey(id) ? renew(id) : null;
                status = null == answer ? 404 : 200;
            }
            else if (path.startsWith("/v1/session/destroy/"))
            {
                endSession(tail(path, "/v1/session/destroy/"));
                answer = true;
            }
            else if (path.startsWith("/v1/kv/"))
            {
                final String key = tail(path, "/v1/kv/");
                answer = keyValue(method, key, query, body);
                status = null == answer ? 404 : 200;
            }
            else
            {
                answer = singletonMap("error", "unknown path " + path);
                status = 404;
            }
        }
        System.out.println("consul " + method + " " + exchange.getRequestURI() + " -> " + status);
        final byte[] out = null == answer ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        // No X-Consul-Index header is sent, unlike Consul, which sets one on catalog and key
        // reads.
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, 0 == out.length ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody())
        {
            stream.write(out);
        }
    }

    private List<Map<String, Object>> catalog(final String name)
    {
        final List<Map<String, Object>> instances = new ArrayList<>();
        for (final Map.Entry<String, JsonNode> entry : _services.entrySet())
        {
            final JsonNode service = entry.getValue();
            if (name.equals(service.path("Name").asText()))
            {
                final Map<String, Object> instance = new LinkedHashMap<>();
                // Node and Address are fixed here, while Consul gives the registering node's own
                // name and address.
                instance.put("Node", "stand-in");
                instance.put("Address", "127.0.0.1");
                instance.put("ServiceID", entry.getKey());
                instance.put("ServiceName", name);
                instance.put("ServiceAddress", service.path("Address").asText(""));
                instance.put("ServicePort", service.path("Port").asInt(0));
                instance.put("ServiceTags", service.has("Tags") ? service.get("Tags") : MAPPER.createArrayNode());
                instances.add(instance);
            }
        }
        return instances;
    }

    private Object keyValue(final String method, final String key, final Map<String, String> query, final byte[] body)
    {
        if ("GET".equals(method))
        {
            if (!_keyValue.containsKey(key))
            {
                return null;
            }
            // Only Key, Session and Value are returned. Consul also gives Flags, CreateIndex,
            // ModifyIndex and LockIndex.
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Key", key);
            entry.put("Session", _keySession.get(key));
            entry.put("Value", Base64.getEncoder().encodeToString(_keyValue.get(key).getBytes(StandardCharsets.UTF_8)));
            final List<Object> entries = new ArrayList<>();
            entries.add(entry);
            return entries;
        }
        final String value = new String(body, StandardCharsets.UTF_8);
        if (query.containsKey("acquire"))
        {
            final String session = query.get("acquire");
            final String holder = _keySession.get(key);
            if (!_sessionTtl.containsKey(session) || (null != holder && !holder.equals(session)))
            {
                return false;
            }
            _keySession.put(key, session);
            _keyValue.put(key, value);
            return true;
        }
        if (query.containsKey("release"))
        {
            if (!query.get("release").equals(_keySession.get(key)))
            {
                return false;
            }
            _keySession.remove(key);
            _keyValue.put(key, value);
            return true;
        }
        // Any method other than GET reaches this line and stores the body, so a DELETE stores an
        // empty value and answers true. Consul removes the key instead.
        _keyValue.put(key, value);
        return true;
    }

    private Object renew(final String id)
    {
        final long ttl = _sessionTtl.get(id);
        _sessionExpiry.put(id, 0 == ttl ? Long.MAX_VALUE : System.currentTimeMillis() + ttl);
        final List<Object> sessions = new ArrayList<>();
        sessions.add(singletonMap("ID", id));
        return sessions;
    }

    private void expireSessions()
    {
        final long now = System.currentTimeMillis();
        for (final Map.Entry<String, Long> entry : new ArrayList<>(_sessionExpiry.entrySet()))
        {
            if (entry.getValue() < now)
            {
                System.out.println("consul session " + entry.getKey() + " expired");
                endSession(entry.getKey());
            }
        }
    }

    private void endSession(final String id)
    {
        _sessionExpiry.remove(id);
        _sessionTtl.remove(id);
        for (final Iterator<Map.Entry<String, String>> it = _keySession.entrySet().iterator(); it.hasNext();)
        {
            if (it.next().getValue().equals(id))
            {
                it.remove();
            }
        }
    }

    private static Map<String, Object> singletonMap(final String key, final Object value)
    {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static String tail(final String path, final String prefix) throws IOException
    {
        return URLDecoder.decode(path.substring(prefix.length()), "UTF-8");
    }

    private static Map<String, String> query(final String rawQuery) throws IOException
    {
        final Map<String, String> query = new HashMap<>();
        if (null != rawQuery)
        {
            for (final String pair : rawQuery.split("&"))
            {
                final int index = pair.indexOf('=');
                query.put(URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8"),
                    index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return query;
    }
}
