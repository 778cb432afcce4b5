/*
 * Page render context that carries the metadata property being rendered and the current lookup
 * depth, so nested lookups can work out their own depth. getNumberOfIterations returns the cap for
 * a self-reference and depth plus one otherwise; e.g. at depth 3 rendering "Owner", it gives 4 for
 * "Status" and 10 for "Owner".
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public class PagePropertiesRenderingContext extends PageContext {

	/**
	 * Depth cap read by AtlassianMetadataAccessor.getValue; a depth equal to it means no lookup.
	 */
	public static int MAX_NUM_ITERATIONS = 10;

	String propertyName;
	int iterations;

	public PagePropertiesRenderingContext(final ContentEntityObject entity, final String propertyName, final int iterations) {
		super(entity);
		this.propertyName = propertyName;
		this.iterations = iterations;
	}

	public int getNumberOfIterations(String propertyName) {
		if (propertyName.equals(this.propertyName)) {
			return MAX_NUM_ITERATIONS;
		}
		return iterations + 1;
	}
}
