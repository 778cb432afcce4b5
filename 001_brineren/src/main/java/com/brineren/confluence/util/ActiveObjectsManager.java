/*
 * Supplies the ActiveObjects instance that ActiveObjectsAccessor looks up by type.
 */
package com.brineren.confluence.util;

import com.atlassian.activeobjects.external.ActiveObjects;

public interface ActiveObjectsManager {
	ActiveObjects getActiveObjects();
}
