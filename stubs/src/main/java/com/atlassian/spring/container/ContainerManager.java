// Stand-in for the host's static container: host components by name, and autowiring from them.
package com.atlassian.spring.container;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Holds one replaceable static bean factory; getComponent gives null for unknown names.
 */
public class ContainerManager {
    private static DefaultListableBeanFactory container = new DefaultListableBeanFactory();

    public static void setContainer(DefaultListableBeanFactory hostContainer) {
        container = hostContainer;
    }

    public static Object getComponent(String name) {
        return container.containsBean(name) ? container.getBean(name) : null;
    }

    public static void autowireComponent(Object object) {
        container.autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
    }
}
