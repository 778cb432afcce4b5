package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

/**
 * Provides CSV generation for the Activity Report
 */
public interface PageActivityCsvService<T> {
	
	/**
	 * Returns the whole CSV text for the page's entries. The config supplies the locale and
	 * whether version lookups are skipped.
	 */
	String getPageActivityFileContent(List<T> entries, AbstractPage page, PageActivityCsvConfig pageActivityCsvConfig);
	
}
