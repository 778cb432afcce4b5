// Stand-in for atlassian-user's group manager: a group by name.
package com.atlassian.user;

public interface GroupManager {
    /** the group of that name, or null when there is none */
    Group getGroup(String groupName) throws EntityException;
}
