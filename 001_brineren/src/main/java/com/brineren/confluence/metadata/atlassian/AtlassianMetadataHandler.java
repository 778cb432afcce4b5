/*
 * Contract for writing a page's workflow state into its status metadata, reporting whether
 * anything changed.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.PageWorkflows;

public interface AtlassianMetadataHandler {

	boolean updateProperties(final AbstractPage page, PageWorkflows pageWorkflows);
}
