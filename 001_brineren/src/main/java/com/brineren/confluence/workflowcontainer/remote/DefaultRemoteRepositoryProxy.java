/*
 * Fetches a catalogue of workflows with an HTTP GET to a fixed exchange servlet, parses the XML
 * reply into a RemoteWorkflowsRepository and keeps it in memory for four hours.
 * getRemoteRepository chooses between the cached copy and a reload. A reload runs
 * getRepositoryUrl, readContent with getBodyFromResponse, and parse(InputStream), then stamps a
 * localized status text. The expiry instant lives in Bandana under a global context, while the
 * parsed repository lives in this instance's field, so both must agree before the cache is used.
 * Fetch and parse failures end in a repository with no date and an error status rather than an
 * exception.
 */
package com.brineren.confluence.workflowcontainer.remote;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.ApprovalCheckDecorator;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
public class DefaultRemoteRepositoryProxy implements RemoteRepositoryProxy {

    private final static Logger log = LoggerFactory.getLogger(DefaultRemoteRepositoryProxy.class);
    private static final String REFRESH_KEY = "com.brineren.workflow.repository.refresh";
    private static final ConfluenceBandanaContext CONTEXT = new ConfluenceBandanaContext();
    /**
     * Cache lifetime: 1000 * 60 * 60 * 4 = 14,400,000 ms.
     */
    private static final long TTL = 1000 * 60 * 60 * 4; //4 hours
    private static final String REPOSITORY_URL = "https://exchange.workflows.example/plugins/servlet/workflowsrepository";
    /**
     * Holds the last loaded result and is replaced on each reload; it is read and written only
     * inside synchronized getRemoteRepository, directly or through loadRepository.
     */
    private RemoteWorkflowsRepository repository;
    private final BandanaManager bandanaManager;
    private final RequestFactory<?> requestFactory;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final ApprovalCheckDecorator approvalCheckDecorator;
    private final AdhocWorkflowsLicenseManager licenseManager;
    private final ComalaI18nBean comalaI18nBean;


    public DefaultRemoteRepositoryProxy(final @ComponentImport BandanaManager bandanaManager,
                                        final @ComponentImport @Qualifier("requestFactory") RequestFactory<?> requestFactory,
                                        final WorkflowConfigurationManager workflowConfigurationManager,
                                        final ApprovalCheckDecorator approvalCheckDecorator,
                                        final AdhocWorkflowsLicenseManager licenseManager, final ComalaI18nBean comalaI18nBean) {

        this.bandanaManager = bandanaManager;
        this.requestFactory = requestFactory;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.approvalCheckDecorator = approvalCheckDecorator;
        this.licenseManager = licenseManager;
        this.comalaI18nBean = comalaI18nBean;

    }

    /**
     * Synchronized so concurrent callers do not start parallel loads or see the field half
     * replaced. The cache is used only when forceLoad is false, a repository exists and now is at
     * or before the stored expiry. A missing or unreadable expiry reads as 0 and so forces a load.
     * Callers get a clone, not the cached object.
     */
    @Override
    public synchronized RemoteWorkflowsRepository getRemoteRepository(boolean forceLoad) {
        if (!forceLoad && repository != null && System.currentTimeMillis() <= getRefreshTime()) {
            return (RemoteWorkflowsRepository) repository.clone();
        }
        // The expiry is pushed forward before loading, so a failed load also stays cached for the
        // full TTL unless forceLoad is passed.
        resetRefreshTime();
        loadRepository();
        if (repository == null) {
            repository = new RemoteWorkflowsRepository(new java.util.Date(), false);
        }
        return (RemoteWorkflowsRepository) repository.clone();
    }

    /**
     * Replaces the field with the parsed result plus an ok status carrying the repository date and
     * the current time, both formatted by the decorator. On a WorkflowException from fetching or
     * parsing, it stores an empty repository with a null date and an error status naming the base
     * URL without its query.
     */
    private void loadRepository() {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(readContent(getRepositoryUrl()));
            repository = parse(is);
            repository.setStatus(comalaI18nBean.getText("com.brineren.workflow.repository.status.ok",
                new Object[]{approvalCheckDecorator.decorateDateTimePretty(repository.getDate()), approvalCheckDecorator.decorateDateTimePretty(new java.util.Date())}));
        } catch (WorkflowException e) {
            log.error("Could not be possible {}", e.getMessage());
            repository = new RemoteWorkflowsRepository(null, false);
            repository.setStatus(comalaI18nBean.getText("com.brineren.workflow.repository.status.error",
                new Object[]{REPOSITORY_URL}));
        }
    }

    /**
     * Builds the query from the plugin version and the licence. Any licence type other than
     * COMMERCIAL or ACADEMIC, null included, adds trial=true; on such a licence, 10 users or fewer
     * also adds starter=true. With 8 users on a trial licence the URL ends ?version=<plugin
     * version>&trial=true&starter=true; with 11 users it stops after trial=true.
     */
    private String getRepositoryUrl() {
        LicenseType licenseType = licenseManager.getLicenseType();
        StringBuilder sb = new StringBuilder(REPOSITORY_URL);
        sb.append("?version=" + workflowConfigurationManager.getConfiguration().getPluginVersionNumber());
        if (licenseType != LicenseType.COMMERCIAL && licenseType != LicenseType.ACADEMIC) {
            sb.append("&trial=true");
            if (workflowConfigurationManager.getConfiguration().getConfluenceUsers() <= 10) {
                sb.append("&starter=true");
            }
        }
        return sb.toString();
    }

    /**
     * Every exception, including the WorkflowException thrown below, is rewrapped as a
     * WorkflowException holding only the message.
     */
    private byte[] readContent(final String url) throws WorkflowException {
        try {
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.GET, url);
            byte[] content = request.executeAndReturn(response -> {
                return getBodyFromResponse(response, url);
            });
            // a failed response yields no content
            if (content == null) {
                // getBodyFromResponse signals every failure by returning null.
                throw new WorkflowException("No content from " + url);
            }
            return content;
        } catch (Exception e) {
            throw new WorkflowException(e.getMessage());
        }
    }

    /**
     * Reads the body first so it can be logged at debug level with the status and headers. Only
     * 404, 405 and 500 count as errors; any other status, such as 403 or 503, hands its body on as
     * content. Errors are caught here and turned into null, which readContent converts back into a
     * WorkflowException.
     */
    private byte[] getBodyFromResponse(Response response, final String url) {
        try {
            String body = response.getResponseBodyAsString();
            log.debug("Response status {} , Response Headers {} ,ResponseBody {} ,", response.getStatusCode(), response.getHeaders(), body);
            if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new WorkflowException("not found: " + url);
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                throw new WorkflowException("not permitted: " + url);
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new WorkflowException("Error accessing " + url + ": " + response.getStatusText());
            }
            // The decoded string is re-encoded as UTF-16 bytes, which Java prefixes with a byte
            // order mark, for the byte-stream parser.
            return body.getBytes(StandardCharsets.UTF_16);
        } catch (Exception e) {
            log.error("error getting json from entity", e);
            return null;
        }
    }

    /**
     * Stores now plus TTL as a decimal string; the method is public, so code outside this class
     * can also move the expiry.
     */
    public void resetRefreshTime() {
        setValue(REFRESH_KEY, Long.toString(System.currentTimeMillis() + TTL));
    }

    /**
     * Returns 0 when the key is absent or not a number, which makes any current time count as
     * expired.
     */
    public long getRefreshTime() {
        String value = getValue(REFRESH_KEY);
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private String getValue(String key) {
        return (String) bandanaManager.getValue(CONTEXT, key);
    }

    private void setValue(final String key, final String value) {
        bandanaManager.setValue(CONTEXT, key, value);
    }

    /**
     * Parses XML held in a String with the same converter and parser setup as the stream variant;
     * on failure it logs the whole input at debug level before throwing.
     */
    public RemoteWorkflowsRepository parse(String xml) throws WorkflowException {
        try {
            RemoteRepositoryConverter converter = new RemoteRepositoryConverter();
            SAXParser parser = getParser();
            parser.parse(new InputSource(new StringReader(xml)), converter);
            return converter.getRepository();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(xml);
            }
            throw new WorkflowException("Parsing error: " + e.getMessage());
        }
    }

    private RemoteWorkflowsRepository parse(InputStream is) throws WorkflowException {
        try {
            RemoteRepositoryConverter converter = new RemoteRepositoryConverter();
            SAXParser parser = getParser();
            parser.parse(is, converter);
            return converter.getRepository();
        } catch (Exception e) {
            throw new WorkflowException("Parsing error: " + e.getMessage());
        }
    }

    /**
     * Creates a fresh factory per call, non-validating and not namespace aware, so the converter
     * receives element names in qName as written. setFeature throws for a feature the underlying
     * implementation does not recognise, and both parse methods turn that into a parse
     * WorkflowException.
     */
    private SAXParser getParser() throws SAXException, ParserConfigurationException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(false);
        // do not resolve external entities or DTDs
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxParserFactory.newSAXParser();
    }
}
