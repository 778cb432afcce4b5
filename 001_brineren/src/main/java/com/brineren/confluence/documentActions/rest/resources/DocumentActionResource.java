/*
 * Serves a JSON GET endpoint that lists document actions for the logged-in user. The request
 * parameters go to DocumentActionsService.buildSearchQuery, and the query's CQL and expand list
 * are run through the CQL search service in a single page. The hits go back to the service to
 * become a DocumentActionsSearchResult. Two presenters then turn that into the
 * DocumentActionsReport that is returned. Anonymous callers get an empty report, and any exception
 * becomes a 500 response carrying the escaped message.
 */
package com.brineren.confluence.documentActions.rest.resources;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.UnrestrictedAccess;
import com.brineren.confluence.documentActions.presenter.PaginatingAndSortingActionsPresenter;
import com.brineren.confluence.documentActions.presenter.SingleListActionsPresenter;
import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.DocumentActionsService;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.cql.CQLExpansionParser;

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

@Path(value = "/report/documentactions")
public class DocumentActionResource
{

    private static final Logger log = LoggerFactory.getLogger(DocumentActionResource.class);
    private final CQLSearchService cqlSearchService;
    private final DocumentActionsService documentActionsService;

    // Looks the services up from the plugin container
    @Inject
    public DocumentActionResource()
    {
        cqlSearchService = PluginContainerManager.getComponent(CQLSearchService.class);
        documentActionsService = PluginContainerManager.getComponent(DocumentActionsService.class);
    }

    /**
     * Takes both services directly and sets the same two fields that the no-argument constructor
     * fills from the plugin container.
     */
    @Autowired
    public DocumentActionResource(@ComponentImport CQLSearchService cqlSearchService, DocumentActionsService documentActionsService)
    {
        this.cqlSearchService = cqlSearchService;
        this.documentActionsService = documentActionsService;
    }

    @Produces({ MediaType.APPLICATION_JSON })
    @UnrestrictedAccess
    @com.atlassian.annotations.security.UnrestrictedAccess
    @GET
    @ApiResponses(
            @ApiResponse( code = 500,
                    message = "Exception when trying to retrieve data for Document Actions"))
    public Response search(@QueryParam("start")           int    start,
                           @QueryParam("limit")           int    limit,
                           @QueryParam("sortingFields")   String sortingFields,
                           @QueryParam("sortingOrder")    String sortingOrder,
                           @QueryParam("type")            String type) {
        try {
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // With no authenticated user the method skips the search and returns an empty report
            // with status 200, not an error status. buildSearchQuery reads the thread-local user
            // and needs this check to have passed.
            if (user != null) {

                SearchQuery searchQuery = documentActionsService.buildSearchQuery(start, limit, sortingFields, sortingOrder, type);

                // The search always asks for offset 0 and Integer.MAX_VALUE results, so the start
                // and limit from the request do not reach the search call. They stay inside
                // searchQuery, which is handed to PaginatingAndSortingActionsPresenter in
                // applyPresenters.
                SearchPageResponse<SearchResult> searchResults = cqlSearchService.search(searchQuery.getCql(),
                                                                                         SearchOptions.buildDefault(),
                                                                                         new SimplePageRequest(0, Integer.MAX_VALUE),
                                                                                         CQLExpansionParser.parse(searchQuery.getExpand()));

                DocumentActionsSearchResult documentsActionsResult = documentActionsService.buildDocumentActionsSearchResultFrom(searchResults);

                return Response.ok(applyPresenters(searchQuery, documentsActionsResult)).build();
            }
            DocumentActionsReport documentActionsReport = new DocumentActionsReport();

            return Response.ok(documentActionsReport).build();
        } catch(Exception e){
            log.error("Unable to retrieve data for Document Action start: {}", start, e);
            // The exception message is HTML-escaped before it becomes the response body, and the
            // full exception goes only to the log.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }

    /**
     * The order is fixed: SingleListActionsPresenter builds the report from the search result, and
     * the pagination and sorting presenter then works on that report. It is not given the raw
     * result.
     */
    private DocumentActionsReport applyPresenters(SearchQuery searchQuery, DocumentActionsSearchResult documentsActionsResult) {
        SingleListActionsPresenter singleListActionsPresenter = new SingleListActionsPresenter();
        PaginatingAndSortingActionsPresenter paginationSortingPresenter = new PaginatingAndSortingActionsPresenter(searchQuery);
        DocumentActionsReport documentActionsReport = singleListActionsPresenter.present(documentsActionsResult);
        return paginationSortingPresenter.present(documentActionsReport);
    }

}
