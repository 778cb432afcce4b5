package com.brineren.confluence.workflowreports.pageactivity;

import java.util.Locale;

import lombok.Builder;
import lombok.Getter;

/**
 * Options of one CSV export of a page's activity: the language of its texts (null: the default
 * one) and whether the id of each row's page version is left out rather than looked up.
 */
@Getter
@Builder
public class PageActivityCsvConfig {
    private final Locale locale;
    private final boolean skipOtherVersion;
}
