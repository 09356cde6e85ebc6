/*
 * Stand-in for the maker's service context library, which no registry serves: only what this
 * project uses.
 */
package com.ralnoro.commons.context.service;

import java.util.List;

/**
 * Chooses the first of the instances that a service lookup found.
 */
public class FirstClusterStrategy
{
    /**
     * @param instances the candidates, in the order the registry gave them
     * @param <T> the instance type
     * @return the first one, or null when there is none
     */
    public <T> T choose(final List<T> instances)
    {
        return instances.isEmpty() ? null : instances.get(0);
    }
}
