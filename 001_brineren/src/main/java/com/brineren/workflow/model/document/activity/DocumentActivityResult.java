package com.brineren.workflow.model.document.activity;

import java.util.List;

/**
 * One page of document activity, in the order the query asked for. It is returned as is to REST
 * clients, so its implementation's getters make the JSON.
 */
public interface DocumentActivityResult {
    /**
     * @return The activities of this page of results
     */
    List<?> getActivities();
}
