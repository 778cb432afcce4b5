// Stand-in for Confluence's personal information manager: one profile entity per user name, in memory, with its own
// ids.
package hoststub.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.user.User;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostPersonalInformationManager implements PersonalInformationManager {
    private final Map<String, PersonalInformation> byUserName = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    @Override
    public PersonalInformation getOrCreatePersonalInformation(User user) {
        if (user == null) {
            throw new IllegalArgumentException("no personal information for the anonymous user");
        }
        return byUserName.computeIfAbsent(user.getName(), name -> {
            PersonalInformation information = new PersonalInformation();
            // Ids count up from 1 in memory in this stub, unlike Confluence, where the profile is
            // stored content that gets its id from the database.
            information.setId(lastId.incrementAndGet());
            information.setTitle(user.getFullName());
            information.setUser(user instanceof ConfluenceUser ? (ConfluenceUser) user : null);
            information.setCreator(information.getUser());
            information.setCreationDate(new Date());
            information.setLastModificationDate(information.getCreationDate());
            return information;
        });
    }
}
