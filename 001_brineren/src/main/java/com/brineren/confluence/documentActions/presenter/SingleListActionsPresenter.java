/*
 * Flattens a DocumentActionsSearchResult into a DocumentActionsReport with one entry per action.
 * Start and limit come from the search result unchanged, while the search result's own size and
 * totalSize are not read.
 */
package com.brineren.confluence.documentActions.presenter;

import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;

/**
 * Puts the actions of all hits in one list, in the order of the hits, each action with its content; the totals
 * count actions, not hits.
 */
public class SingleListActionsPresenter {

    public DocumentActionsReport present(DocumentActionsSearchResult searchResult) {
        DocumentActionsReport report = new DocumentActionsReport();
        // A hit with no actions adds no entry.
        for (ActionsSearchResult result : searchResult.getActionsSearchResults()) {
            for (ActionsSearchResult.Action action : result.getActions()) {
                DocumentActionsReport.Entry entry = new DocumentActionsReport.Entry();
                entry.setType(action.getType());
                entry.setName(action.getName());
                entry.setDetails(action.getDetails());
                entry.setState(action.getState());
                entry.setDueDate(action.getDueDate());
                entry.setAssignedBy(action.getAssignedBy());
                entry.setAssignmentDate(action.getAssignmentDate());
                // Every entry of one hit repeats that hit's content id, title, url and space.
                entry.setContentId(result.getContentId());
                entry.setTitle(result.getTitle());
                entry.setUrl(result.getUrl());
                entry.setSpaceKey(result.getSpaceKey());
                entry.setSpaceName(result.getSpaceName());
                report.getActions().add(entry);
            }
        }
        // Paging is passed through as the search reported it.
        report.setStart(searchResult.getStart());
        report.setLimit(searchResult.getLimit());
        // Both counts are the number of entries built here. For example, hits with 2, 0 and 1
        // actions give size 3 and totalSize 3.
        report.setSize(report.getActions().size());
        report.setTotalSize(report.getActions().size());
        return report;
    }
}
