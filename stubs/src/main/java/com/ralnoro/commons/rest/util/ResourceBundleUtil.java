/*
 * Stand-in for the maker's REST utility library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.rest.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the messages of one resource bundle.
 */
public class ResourceBundleUtil
{
    private final String _baseName;

    /**
     * @param baseName the bundle's base name, such as a.b.Messages for a/b/Messages.properties
     */
    public ResourceBundleUtil(final String baseName)
    {
        _baseName = baseName;
    }

    /**
     * @param key the message's key
     * @param args the values for its {0}, {1}, ... placeholders
     * @return the formatted text
     */
    public String formatMessage(final String key, final Object... args)
    {
        return MessageFormat.format(ResourceBundle.getBundle(_baseName).getString(key), args);
    }
}
