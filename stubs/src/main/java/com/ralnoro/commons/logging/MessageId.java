/*
 * Stand-in for the maker's logging library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.logging;

/**
 * Identifies a message by its name. The text is kept in the resource bundle named after the
 * implementing enum class, under the constant's name.
 */
public interface MessageId
{
    /**
     * @return the key of the message in its bundle
     */
    String name();
}
