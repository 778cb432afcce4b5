/*
 * Builds the supplier assistant holder on first request and caches it. Because
 * getSupplierAssistant is synchronized, initialization runs under the instance lock. It first
 * probes the class loader for the supplier assistant class and the factory class. Spring's
 * autowire-capable bean factory then constructs the factory, which is asked for a holder. Any
 * failure is logged and leaves the field null, so the next call repeats the whole lookup.
 */
package com.brineren.confluence.ipc.supplier;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
/**
 * Lazily retrieves the SupplierAssistant if available.
 */
public class SupplierAssistantAccessorImpl implements SupplierAssistantAccessor {
    private static final Logger log = LoggerFactory.getLogger(SupplierAssistantAccessorImpl.class);

    private final ApplicationContext applicationContext;
    /**
     * Stays null until a creation succeeds, so null means either not yet attempted or failed.
     */
    private SupplierAssistantHolder supplierAssistantHolder;

    public SupplierAssistantAccessorImpl(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public synchronized SupplierAssistantHolder getSupplierAssistant() {
        // A failed attempt is not remembered, so each call after a failure retries class loading
        // and bean creation.
        if (supplierAssistantHolder == null) {
            initSupplierAssistant();
        }

        return supplierAssistantHolder;
    }

    private void initSupplierAssistant() {
        try {
            final Class<?> supplierAssistantFactoryClass = getSupplierAssistantFactoryClass();

            if (supplierAssistantFactoryClass != null) {
                // The bean factory resolves constructor arguments by autowiring with dependency
                // checking off, and the created factory's get result becomes the cached holder.
                supplierAssistantHolder = ( (SupplierAssistantFactory) applicationContext.getAutowireCapableBeanFactory()
                        .createBean(supplierAssistantFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            }

        } catch (final Exception e) {
            // Logged only at debug level, and the caller then receives null.
            log.debug("Could not create SupplierAssistantHolder", e);
        }
    }

    /**
     * Returns null when either class cannot be loaded, which makes initSupplierAssistant skip bean
     * creation entirely.
     */
    private Class<?> getSupplierAssistantFactoryClass() {
        try {
            // Check that the SupplierAssistant class exists
            getClass().getClassLoader().loadClass("com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant");
            // Check that the factory we want to instantiate exists
            return getClass().getClassLoader().loadClass("com.brineren.confluence.ipc.supplier.SupplierAssistantFactory");
        } catch (final Exception e) {
            log.info("The necessary supplier class is unavailable.");
        }

        return null;
    }
}
