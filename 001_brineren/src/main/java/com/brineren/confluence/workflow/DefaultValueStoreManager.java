/*
 * Spring component that builds every ValueStore as a DefaultValueStore, passing the page, event,
 * attribute map or properties map unchanged to the matching constructor.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DefaultValueStoreManager implements ValueStoreManager {

	@Override
	public ValueStore createValueStore(ConfluenceEvent event, AbstractPage page) {
		return new DefaultValueStore(event, page);
	}

	@Override
	public ValueStore createValueStore(AbstractPage page, Map attributes) {
		// Passes refresh as false, so this call behaves exactly like the three-argument overload
		// with no refresh requested.
		return new DefaultValueStore(page, attributes, false);
	}
	
	@Override
	public ValueStore createValueStore(AbstractPage page, Map attributes, boolean refresh) {
		return new DefaultValueStore(page, attributes, refresh);
	}

	@Override
	public ValueStore createValueStore(AbstractPage page) {
		return new DefaultValueStore(page);
	}

	@Override
	public ValueStore createValueStore(AbstractPage page, ConfluenceEvent event, Map propertiesMap) {
		return new DefaultValueStore(page, event, propertiesMap);
	}

}
