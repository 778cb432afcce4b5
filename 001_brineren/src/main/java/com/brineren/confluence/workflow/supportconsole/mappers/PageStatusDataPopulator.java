/*
 * Reports a page's workflow status by calling a REST endpoint on the same Confluence instance
 * through a trusted request. The raw response text is stored in the status data. The base URL is
 * read from global settings on every call, and the trusted token is issued for a domain derived
 * from that URL's host. Any failure while building or sending the request is logged and becomes an
 * empty string rather than an exception.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageStatusData;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("pageStatusDataPopulator")
public class PageStatusDataPopulator implements SupportConsoleReportDataPopulator<PageStatusData, AbstractPage> {

    private static final Logger log = LoggerFactory.getLogger(PageStatusDataPopulator.class);
    private final TrustedRequestFactory<?> requestFactory;
    private final GlobalSettingsManager globalSettingsManager;

    public PageStatusDataPopulator(@ComponentImport @Qualifier("trustedRequestFactory")  TrustedRequestFactory requestFactory,
                                   @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager) {
        this.requestFactory = requestFactory;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public PageStatusData populateForTarget(AbstractPage target) {
        return PageStatusData.builder()
                .publishedPageStatus(getContentWorkflowStatus(target.getIdAsString()))
                .build();
    }

    /**
     * The page id is placed straight into the path, and the expand list asks for state, states,
     * approvals, actions and tasks in one response.
     */
    private String getContentWorkflowStatus(String pageId) {
        String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();
        String expand = "state,states,approvals,actions,tasks";
        String urlPath = baseUrl + "/rest/cw/1/content/" + pageId + "/status?expand=" + expand;
        // Stays empty if any step below throws, so callers receive "" for an unreachable or
        // failing endpoint.
        String response = "";
        try {
            TrustedRequest request = requestFactory.createTrustedRequest(Request.MethodType.GET, urlPath);
            request.addTrustedTokenAuthentication(getDomainName(baseUrl));
            response = request.execute();
        } catch (Exception e) {
            log.warn("Error doing Get request from {}", urlPath, e);
        }
        return response;
    }

    // Host of the base URL without a leading "www."
    private String getDomainName(String baseUrl) throws URISyntaxException {
        URI uri = new URI(baseUrl);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }
}
