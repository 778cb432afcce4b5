package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Turns a users value of workflow markup into users or groups. A value is a comma separated list;
 * each item is a value reference ({@code @name@}, resolved through the page's value store and
 * possibly giving a list itself), a user name, a user key or a group name (which stands for its
 * members). Deactivated users are left out, and each user is given once, in the order named.
 */
@Component
public class UsersListResolver {
    private static final Logger log = LoggerFactory.getLogger(UsersListResolver.class);

    static final String UNKNOWN_USER_KEY = "com.brineren.workflow.users.unknown";
    static final String UNKNOWN_GROUP_KEY = "com.brineren.workflow.groups.unknown";
    static final String TOO_MANY_USERS_KEY = "com.brineren.workflow.users.too.many";

    private final UserAccessor userAccessor;
    private final WorkflowAdvancedConfigurationManager advancedConfigurationManager;

    public UsersListResolver(@ComponentImport UserAccessor userAccessor,
                             WorkflowAdvancedConfigurationManager advancedConfigurationManager) {
        this.userAccessor = userAccessor;
        this.advancedConfigurationManager = advancedConfigurationManager;
    }

    public ConfluenceUser[] getValueAsUsers(ValueStore valueStore, AbstractPage page, String value) throws WorkflowUserException {
        return getValueAsUsers(valueStore, page, value, false, false);
    }

    /**
     * @param limited with true, more users than the configured maximum of handled users is an error
     */
    public ConfluenceUser[] getValueAsUsers(ValueStore valueStore, AbstractPage page, String value, boolean limited) throws WorkflowUserException {
        return getValueAsUsers(valueStore, page, value, limited, false);
    }

    /**
     * @param limited with true, more users than the configured maximum of handled users is an error
     * @param strict  with true, an item that is neither a user nor a group is an error; otherwise it
     *                is logged and skipped
     * @return the users, empty for a blank value
     */
    public ConfluenceUser[] getValueAsUsers(ValueStore valueStore, AbstractPage page, String value, boolean limited, boolean strict) throws WorkflowUserException {
        Map<String, ConfluenceUser> users = new LinkedHashMap<>();
        for (String item : resolveItems(valueStore, value)) {
            ConfluenceUser user = findUser(item);
            if (user != null) {
                addActive(users, user);
                continue;
            }
            Group group = userAccessor.getGroup(item);
            if (group != null) {
                for (String memberName : userAccessor.getMemberNamesAsList(group)) {
                    ConfluenceUser member = userAccessor.getUserByName(memberName);
                    if (member != null) {
                        addActive(users, member);
                    }
                }
                continue;
            }
            if (strict) {
                throw new WorkflowUserException(UNKNOWN_USER_KEY, item);
            }
            log.warn("'" + item + "' is neither a user nor a group" + (page != null ? " on " + page : ""));
        }
        if (limited && users.size() > advancedConfigurationManager.getMaxHandledUsers()) {
            throw new WorkflowUserException(TOO_MANY_USERS_KEY, advancedConfigurationManager.getMaxHandledUsers());
        }
        return users.values().toArray(new ConfluenceUser[0]);
    }

    /**
     * The keys of the users the value stands for.
     */
    public String[] getValueAsUserKeys(ValueStore valueStore, AbstractPage page, String value) throws WorkflowUserException {
        ConfluenceUser[] users = getValueAsUsers(valueStore, page, value);
        String[] keys = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            keys[i] = users[i].getKey().getStringValue();
        }
        return keys;
    }

    /**
     * The groups the value names; an item that is no group is an error.
     */
    public List<Group> getValueAsGroups(ValueStore valueStore, String value) throws WorkflowUserException {
        List<Group> groups = new ArrayList<>();
        for (String item : resolveItems(valueStore, value)) {
            Group group = userAccessor.getGroup(item);
            if (group == null) {
                throw new WorkflowUserException(UNKNOWN_GROUP_KEY, item);
            }
            if (groups.stream().noneMatch(g -> g.getName().equals(group.getName()))) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The names of the active members of a group, at most limit of them (null: the configured
     * maximum of handled users). An unknown group has no members.
     */
    public List<String> getUsersFromGroup(String groupName, Integer limit) {
        int max = limit != null ? limit : advancedConfigurationManager.getMaxHandledUsers();
        List<String> names = new ArrayList<>();
        Group group = userAccessor.getGroup(groupName);
        if (group == null) {
            return names;
        }
        for (String memberName : userAccessor.getMemberNamesAsList(group)) {
            if (names.size() >= max) {
                log.warn("group " + groupName + " has more than " + max + " members, the rest are left out");
                break;
            }
            if (!userAccessor.isDeactivated(memberName)) {
                names.add(memberName);
            }
        }
        return names;
    }

    /**
     * The users of a comma separated list of user names or keys; unknown names are left out.
     */
    public List<ConfluenceUser> getAsUsers(String names) {
        List<ConfluenceUser> users = new ArrayList<>();
        for (String name : MiscUtils.splitAndTrim(names)) {
            ConfluenceUser user = findUser(name);
            if (user != null && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    private List<String> resolveItems(ValueStore valueStore, String value) throws WorkflowUserException {
        List<String> items = new ArrayList<>();
        if (StringUtils.isBlank(value)) {
            return items;
        }
        String resolved = value;
        if (valueStore != null && value.indexOf('@') >= 0) {
            resolved = valueStore.replaceReferences(value);
        }
        for (String item : MiscUtils.splitAndTrim(resolved)) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    private ConfluenceUser findUser(String nameOrKey) {
        if (StringUtils.isBlank(nameOrKey)) {
            return null;
        }
        ConfluenceUser user = userAccessor.getUserByName(nameOrKey);
        if (user == null) {
            user = userAccessor.getUserByKey(new UserKey(nameOrKey));
        }
        return user;
    }

    private void addActive(Map<String, ConfluenceUser> users, ConfluenceUser user) {
        if (!userAccessor.isDeactivated(user)) {
            users.putIfAbsent(user.getName(), user);
        }
    }
}
