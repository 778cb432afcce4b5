package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.workflow.model.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The approvers an approval offers or gives (see {@link Approval#getSelector()}): either a
 * selection users choose approvers from, or approvers preassigned when the page enters the state.
 * Users and groups are kept by name (comma separated) and looked up when asked for; names that
 * are no user or group (e.g. value references) are left out.
 */
public class ApproverSelector implements Selectable.Selector, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(ApproverSelector.class);

    private final boolean selection;
    private final String userNames;
    private final String groupNames;
    private final int minimum;

    public ApproverSelector(boolean selection, String userNames, String groupNames, int minimum) {
        this.selection = selection;
        this.userNames = userNames;
        this.groupNames = groupNames;
        this.minimum = minimum;
    }

    /**
     * True when users choose the approvers; false when the approvers are preassigned.
     */
    public boolean isSelection() {
        return selection;
    }

    /**
     * The group names, comma separated, or null.
     */
    public String getGroupNames() {
        return groupNames;
    }

    private static UserAccessor getUserAccessor() {
        return (UserAccessor) ContainerManager.getComponent("userAccessor");
    }

    @Override
    public List<ConfluenceUser> getUsers() {
        List<ConfluenceUser> users = new ArrayList<>();
        UserAccessor userAccessor = getUserAccessor();
        if (userAccessor == null) {
            return users;
        }
        for (String name : MiscUtils.splitAndTrim(userNames)) {
            ConfluenceUser user = userAccessor.getUserByName(name);
            if (user == null) {
                log.debug("no user named {}", name);
            } else if (!users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        UserAccessor userAccessor = getUserAccessor();
        if (userAccessor == null) {
            return groups;
        }
        for (String name : MiscUtils.splitAndTrim(groupNames)) {
            Group group = userAccessor.getGroup(name);
            if (group == null) {
                log.debug("no group named {}", name);
            } else {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The approval's minimum number of approvers, at least one.
     */
    @Override
    public int getMinAssignees() {
        return Math.max(1, minimum);
    }

    /**
     * 0: no upper limit.
     */
    @Override
    public int getMaxAssignees() {
        return 0;
    }

    /**
     * Preassigned approvers are fixed; a selection is not.
     */
    @Override
    public boolean isFixed() {
        return !selection;
    }

    @Override
    public boolean isOneApproverOnly() {
        return false;
    }

    @Override
    public String toString() {
        return (selection ? "selection" : "preassigned") + "{users=" + userNames + ", groups=" + groupNames + "}";
    }
}
