// Stand-in for Confluence's user implementation: name, full name, e-mail and a key; users are equal by key.
package hoststub.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

/**
 * Holds four final fields set once; hashing follows the key like equality, and toString gives the
 * name.
 */
public final class HostUser implements ConfluenceUser {
    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;

    public HostUser(UserKey key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostUser && key.equals(((HostUser) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
