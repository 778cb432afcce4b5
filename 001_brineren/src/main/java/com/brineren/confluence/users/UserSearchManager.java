/*
 * Builds the user entries of the REST replies from Confluence users. Both makeUser forms produce
 * User objects, and makeUserSearchResult produces the search entries that CrowdSearchManager also
 * uses. Each picture link joins the web app context path with the profile picture's download path.
 * getContributors walks a page's versions from the newest down to 1, gathering modifiers and
 * creators in first-seen order, and turns them into search entries.
 */
package com.brineren.confluence.users;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.UserSearchResult;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.workflow.rest.model.Link;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Turns Confluence users into the user entries of the REST replies, and finds the contributors of
 * a page.
 */
@Component
public class UserSearchManager {

    /**
     * The userType set on every search entry this class builds.
     */
    private static final String USER_TYPE = "user";

    private final UserAccessor userAccessor;

    private final PageManager pageManager;

    private final BootstrapManager bootstrapManager;

    public UserSearchManager(@ComponentImport UserAccessor userAccessor,
                             @ComponentImport PageManager pageManager,
                             @ComponentImport BootstrapManager bootstrapManager) {
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * @param roleName the role the user has in the workflow, or null
     */
    public User makeUser(ConfluenceUser user, String roleName) {
        return new User(user.getName(), roleName, user.getFullName(), getPictureUrl(user));
    }

    /**
     * The user of that name; a name no user has gives an entry with the name alone.
     */
    public User makeUser(String userName, String roleName) {
        ConfluenceUser user = userAccessor.getUserByName(userName);
        // For a name with no user, the name doubles as the full name and the picture URL is null.
        return user != null ? makeUser(user, roleName) : new User(userName, roleName, userName, null);
    }

    public UserSearchResult makeUserSearchResult(ConfluenceUser user) {
        UserSearchResult result = new UserSearchResult();
        // id holds the user key as a string, which is distinct from the login name stored in
        // username.
        result.id = user.getKey().getStringValue();
        result.username = user.getName();
        result.userType = USER_TYPE;
        result.title = user.getFullName();
        result.thumbnailLink = new Link();
        result.thumbnailLink.href = getPictureUrl(user);
        result.thumbnailLink.rel = "thumbnail";
        return result;
    }

    /**
     * The users who created or modified a version of the page, the latest version's modifier
     * first, each once.
     *
     * @param activeOnly whether deactivated users are left out
     */
    public UsersQuerySearchResults getContributors(AbstractPage page, boolean activeOnly) {
        // A page that reports no latest version is treated as the latest version itself.
        AbstractPage latest = page.getLatestVersion() != null ? page.getLatestVersion() : page;
        Set<ConfluenceUser> contributors = new LinkedHashSet<>();
        // At version 3, this reads versions 3, 2 and 1. Version 3 comes from latest itself rather
        // than from the page manager.
        for (int version = latest.getVersion(); version > 0; version--) {
            AbstractPage pageVersion = version == latest.getVersion() ? latest : pageManager.getPageByVersion(latest, version);
            // A version the page manager does not return is skipped.
            if (pageVersion != null) {
                // The modifier is added before the creator, and the set keeps first insertion. The
                // order is therefore the latest modifier, the latest creator, then older
                // contributors, and a user met again keeps their earlier place.
                addContributor(contributors, pageVersion.getLastModifier(), activeOnly);
                addContributor(contributors, pageVersion.getCreator(), activeOnly);
            }
        }
        UsersQuerySearchResults results = new UsersQuerySearchResults();
        for (ConfluenceUser contributor : contributors) {
            results.results.add(makeUserSearchResult(contributor));
        }
        // totalSize equals the number of entries, since contributors are not capped the way search
        // results are.
        results.totalSize = results.results.size();
        return results;
    }

    private void addContributor(Set<ConfluenceUser> contributors, ConfluenceUser user, boolean activeOnly) {
        // Null users are skipped. Deactivation is looked up only when activeOnly is set.
        if (user != null && (!activeOnly || !userAccessor.isDeactivated(user))) {
            contributors.add(user);
        }
    }

    private String getPictureUrl(ConfluenceUser user) {
        ProfilePictureInfo picture = userAccessor.getUserProfilePicture(user);
        // With context path "/wiki" and a download path of "/images/a.png", the result is
        // "/wiki/images/a.png".
        return bootstrapManager.getWebAppContextPath() + picture.getDownloadPath();
    }
}
