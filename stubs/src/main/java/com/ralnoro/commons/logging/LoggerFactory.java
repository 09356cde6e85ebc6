/*
 * Stand-in for the maker's logging library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.logging;

/**
 * Creates {@link Logger} instances that hand on to SLF4J.
 */
public final class LoggerFactory
{
    private LoggerFactory()
    {
    }

    /**
     * @param type the class that logs
     * @return a logger named after the class
     */
    public static Logger getLogger(final Class<?> type)
    {
        return new Logger(org.slf4j.LoggerFactory.getLogger(type));
    }
}
