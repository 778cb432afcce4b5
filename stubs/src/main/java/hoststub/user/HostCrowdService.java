// Stand-in for Crowd's embedded service over the host's users and groups. A user query with a term restriction
// (CONTAINS, case-insensitive, on the user name or the display name) finds the users in name order; with String
// as the return type it gives their names.
package hoststub.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class HostCrowdService implements CrowdService {
    private final HostUserAccessor userAccessor;

    public HostCrowdService(HostUserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        if (query.getReturnType() != String.class || !(query.getSearchRestriction() instanceof TermRestriction<?> term)) {
            throw new UnsupportedOperationException("the host searches user names by a term restriction only");
        }
        String value = String.valueOf(term.getValue()).toLowerCase(Locale.ROOT);
        List<T> names = new ArrayList<>();
        userAccessor.getUsers().stream().sorted(Comparator.comparing(HostUser::getName)).forEach(user -> {
            String property = term.getProperty().getPropertyName().equals(UserTermKeys.DISPLAY_NAME.getPropertyName())
                    ? user.getFullName() : user.getName();
            if (property != null && property.toLowerCase(Locale.ROOT).contains(value)) {
                names.add(query.getReturnType().cast(user.getName()));
            }
        });
        return names.stream().skip(query.getStartIndex()).limit(query.getMaxResults()).toList();
    }

    @Override
    public boolean isUserMemberOfGroup(String userName, String groupName) {
        return userAccessor.hasMembership(groupName, userName);
    }
}
