// Stand-in for atlassian-user's group implementation; groups are equal by name.
package hoststub.user;

import com.atlassian.user.Group;

/**
 * Holds only its name; hashing and toString both follow that name.
 */
public final class HostGroup implements Group {
    private final String name;

    public HostGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostGroup && name.equals(((HostGroup) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
