package com.brineren.confluence.documentActivity.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the actors of document activity. A user is identified by its key and shown by its name;
 * the workflow itself (timers, automatic transitions) is the app's own user, whose id is the app
 * key; an action without a user is anonymous.
 */
public class ActorUtils {

    /**
     * Name of the actor of an action no user performed, shown as "anonymous" in reports.
     */
    public static final String ANONYMOUS_ACTOR_NAME = "com.brineren.anonymous";

    private final UserAccessor userAccessor;
    private final WorkflowUserAccessor workflowUserAccessor;

    public ActorUtils(UserAccessor userAccessor, WorkflowUserAccessor workflowUserAccessor) {
        this.userAccessor = userAccessor;
        this.workflowUserAccessor = workflowUserAccessor;
    }

    /**
     * The actor for a user name, as {@link #buildActor(String, boolean)} without the key lookup.
     */
    public Actor buildActor(String username) {
        return buildActor(username, false);
    }

    /**
     * The actor for a user name: blank gives the anonymous actor, an app key gives the workflow
     * actor, a known user gives its key and name. With {@code resolveByKey}, a value that is not a
     * user name is also tried as a user key (older records may hold keys). A user the host no longer
     * knows keeps the given value as both id and name.
     */
    public Actor buildActor(String username, boolean resolveByKey) {
        if (StringUtils.isBlank(username)) {
            return buildAnonymousActor();
        }
        if (WorkflowsFeatureManagerImpl.isWorkflowsUser(username)) {
            return buildWorkflowActor();
        }
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null && resolveByKey) {
            user = userAccessor.getExistingUserByKey(new UserKey(username));
        }
        if (user == null) {
            return new Actor(username, username);
        }
        return toActor(user);
    }

    /**
     * The actor for a stored actor id (a user key or an app key). A blank id gives the anonymous
     * actor; a key the host no longer knows keeps the key as both id and name.
     */
    public Actor buildActorFromId(String actorId) {
        if (StringUtils.isBlank(actorId)) {
            return buildAnonymousActor();
        }
        if (WorkflowsFeatureManagerImpl.isWorkflowsUser(actorId)) {
            return buildWorkflowActor();
        }
        ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(actorId));
        return user != null ? toActor(user) : new Actor(actorId, actorId);
    }

    /**
     * The workflow itself, as the app's own user: its id and name are the app key (one of the ids
     * the report's actor filter expands a workflows user to).
     */
    public Actor buildWorkflowActor() {
        // The add-on user's name is the app key, whether or not the host has a user of that name.
        String appKey = workflowUserAccessor.getAddonUser().getName();
        return new Actor(appKey, appKey);
    }

    public Actor buildAnonymousActor() {
        return new Actor(null, ANONYMOUS_ACTOR_NAME);
    }

    private static Actor toActor(ConfluenceUser user) {
        return new Actor(user.getKey() != null ? user.getKey().getStringValue() : user.getName(), user.getName());
    }
}
