/*
 * Joins the state event with the workflow task event. It narrows getTask to PageTask and adds
 * access to the page.
 */
package com.brineren.confluence.tasks.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.tasks.model.PageTask;

public interface TaskEvent extends
                   StateEvent,
                   com.brineren.workflow.event.TaskEvent {
    @Override
    PageTask getTask();

    AbstractPage getAbstractPage();

}
