// The host's seed: users, groups with their members, spaces and pages (wiki markup, parent by title in the same
// space, labels, creator), read from JSON and put into the host's stand-ins in file order.
package hoststub;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Holds the seed as records whose absent lists become empty lists, read by Jackson, which fails on
 * unknown properties. applyTo adds users, then groups with their memberships, then spaces, then
 * pages, so a page's parent must come earlier in the file and be in the same space; a missing
 * space or parent throws IllegalArgumentException.
 */
public record Seed(List<User> users, List<Group> groups, List<SpaceEntry> spaces, List<PageEntry> pages) {
    public static final String DEFAULT = "hoststub/seed.json";

    public record User(String name, String fullName, String email) {
    }

    public record Group(String name, List<String> members) {
        public Group {
            members = members == null ? List.of() : members;
        }
    }

    public record SpaceEntry(String key, String name) {
    }

    public record PageEntry(String space, String title, String body, String parent, List<String> labels, String creator) {
        public PageEntry {
            labels = labels == null ? List.of() : labels;
        }
    }

    public Seed {
        users = users == null ? List.of() : users;
        groups = groups == null ? List.of() : groups;
        spaces = spaces == null ? List.of() : spaces;
        pages = pages == null ? List.of() : pages;
    }

    /**
     * Reads the seed file, or the default seed on the class path when file is null.
     */
    public static Seed read(Path file) {
        try (InputStream in = file == null ? Seed.class.getClassLoader().getResourceAsStream(DEFAULT) : Files.newInputStream(file)) {
            if (in == null) {
                throw new IllegalStateException("no " + DEFAULT + " on the class path");
            }
            return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(in, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed " + (file == null ? DEFAULT : file), e);
        }
    }

    public void applyTo(Host host) {
        users.forEach(user -> host.getUserAccessor().addUser(user.name(), user.fullName(), user.email()));
        for (Group group : groups) {
            host.getUserAccessor().addGroup(group.name());
            group.members().forEach(member -> host.getUserAccessor().addMembership(group.name(), member));
        }
        spaces.forEach(space -> host.getSpaceManager().createSpace(space.key(), space.name()));
        pages.forEach(page -> addPage(host, page));
    }

    private static void addPage(Host host, PageEntry entry) {
        Space space = host.getSpaceManager().getSpace(entry.space());
        if (space == null) {
            throw new IllegalArgumentException("seed page '" + entry.title() + "': no space " + entry.space());
        }
        Page parent = null;
        if (entry.parent() != null) {
            parent = host.getPageManager().getPage(entry.space(), entry.parent());
            if (parent == null) {
                throw new IllegalArgumentException("seed page '" + entry.title() + "': no parent '" + entry.parent() + "' before it");
            }
        }
        Page page = host.getPageManager().createPage(space, entry.title(), entry.body(), parent,
                host.getUserAccessor().getUserByName(entry.creator()));
        entry.labels().forEach(label -> host.getLabelManager().addLabel(page, new Label(label)));
    }
}
