/*
 * Gives access to a Selector that lists candidate users and groups, minimum and maximum assignee
 * counts, and fixed and single-approver flags.
 */
package com.brineren.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;

import java.util.List;

public interface Selectable
{
    /**
     * @return All possible selections
     */
    Selector getSelector();

    public interface Selector
    {
        List<ConfluenceUser> getUsers();

        List<Group> getGroups();

        int getMinAssignees();

        int getMaxAssignees();

        boolean isFixed();

        boolean isOneApproverOnly();
    }
}
