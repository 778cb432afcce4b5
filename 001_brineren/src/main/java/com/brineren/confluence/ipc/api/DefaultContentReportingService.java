package com.brineren.confluence.ipc.api;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.workflow.ContentReportingService;

import org.springframework.stereotype.Component;

/**
 * The content reporting service of the public API, which the reporting bridge macro is built with.
 */
@Component("contentReportingService")
@ExportAsService
public class DefaultContentReportingService implements ContentReportingService {
}
