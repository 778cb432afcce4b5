// Stand-in for Confluence's space manager: spaces in memory, by key.
package hoststub.content;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostSpaceManager implements SpaceManager {
    private final Map<String, Space> spaces = new LinkedHashMap<>();

    public synchronized Space createSpace(String key, String name) {
        if (spaces.containsKey(key)) {
            throw new IllegalArgumentException("space " + key + " exists");
        }
        Space space = new Space();
        space.setKey(key);
        space.setId(spaces.size() + 1L);
        space.setName(name);
        spaces.put(key, space);
        return space;
    }

    @Override
    public synchronized Space getSpace(String key) {
        return spaces.get(key);
    }

    @Override
    public synchronized Space getSpace(long id) {
        return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
    }

    /** the user's personal space "~name", made (named after the user) the first time it is asked for */
    @Override
    public synchronized Space getPersonalSpace(com.atlassian.confluence.user.ConfluenceUser user) {
        if (user == null) {
            return null;
        }
        // Where no "~name" space exists, this stub creates one, unlike Confluence, which returns
        // null for a user who has no personal space.
        Space space = spaces.get("~" + user.getName());
        return space != null ? space : createSpace("~" + user.getName(), user.getFullName());
    }

    /** the host archives no space: every space is current */
    @Override
    public synchronized List<String> getAllSpaceKeys(com.atlassian.confluence.spaces.SpaceStatus status) {
        return status == com.atlassian.confluence.spaces.SpaceStatus.CURRENT ? new ArrayList<>(spaces.keySet()) : new ArrayList<>();
    }

    @Override
    public int findPageTotal(Space space) {
        return ((com.atlassian.confluence.pages.PageManager) com.atlassian.spring.container.ContainerManager.getComponent("pageManager"))
                .getPages(space, true).size();
    }

    @Override
    public synchronized List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }
}
