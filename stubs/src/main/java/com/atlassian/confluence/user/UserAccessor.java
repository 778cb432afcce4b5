// Stand-in for Confluence's user accessor: users by name or key, group membership, sign-in check.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getUserByKey(UserKey key);

    ConfluenceUser getExistingUserByKey(UserKey key);

    boolean hasMembership(Group group, User user);

    boolean isDeactivated(String name);

    boolean isDeactivated(User user);

    boolean authenticate(String name, String password);

    boolean hasMembership(String groupName, String userName);

    Group getGroup(String name);

    java.util.List<String> getMemberNamesAsList(Group group);

    int countLicenseConsumingUsers();

    /** the user's preferences (time zone, date formats); the site's for null */
    ConfluenceUserPreferences getConfluenceUserPreferences(User user);

    /** the user's profile picture; the default picture for a user who has set none */
    com.atlassian.confluence.user.actions.ProfilePictureInfo getUserProfilePicture(User user);

    /** the user's settings by key (e.g. the mime type of the mail the user gets) */
    com.atlassian.core.user.preferences.UserPreferences getUserPreferences(User user);
}
