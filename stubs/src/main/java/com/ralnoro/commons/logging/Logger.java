/*
 * Stand-in for the maker's logging library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.logging;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Logs through SLF4J. A plain message takes SLF4J's {} placeholders; a {@link MessageId} is
 * logged as its text from the bundle named after its enum class, formatted with
 * {@link MessageFormat}. A trailing Throwable argument is logged as the exception.
 */
public final class Logger
{
    private final org.slf4j.Logger _logger;

    Logger(final org.slf4j.Logger logger)
    {
        _logger = logger;
    }

    public boolean isTraceEnabled()
    {
        return _logger.isTraceEnabled();
    }

    public boolean isDebugEnabled()
    {
        return _logger.isDebugEnabled();
    }

    public void trace(final String message, final Object... args)
    {
        _logger.trace(message, args);
    }

    public void debug(final String message, final Object... args)
    {
        _logger.debug(message, args);
    }

    public void info(final String message, final Object... args)
    {
        _logger.info(message, args);
    }

    public void warn(final String message, final Object... args)
    {
        _logger.warn(message, args);
    }

    public void error(final String message, final Object... args)
    {
        _logger.error(message, args);
    }

    public void info(final MessageId id, final Object... args)
    {
        if (_logger.isInfoEnabled())
        {
            _logger.info(format(id, args), throwable(args));
        }
    }

    public void error(final MessageId id, final Object... args)
    {
        if (_logger.isErrorEnabled())
        {
            _logger.error(format(id, args), throwable(args));
        }
    }

    private static Throwable throwable(final Object[] args)
    {
        final Object last = args.length == 0 ? null : args[args.length - 1];
        return last instanceof Throwable ? (Throwable) last : null;
    }

    private static String format(final MessageId id, final Object[] args)
    {
        final String text = ResourceBundle.getBundle(id.getClass().getName()).getString(id.name());
        final Object[] values = null == throwable(args) ? args : Arrays.copyOf(args, args.length - 1);
        return id.name() + ": " + MessageFormat.format(text, values);
    }
}
