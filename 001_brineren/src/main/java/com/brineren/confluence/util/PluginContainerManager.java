/*
 * Gives static code access to the plugin's Spring context by keeping the last constructed instance
 * in a static field. The static methods read that field, so they work only after Spring has
 * created this bean.
 */
package com.brineren.confluence.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PluginContainerManager {
    private static PluginContainerManager instance;
    private final ApplicationContext applicationContext;

    public PluginContainerManager(
            @ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        PluginContainerManager.instance = this;
    }

    public static <T> T getComponent(String name, Class<T> requiredType) {
        return instance.applicationContext.getBean(name, requiredType);
    }

    public static <T> T getComponent(Class<T> requiredType) {
        return instance.applicationContext.getBean(requiredType);
    }

    /**
     * Autowire an object that was not instantiated by the container
     *
     * @param object object to wire
     */
    public static void autowireComponent(Object object) {
        // Injects bean properties by name from the plugin context, without dependency checking,
        // then lets the host ContainerManager wire the same object too.
        instance.applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        ContainerManager.autowireComponent(object);
    }
}
