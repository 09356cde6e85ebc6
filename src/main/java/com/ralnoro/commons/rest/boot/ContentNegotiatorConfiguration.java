package com.ralnoro.commons.rest.boot;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.accept.ParameterContentNegotiationStrategy;
import org.springframework.web.accept.PathExtensionContentNegotiationStrategy;

/**
 * This is the configuration class for setting the content negotiation properties.
 *
 */
@Component
@ConditionalOnProperty(
    name = "sas.content.negotiation.enabled",
    havingValue = "false")
public class ContentNegotiatorConfiguration implements BeanPostProcessor
{
    /**
     * Returns the bean unchanged.
     *
     * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
     */
    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException
    {
        return bean;
    }

    /**
     * Post-processing on ContentNegotiationMananger.
     *
     * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization(java.lang.Object,
     * java.lang.String)
     */
    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException
    {
        // Only ContentNegotiationManager beans are changed; every other bean passes through as is.
        // This post-processor exists only when sas.content.negotiation.enabled is "false".
        if (bean instanceof ContentNegotiationManager)
        {
            ContentNegotiationManager contentManager = (ContentNegotiationManager) bean;

            // Collect first, then remove, so the list is not modified while iterating.
            List<ContentNegotiationStrategy> removeThese = new ArrayList<ContentNegotiationStrategy>();

            // Strategies are removed from the list the manager returns, so negotiation by path
            // extension or request parameter is dropped and only the remaining strategies decide
            // the media type.
            List<ContentNegotiationStrategy> strategies = contentManager.getStrategies();
            for (ContentNegotiationStrategy strategy : strategies)
            {
                // instanceof also matches subclasses of these two strategy types.
                // Spring Boot wraps the path extension strategy in a private class of its own.
                if (strategy instanceof PathExtensionContentNegotiationStrategy
                    || strategy instanceof ParameterContentNegotiationStrategy
                    || strategy.getClass().getName().endsWith("$OptionalPathExtensionContentNegotiationStrategy"))
                {
                    removeThese.add(strategy);
                }
            }

            for (ContentNegotiationStrategy strategy : removeThese)
            {
                // remove(Object) drops the first equal element, once for each collected entry.
                strategies.remove(strategy);
            }
        }

        return bean;
    }
}
