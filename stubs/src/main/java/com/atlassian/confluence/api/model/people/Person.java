// Stand-in for Confluence's REST API person: a user as the API shows it (user name and key, display name, profile
// picture); anonymous has neither name nor key.
package com.atlassian.confluence.api.model.people;

import com.atlassian.confluence.api.model.web.Icon;
import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

public class Person {
    private final String username;
    private final UserKey userKey;
    private final String displayName;
    private final Icon profilePicture;

    public Person(String username, UserKey userKey, String displayName, Icon profilePicture) {
        this.username = username;
        this.userKey = userKey;
        this.displayName = displayName;
        this.profilePicture = profilePicture;
    }

    public Optional<String> optionalUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<UserKey> optionalUserKey() {
        return Optional.ofNullable(userKey);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Icon getProfilePicture() {
        return profilePicture;
    }
}
