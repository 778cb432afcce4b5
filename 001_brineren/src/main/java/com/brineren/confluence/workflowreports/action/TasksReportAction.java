/*
 * A space report action with no logic of its own: it requires only a resolved space and view
 * permission on it, and leaves rendering to its view.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;

public class TasksReportAction extends AbstractSpaceAction implements SpaceAware {


    public TasksReportAction() {
    }


    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }
}
