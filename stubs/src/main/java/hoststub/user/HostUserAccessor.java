// Stand-in for Confluence's user accessor: users and groups in memory. A user signs in with the user's name as
// the password.
package hoststub.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostUserAccessor implements UserAccessor {
    private final Map<String, HostUser> usersByName = new ConcurrentHashMap<>();
    private final Map<UserKey, HostUser> usersByKey = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> membersByGroup = new ConcurrentHashMap<>();

    public synchronized HostUser addUser(String name, String fullName, String email) {
        if (usersByName.containsKey(name)) {
            throw new IllegalArgumentException("user " + name + " exists");
        }
        HostUser user = new HostUser(new UserKey(String.format("%032x", usersByName.size() + 1)), name, fullName, email);
        usersByName.put(name, user);
        usersByKey.put(user.getKey(), user);
        return user;
    }

    public HostGroup addGroup(String name) {
        membersByGroup.putIfAbsent(name, ConcurrentHashMap.newKeySet());
        return new HostGroup(name);
    }

    public void addMembership(String groupName, String userName) {
        if (getUserByName(userName) == null) {
            throw new IllegalArgumentException("no user " + userName);
        }
        Set<String> members = membersByGroup.get(groupName);
        if (members == null) {
            throw new IllegalArgumentException("no group " + groupName);
        }
        members.add(userName);
    }

    /** every user of the host */
    public java.util.List<HostUser> getUsers() {
        return new java.util.ArrayList<>(usersByName.values());
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : usersByName.get(name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : usersByKey.get(key);
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return getUserByKey(key);
    }

    @Override
    public boolean hasMembership(Group group, User user) {
        return group != null && user != null && hasMembership(group.getName(), user.getName());
    }

    /**
     * Nobody is ever deactivated in this stub, unlike Confluence, where a disabled account reports
     * as deactivated.
     */
    @Override
    public boolean isDeactivated(String name) {
        return false;
    }

    @Override
    public boolean isDeactivated(User user) {
        return false;
    }

    @Override
    public boolean authenticate(String name, String password) {
        // Unlike Confluence, which checks the password held by the user directory, this stub
        // accepts an existing user's own name as the password.
        return getUserByName(name) != null && name.equals(password);
    }

    @Override
    public boolean hasMembership(String groupName, String userName) {
        Set<String> members = groupName == null ? null : membersByGroup.get(groupName);
        return members != null && userName != null && members.contains(userName);
    }

    @Override
    public Group getGroup(String name) {
        return name != null && membersByGroup.containsKey(name) ? new HostGroup(name) : null;
    }

    @Override
    public java.util.List<String> getMemberNamesAsList(Group group) {
        Set<String> members = group == null ? null : membersByGroup.get(group.getName());
        return members == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(new java.util.TreeSet<>(members));
    }

    @Override
    public int countLicenseConsumingUsers() {
        // This stub counts every user it holds, while Confluence counts only the users who have
        // permission to use the site.
        return usersByName.size();
    }

    @Override
    public com.atlassian.confluence.user.ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        // the host keeps no per-user settings: every user sees the host's default time zone
        return new com.atlassian.confluence.user.ConfluenceUserPreferences(user, com.atlassian.confluence.core.TimeZone.getDefault());
    }

    private final Map<String, HostUserPreferences> preferencesByName = new ConcurrentHashMap<>();

    @Override
    public com.atlassian.core.user.preferences.UserPreferences getUserPreferences(User user) {
        return user == null ? new HostUserPreferences() : preferencesByName.computeIfAbsent(user.getName(), name -> new HostUserPreferences());
    }

    @Override
    public com.atlassian.confluence.user.actions.ProfilePictureInfo getUserProfilePicture(User user) {
        // the host keeps no uploaded pictures: every user has the default one
        return new com.atlassian.confluence.user.actions.ProfilePictureInfo("/images/icons/profilepics/default.svg", true);
    }
}
