/*
 * Searches users for the user picker. userSearch trims the query and stops early when the query is
 * shorter than the configured minimum. Otherwise it runs two directory substring searches, one on
 * user names and one on display names, and merges their results in order without duplicates. Each
 * name then passes through the exclusion list, the allowed users and groups, and checks that a
 * Confluence user exists and is active. Entries are built through UserSearchManager up to the
 * result cap, while every match that passes is counted. The four collaborators are injected once,
 * and the class keeps no other state.
 */
package com.brineren.confluence.users;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.brineren.confluence.adhocworkflows.rest.SearchResources;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The user picker's search: users whose name or full name contains the query, through the user
 * directory.
 */
public class CrowdSearchManager {

    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;

    private final CrowdService crowdService;

    private final UserAccessor userAccessor;

    private final UserSearchManager userSearchManager;

    public CrowdSearchManager(WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager, CrowdService crowdService,
                              UserAccessor userAccessor, UserSearchManager userSearchManager) {
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.crowdService = crowdService;
        this.userAccessor = userAccessor;
        this.userSearchManager = userSearchManager;
    }

    /**
     * A query shorter than the configured minimum finds nobody. The filters are comma separated
     * names: when users or groups are given, a user must be one of the users or a member of one of
     * the groups; excluded users and deactivated users are left out. At most
     * {@link SearchResources#MAX_RESULTS} users are returned, and totalSize counts every match.
     */
    public UsersQuerySearchResults userSearch(String query, String users, String groups, String excludedUsers) {
        UsersQuerySearchResults results = new UsersQuerySearchResults();
        String term = StringUtils.trimToEmpty(query);
        // With a minimum of 3, the query " ab " trims to "ab", and the untouched result object is
        // returned without any directory call.
        if (term.length() < workflowAdvancedConfigurationManager.getUserSearchMinCharacters()) {
            return results;
        }

        // splitAndTrim gives an empty array for null or blank text, so an unset filter becomes an
        // empty list. When both the allowed-users and allowed-groups lists are empty, isAllowed
        // lets everyone through.
        List<String> allowedUsers = Arrays.asList(MiscUtils.splitAndTrim(users));
        List<String> allowedGroups = Arrays.asList(MiscUtils.splitAndTrim(groups));
        List<String> excluded = Arrays.asList(MiscUtils.splitAndTrim(excludedUsers));

        // Insertion order keeps user-name matches ahead of display-name matches. A user found by
        // both searches appears once, so totalSize does not count them twice.
        Set<String> names = new LinkedHashSet<>();
        names.addAll(searchUserNames(UserTermKeys.USERNAME, term));
        names.addAll(searchUserNames(UserTermKeys.DISPLAY_NAME, term));

        for (String name : names) {
            // Exclusion is checked first, so an excluded name never triggers group lookups.
            // List.contains compares names exactly, including case.
            if (excluded.contains(name) || !isAllowed(name, allowedUsers, allowedGroups)) {
                continue;
            }
            ConfluenceUser user = userAccessor.getUserByName(name);
            // A name from the directory may have no Confluence user. Such names and deactivated
            // users are dropped before they are counted.
            if (user == null || userAccessor.isDeactivated(user)) {
                continue;
            }
            // totalSize counts every surviving match, while results stops growing at the cap. If
            // MAX_RESULTS were 20 and 30 users matched, totalSize would be 30 with 20 entries
            // returned.
            results.totalSize++;
            if (results.results.size() < SearchResources.MAX_RESULTS) {
                results.results.add(userSearchManager.makeUserSearchResult(user));
            }
        }
        return results;
    }

    /**
     * Fetches names whose property contains the term, from offset 0 up to the configured maximum.
     * Each of the two calls has its own cap, so the merged set can hold up to twice that number.
     */
    private List<String> searchUserNames(Property<String> property, String term) {
        UserQuery<String> userQuery = new UserQuery<>(String.class, new TermRestriction<>(property, MatchMode.CONTAINS, term),
                0, workflowAdvancedConfigurationManager.getMaxHandledUsers());
        List<String> names = new ArrayList<>();
        crowdService.search(userQuery).forEach(names::add);
        return names;
    }

    /**
     * A direct name match returns before any directory call. Groups are then tried one by one,
     * stopping at the first membership, so a name not listed directly costs one lookup per group.
     */
    private boolean isAllowed(String name, List<String> allowedUsers, List<String> allowedGroups) {
        if (allowedUsers.isEmpty() && allowedGroups.isEmpty()) {
            return true;
        }
        if (allowedUsers.contains(name)) {
            return true;
        }
        for (String group : allowedGroups) {
            if (crowdService.isUserMemberOfGroup(name, group)) {
                return true;
            }
        }
        return false;
    }
}
