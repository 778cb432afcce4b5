// Stand-in for the host's group manager: the groups the host's user accessor keeps.
package hoststub.user;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

public class HostGroupManager implements GroupManager {
    private final UserAccessor userAccessor;

    public HostGroupManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public Group getGroup(String groupName) {
        return userAccessor.getGroup(groupName);
    }
}
