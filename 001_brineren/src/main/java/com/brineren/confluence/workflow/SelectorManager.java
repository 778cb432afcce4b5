package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Group;
import com.brineren.workflow.model.Selectable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Works out the approvers an approval's selector names: its users and the members of its groups,
 * active users only, each once.
 */
@Component
public class SelectorManager {

    private final UserAccessor userAccessor;
    private final UsersListResolver usersListResolver;

    public SelectorManager(@ComponentImport UserAccessor userAccessor, UsersListResolver usersListResolver) {
        this.userAccessor = userAccessor;
        this.usersListResolver = usersListResolver;
    }

    /**
     * The names of the users the selector requires, in the order the selector gives them (users
     * first, then group members). The value store is the page's, for selectors whose users depend
     * on the page.
     */
    public String[] getRequiredUsersNames(Selectable.Selector selector, ValueStore valueStore) {
        if (selector == null) {
            return new String[0];
        }
        Set<String> names = new LinkedHashSet<>();
        List<ConfluenceUser> users = selector.getUsers() == null ? new ArrayList<>() : selector.getUsers();
        for (ConfluenceUser user : users) {
            if (user != null && !userAccessor.isDeactivated(user)) {
                names.add(user.getName());
            }
        }
        List<Group> groups = selector.getGroups() == null ? new ArrayList<>() : selector.getGroups();
        for (Group group : groups) {
            if (group != null) {
                names.addAll(usersListResolver.getUsersFromGroup(group.getName(), null));
            }
        }
        return names.toArray(new String[0]);
    }
}
