/*
 * Contract for reading a named metadata value from content, with a recursion-depth counter.
 */
package com.brineren.confluence.metadata;

import com.atlassian.confluence.core.ContentEntityObject;

public interface MetadataAccessor {
	Object getValue(ContentEntityObject ceo, String propertyName, int loopIterations);
}
