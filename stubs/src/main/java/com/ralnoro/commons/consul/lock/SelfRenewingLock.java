/*
 * Stand-in for the maker's Consul client library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.consul.lock;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.commons.consul.ConsulClient;
import com.ralnoro.commons.consul.ConsulConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A lock held as a Consul key acquired under a Consul session. The session is created when the
 * lock is taken and renewed while it is held; unlocking releases the key and ends the session.
 */
public class SelfRenewingLock implements Lock
{
    private static final int SESSION_TTL_SECONDS = 15;

    private static final long RETRY_MSEC = 250;

    private final ConsulClient _client;

    private final String _application;

    private final String _lockName;

    private String _sessionId;

    private Timer _renewal;

    /**
     * @param consulConfig the Consul agent's address
     * @param application names the session
     * @param lockName the key to acquire
     */
    public SelfRenewingLock(final ConsulConfig consulConfig, final String application, final String lockName)
    {
        _client = new ConsulClient(consulConfig.getScheme(), consulConfig.getHost(), consulConfig.getPort());
        _application = application;
        _lockName = lockName;
    }

    /**
     * Tries to acquire the key until it is had or the time is up. An agent that can't be reached
     * counts as a lock not had.
     */
    @Override
    public synchronized boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + unit.toMillis(time);
        do
        {
            try
            {
                if (null == _sessionId)
                {
                    final Map<String, Object> session = new HashMap<>();
                    session.put("Name", _application);
                    session.put("TTL", SESSION_TTL_SECONDS + "s");
                    _sessionId = _client.request("PUT", "session/create", session).path("ID").asText();
                }
                final JsonNode acquired = _client.request("PUT", key() + "?acquire=" + _sessionId, _application);
                if (null != acquired && acquired.asBoolean())
                {
                    startRenewal();
                    return true;
                }
            }
            catch (final IOException e)
            {
                _sessionId = null;
            }
            Thread.sleep(RETRY_MSEC);
        }
        while (System.currentTimeMillis() < deadline);
        endSession();
        return false;
    }

    @Override
    public boolean tryLock()
    {
        try
        {
            return tryLock(0, TimeUnit.MILLISECONDS);
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void lock()
    {
        while (!tryLock())
        {
            try
            {
                Thread.sleep(RETRY_MSEC);
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void lockInterruptibly() throws InterruptedException
    {
        while (!tryLock(RETRY_MSEC, TimeUnit.MILLISECONDS))
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
        }
    }

    /**
     * Releases the key and ends the session.
     */
    @Override
    public synchronized void unlock()
    {
        if (null == _sessionId)
        {
            throw new IllegalMonitorStateException("The lock " + _lockName + " is not held.");
        }
        try
        {
            _client.request("PUT", key() + "?release=" + _sessionId, _application);
        }
        catch (final IOException e)
        {
            // The session's end below frees the key as well.
        }
        endSession();
    }

    @Override
    public Condition newCondition()
    {
        throw new UnsupportedOperationException();
    }

    private String key() throws IOException
    {
        final StringBuilder key = new StringBuilder("kv");
        for (final String part : _lockName.split("/"))
        {
            key.append('/').append(URLEncoder.encode(part, "UTF-8"));
        }
        return key.toString();
    }

    private void startRenewal()
    {
        final String sessionId = _sessionId;
        _renewal = new Timer("SelfRenewingLock " + _lockName, true);
        final long period = TimeUnit.SECONDS.toMillis(SESSION_TTL_SECONDS) / 2;
        _renewal.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    _client.request("PUT", "session/renew/" + sessionId, Collections.emptyMap());
                }
                catch (final IOException e)
                {
                    // Tried again at the next period; the session ends by itself if never renewed.
                }
            }
        }, period, period);
    }

    private void endSession()
    {
        if (null != _renewal)
        {
            _renewal.cancel();
            _renewal = null;
        }
        if (null != _sessionId)
        {
            try
            {
                _client.request("PUT", "session/destroy/" + _sessionId, Collections.emptyMap());
            }
            catch (final IOException e)
            {
                // The session ends by itself when its TTL passes.
            }
            _sessionId = null;
        }
    }
}
