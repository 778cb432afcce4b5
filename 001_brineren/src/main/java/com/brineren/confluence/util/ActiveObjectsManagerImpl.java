/*
 * Holds the ActiveObjects service imported from the host through the constructor, and returns that
 * same instance on every getActiveObjects call.
 */
package com.brineren.confluence.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class ActiveObjectsManagerImpl implements ActiveObjectsManager {
	private final ActiveObjects ao;

	public ActiveObjectsManagerImpl(@ComponentImport ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public ActiveObjects getActiveObjects() {
		return ao;
	}
}
