/*
 * Builds the Activity Report CSV by running one shared legacy processor over all entries, writing
 * the header row first and then each entry's rows in list order.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("pageActivityCsvService")
public class PageActivityCsvServiceImpl implements PageActivityCsvService<ActivityReportEntry> {
	
	private static final Logger log = LoggerFactory.getLogger(PageActivityCsvServiceImpl.class);
	
	private final PageActivityCsvProcessor legacyProcessor;
	
	public PageActivityCsvServiceImpl(@ComponentImport LocaleManager localeManager,
	                              	  @ComponentImport PageManager pageManager,
	                              	  @ComponentImport final I18nResolver i18nResolver) {
		
		// The formatter and processor are created once and reused for every report.
		final ReportDateFormatter dateFormatter = new ReportDateFormatter(localeManager);
		legacyProcessor = new PageActivityCsvEntryProcessorLegacy(pageManager, dateFormatter, i18nResolver);
	}
	
	@Override
	public synchronized String getPageActivityFileContent(final List<ActivityReportEntry> entries, final AbstractPage page, final PageActivityCsvConfig pageActivityCsvConfig) {
		legacyProcessor.setPageActivityCsvConfig(pageActivityCsvConfig);
		
		// An empty list yields an empty string with no header row, but the config has already been
		// set on the processor.
		if (entries.isEmpty()) {
			return "";
        }
		
		final CSVBuilder csv = new CSVBuilder();
		legacyProcessor.generateHeaders(csv);
		for (final ActivityReportEntry entry : entries) {
			legacyProcessor.processEntry(csv, page, entry);
		}
		return csv.get();
	}
}
