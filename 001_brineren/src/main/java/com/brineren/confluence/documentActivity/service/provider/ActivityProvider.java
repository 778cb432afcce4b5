package com.brineren.confluence.documentActivity.service.provider;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.List;

/**
 * One source of document activity. The service merges the activities of every provider, then sorts
 * and cuts them to the query's page.
 */
public interface ActivityProvider {

    /**
     * The activities of the query's scope that pass its filters, in no particular order.
     */
    List<Activity> get(InternalDocumentActivityQuery query);
}
