package com.ralnoro.commons.rest.boot.initialization.test;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Base class of the configuration checks. A check reads its settings from the Spring environment,
 * where its parameters may name them as ${...} tokens.
 */
public abstract class AbstractTest {
    protected ConfigurableEnvironment environment;

    /**
     * Sets the environment that the check reads.
     *
     * @param environment Spring configuration properties.
     */
    public void setEnvironment(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Resolves the ${...} placeholders of a value from the environment. A placeholder that can't be
     * resolved is handed back unchanged, and null stays null.
     *
     * @param value the value, possibly holding placeholders.
     * @return the resolved value.
     */
    protected String dereferenceTokens(String value) {
        return null == value ? null : environment.resolvePlaceholders(value);
    }

    /**
     * Runs the check.
     *
     * @return true when the configuration passes the check.
     */
    public abstract boolean test();
}
