/*
 * Contract for turning one Confluence event into an Activity; EventHistoryManager treats a null
 * return as "not handled" and tries the next mapper.
 */
package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflow.WorkflowUserException;

public interface EventActivityMapper {

    Activity map(ConfluenceEvent event) throws WorkflowUserException;

}
