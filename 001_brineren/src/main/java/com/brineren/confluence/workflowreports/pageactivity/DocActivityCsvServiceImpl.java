package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflowreports.ReportDateFormatter;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * CSV of a page's document activity (the activity records, page edits and comments), one row per
 * activity in the given order, through PageActivityCsvEntryProcessorAO.
 */
@Component
public class DocActivityCsvServiceImpl implements PageActivityCsvService<Activity> {

	/**
	 * One processor reused by every call; each call sets its config first.
	 */
	private final PageActivityCsvEntryProcessorAO processor;

	public DocActivityCsvServiceImpl(@ComponentImport LocaleManager localeManager,
	                                 @ComponentImport PageManager pageManager,
	                                 @ComponentImport final I18nResolver i18nResolver) {
		processor = new PageActivityCsvEntryProcessorAO(pageManager, new ReportDateFormatter(localeManager), i18nResolver);
	}

	/**
	 * An empty list gives an empty text without header row, as the legacy CSV does.
	 */
	@Override
	public synchronized String getPageActivityFileContent(final List<Activity> entries, final AbstractPage page, final PageActivityCsvConfig pageActivityCsvConfig) {
		processor.setPageActivityCsvConfig(pageActivityCsvConfig);
		if (entries.isEmpty()) {
			return "";
		}
		final CSVBuilder csv = new CSVBuilder();
		processor.generateHeaders(csv);
		for (final Activity entry : entries) {
			processor.processEntry(csv, page, entry);
		}
		return csv.get();
	}
}
