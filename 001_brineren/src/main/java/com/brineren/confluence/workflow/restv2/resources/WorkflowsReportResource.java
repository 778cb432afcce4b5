/*
 * Serves a JSON report built from a CQL search. The search endpoint passes the query text, paging
 * values and expansion options to Confluence's CQL search service, then hands the resulting page
 * of results to the report builder and returns the report. Both constructors supply the same two
 * collaborators: one looks them up in the plugin container, the other receives them by Spring
 * injection. Any exception on that path becomes a 500 response whose body is the HTML-escaped
 * exception message.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.documentReport.DocumentReportBuilder;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/report")
public class WorkflowsReportResource
{

    private static final Logger log = LoggerFactory.getLogger(WorkflowsReportResource.class);
    private final CQLSearchService cqlSearchService;
    private final DocumentReportBuilder documentReportBuilder;

    /**
     * This no-argument constructor fetches both collaborators itself from the plugin container. It
     * asks for the report builder by the same bean name that the other constructor's qualifier
     * uses.
     */
    @Inject
    public WorkflowsReportResource()
    {
        cqlSearchService = PluginContainerManager.getComponent(CQLSearchService.class);
        documentReportBuilder = PluginContainerManager.getComponent("documentReportBuilder", DocumentReportBuilder.class);

    }

    /**
     * The Spring path. The qualifier name matches the lookup above, so both constructors resolve
     * the same builder bean.
     */
    @Autowired
    public WorkflowsReportResource(final @ComponentImport CQLSearchService cqlSearchService, final @Qualifier("documentReportBuilder") DocumentReportBuilder documentReportBuilder)
    {
        this.cqlSearchService = cqlSearchService;
        this.documentReportBuilder = documentReportBuilder;
    }

    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @ApiResponses({@ApiResponse(code = 500, message = "Exception when trying to retrieve data for DocumentReport")})
    public Response search(@QueryParam("cql") final String cql, @QueryParam("expand") final String expand, @QueryParam("start") final int start, @QueryParam("limit") final int limit)
    {
        try
        {
            final SearchPageResponse<SearchResult> search = cqlSearchService.search(cql, SearchOptions.buildDefault(), new SimplePageRequest(start, limit), CQLExpansionParser.parse(expand));
            final DocumentReport documentReport = documentReportBuilder.build(search);
            return Response.ok(documentReport).build();
        }
        catch (final Exception e)
        {
            // The exception comes after the four placeholder values, so SLF4J logs it with its
            // stack trace rather than filling a placeholder.
            log.error("Unable to retrieve data for DocumentReport CQL: {} , expand: {} , start: {} ,limit: {} ", cql, expand, start, limit, e);
            // Escaping the message keeps characters such as < and & from reaching the client raw.
            // A null message escapes to null, which leaves the body empty.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }
}
