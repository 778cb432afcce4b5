/*
 * Builds the search query for the current user and turns CQL search hits into per-content action
 * results. The constructor creates a fixed list of two mappers, PendingApprovalsMapper then
 * TasksMapper, which share one ObjectMapper. For each hit, every entry of the content's
 * "properties" metadata is offered to every mapper, and all of them write into one
 * ActionsSearchResult for that hit. Both interface methods read the current user from
 * AuthenticatedUserThreadLocal, so they need a request thread with a logged-in user.
 */
package com.brineren.confluence.documentActions.services;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActions.mappers.DocumentActionsMapper;
import com.brineren.confluence.documentActions.mappers.PendingApprovalsMapper;
import com.brineren.confluence.documentActions.mappers.TasksMapper;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.workflow.StateService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DocumentActionsServiceImpl implements DocumentActionsService {

    private static final Logger log = LoggerFactory.getLogger(DocumentActionsServiceImpl.class);

    /**
     * Filled only in the constructor, in the order pending approvals then tasks, and
     * applyJsonMappers calls the mappers in that order.
     */
    private final List<DocumentActionsMapper> mappers;

    public DocumentActionsServiceImpl(ApprovalAccessor approvalAccessor,
                                      @ComponentImport PageManager pageManager,
                                      StateService stateService,
                                      @ComponentImport UserAccessor userAccessor,
                                      @ComponentImport BootstrapManager bootstrapManager,
                                      WorkflowsFeatureManager workflowsFeatureManager,
                                      ComalaI18nBean comalaI18nBean) {
        // A single ObjectMapper instance is passed to both mappers.
        final ObjectMapper jsonMapper = new ObjectMapper();
        mappers = new ArrayList<>();

        mappers.add(new PendingApprovalsMapper(jsonMapper, approvalAccessor, pageManager, stateService, userAccessor));
        mappers.add(new TasksMapper(jsonMapper, pageManager, userAccessor, bootstrapManager, workflowsFeatureManager, comalaI18nBean));
    }


    @Override
    public SearchQuery buildSearchQuery(int start, int limit, String sortingFields, String sortingOrder, String type) {
        // Requires an authenticated user; the resource calls this only after checking that the
        // thread-local user is not null.
        String userKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
        SearchQuery.Builder searchBuilder = new SearchQuery.Builder()
                .withStart(start)
                .withPageLimit(limit)
                .withSortingFields(sortingFields)
                .withSortingOrder(sortingOrder)
                .withTypes(type)
                .withUserkey(userKey);

        return searchBuilder.build();
    }

    @Override
    public DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(SearchPageResponse<SearchResult> searchResults) {
        // Delegates to the overload below with the thread-local user, which becomes the
        // currentUser given to every mapper.
        return buildDocumentActionsSearchResultFrom(searchResults, AuthenticatedUserThreadLocal.get());
    }

    /**
     * Overload that takes the user explicitly instead of reading it from the request thread.
     */
    public DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(SearchPageResponse<SearchResult> searchResults, ConfluenceUser user) {
        final DocumentActionsSearchResult documentResult = initializeDocumentReport(searchResults);

        for (SearchResult result: searchResults) {
            // The cast assumes every hit's entity is a Content. The properties map is whatever the
            // content metadata holds under "properties" and may be null.
            Content contentEntity = (Content) result.getEntity();
            Map<String, JsonContentProperty> metadataProperties = (Map<String, JsonContentProperty>) contentEntity.getMetadata().get("properties");
            final ActionsSearchResult actionsSearchResult = new ActionsSearchResult();

            applyJsonMappers(mappers, user, contentEntity, metadataProperties, actionsSearchResult);

            // One ActionsSearchResult is added per hit, even when no mapper wrote to it, so the
            // list size always equals the number of hits in the response.
            documentResult.getActionsSearchResults().add(actionsSearchResult);
        }

        return documentResult;
    }

    private void applyJsonMappers(List<DocumentActionsMapper> mappers, ConfluenceUser currentUser,
                                  Content contentEntity, Map<String, JsonContentProperty> metadataProperties, ActionsSearchResult actionsSearchResult) {

        // Without properties, no mapper runs and the caller still adds the empty result for this
        // hit.
        if (Objects.isNull(metadataProperties)) {
            log.warn("the metadataProperties parameter should contain values but it's null.");
            return;
        }

        // Every property entry goes to every mapper. For example, 3 properties and the 2 mappers
        // give 6 map calls, all writing into the same actionsSearchResult.
        for(Map.Entry<String, JsonContentProperty> propertyNamePropertyDataEntry : metadataProperties.entrySet()) {
            mappers.forEach(mapper -> mapper.map(actionsSearchResult, currentUser, contentEntity, propertyNamePropertyDataEntry));
        }

    }

    private DocumentActionsSearchResult initializeDocumentReport(SearchPageResponse<SearchResult> searchResults) {
        DocumentActionsSearchResult documentActionsResult = new DocumentActionsSearchResult();
        // Start and limit come from the response's page request, not from the SearchQuery. With
        // the resource's call, start is 0.
        documentActionsResult.setStart(searchResults.getPageRequest().getStart());
        documentActionsResult.setLimit(searchResults.getPageRequest().getLimit());
        // Size counts the hits in this response, while totalSize is the total match count the
        // search reports.
        documentActionsResult.setSize(searchResults.size());
        documentActionsResult.setTotalSize(searchResults.totalSize());
        return documentActionsResult;
    }
}
