/*
 * Stand-in for the maker's Consul client library, which no registry serves: only the members this
 * project calls.
 */
package com.ralnoro.commons.consul.service;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * A resolved service instance: its URI and its tags.
 */
public class URITags
{
    private final URI _uri;

    private final List<String> _tags;

    URITags(final URI uri, final List<String> tags)
    {
        _uri = uri;
        _tags = tags;
    }

    /**
     * @return the instance's URI, or null when no instance was found
     */
    public URI getURI()
    {
        return _uri;
    }

    /**
     * @return the instance's tags, empty when no instance was found
     */
    public List<String> getTags()
    {
        return Collections.unmodifiableList(_tags);
    }
}
