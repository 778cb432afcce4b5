/*
 * Factory for ValueStore instances built from a page, optionally with a triggering event, a
 * parameter map and an admin override flag; callers pick the overload that matches what they hold.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;

public interface ValueStoreManager {
    public ValueStore createValueStore(ConfluenceEvent event, AbstractPage page);
    public ValueStore createValueStore(AbstractPage page, Map parameters);
    public ValueStore createValueStore(AbstractPage pageObj, Map parameters, boolean adminOverride);
    public ValueStore createValueStore(AbstractPage page);
    ValueStore createValueStore(AbstractPage pageObj, ConfluenceEvent event, Map parameters);
}
