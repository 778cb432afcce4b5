package com.brineren.confluence.documentActivity.service;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResultMetadata;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.workflow.model.document.activity.DocumentActivityQuery;
import com.brineren.workflow.model.document.activity.DocumentActivityResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The public document activity service, exported for other apps and used by the public REST
 * endpoints. It returns workflow activity only (no page edits or comments): the query's order,
 * page and filters are kept, and its scope becomes the given pages or spaces.
 */
@Component
@ExportAsService
public class DefaultDocumentActivityService implements com.brineren.workflow.DocumentActivityService {

    private final DocumentActivityService documentActivityService;

    public DefaultDocumentActivityService(DocumentActivityService documentActivityService) {
        this.documentActivityService = documentActivityService;
    }

    /**
     * No pages give no activity.
     */
    @Override
    public DocumentActivityResult getPagesActivity(List<Long> pageIds, DocumentActivityQuery query) {
        if (pageIds == null || pageIds.isEmpty()) {
            return emptyResult();
        }
        return documentActivityService.getPublicActivity(toInternalQuery(query, new DocumentActivityQueryScope(pageIds, null)));
    }

    /**
     * No spaces give no activity (an empty scope would otherwise select every space).
     */
    @Override
    public DocumentActivityResult getSpacesActivity(List<String> spaceKeys, DocumentActivityQuery query) {
        if (spaceKeys == null || spaceKeys.isEmpty()) {
            return emptyResult();
        }
        return documentActivityService.getPublicActivity(toInternalQuery(query, new DocumentActivityQueryScope(null, spaceKeys)));
    }

    private static DocumentActivityResult emptyResult() {
        return com.brineren.confluence.documentActivity.service.model.DocumentActivityResult.builder()
                .activities(new ArrayList<>())
                .metadata(DocumentActivityResultMetadata.builder().hasMoreResults(false).resultSize(0).build())
                .build();
    }

    /**
     * Filters of another type than the service's are left out; the actor list is copied, as the
     * search changes it.
     */
    private static InternalDocumentActivityQuery toInternalQuery(DocumentActivityQuery query, DocumentActivityQueryScope scope) {
        InternalDocumentActivityQuery internalQuery = new InternalDocumentActivityQuery();
        InternalDocumentActivityQueryFilter filter = new InternalDocumentActivityQueryFilter();
        if (query != null) {
            internalQuery.setOrder(query.getOrder());
            internalQuery.setOffset(query.getOffset());
            internalQuery.setLimit(query.getLimit());
            if (query.getFilters() instanceof InternalDocumentActivityQueryFilter) {
                InternalDocumentActivityQueryFilter given = (InternalDocumentActivityQueryFilter) query.getFilters();
                filter.setFromDate(given.getFromDate());
                filter.setToDate(given.getToDate());
                filter.setStateNames(given.getStateNames());
                filter.setTypes(given.getTypes());
                filter.setActors(given.getActors() != null ? new ArrayList<>(given.getActors()) : null);
                filter.setParticipants(given.getParticipants());
            }
        }
        filter.setScope(scope);
        internalQuery.setFilters(filter);
        return internalQuery;
    }
}
