package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.CSVBuilder;

import org.jsoup.Jsoup;

/**
 * Provides activity processing for the Activity Report
 */
public interface PageActivityEntryProcessor {

	/**
	 * Keeps only the visible text. Jsoup decodes entities such as &amp; and collapses runs of
	 * whitespace.
	 */
	static String removeHtmlTags(String text) {
		return Jsoup.parse(text).text();
	}
	
	<E> void processEntry(CSVBuilder csv, AbstractPage page, E entry);
	
}
