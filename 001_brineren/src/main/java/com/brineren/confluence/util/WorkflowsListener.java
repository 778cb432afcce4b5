/*
 * Base for event listeners that register themselves with the publisher when constructed and
 * unregister on shutdown.
 */
package com.brineren.confluence.util;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.DisposableBean;

/**
 * Registers itself with the event publisher on creation and unregisters on shutdown.
 */
public class WorkflowsListener implements DisposableBean {
    protected EventPublisher eventPublisher;

    public WorkflowsListener(@ComponentImport EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        this.register();
    }

    @Override
    public void destroy() throws Exception {
        unregister();
    }

    @PreDestroy
    public void shutdown() {
        unregister();
    }

    private void register() {
        if (this.eventPublisher != null) {
            eventPublisher.register(this);
        }
    }

    private void unregister() {
        if (this.eventPublisher != null) {
            eventPublisher.unregister(this);
            eventPublisher = null;
        }
    }
}
