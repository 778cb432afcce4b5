/*
 * Checks whether the logged-in user belongs to any group in a comma-separated list held as the
 * condition's value. The list's references are resolved through the value store first. The test
 * takes the user from the current thread and the user accessor from the Spring container. It then
 * stops at the first group where membership holds.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;

/**
 * Holds when the current user belongs to one of the listed groups (comma separated). The type
 * names the parameter it is written with: "group", or "allowedassigngroups" for who may assign.
 */
public class GroupCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "group";
    public static final String ALLOWED_ASSIGN_TYPE = "allowedassigngroups";

    /**
     * Returned by getType, so one class serves both the TYPE and ALLOWED_ASSIGN_TYPE parameters.
     */
    private final String type;

    public GroupCondition(String type, boolean negate, String groups) {
        super(negate, groups);
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    protected boolean test(ValueStore valueStore) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        // A missing user, accessor or group list makes the test itself false.
        if (user == null || userAccessor == null || getValue() == null) {
            return false;
        }
        // Without a value store the raw list is split; otherwise references in it are replaced
        // before splitting.
        String groups = valueStore == null ? getValue() : valueStore.replaceReferences(getValue());
        for (String name : MiscUtils.splitAndTrim(groups)) {
            // Group is built as a lambda supplying only the name, so membership is looked up by
            // group name alone.
            Group group = () -> name;
            if (userAccessor.hasMembership(group, user)) {
                return true;
            }
        }
        return false;
    }
}
