package com.brineren.confluence.workflow.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.util.PluginContainerManager;

/**
 * The user workflow code acts as on this thread: the signed-in user, or the app's own user while
 * a scheduled expiry job runs (timers and due dates fire without a person).
 */
public final class WorkflowAuthenticatedUserThreadLocal {

    private static final ThreadLocal<Boolean> IN_EXPIRY_JOB = new ThreadLocal<>();

    private WorkflowAuthenticatedUserThreadLocal() {
    }

    /**
     * Marks this thread as running an expiry job (true) or not (false, which clears the mark).
     */
    public static void setInExpiryJob(boolean inExpiryJob) {
        if (inExpiryJob) {
            IN_EXPIRY_JOB.set(Boolean.TRUE);
        } else {
            IN_EXPIRY_JOB.remove();
        }
    }

    public static boolean isInExpiryJob() {
        return Boolean.TRUE.equals(IN_EXPIRY_JOB.get());
    }

    /**
     * The signed-in user; in an expiry job with nobody signed in, the app's own user.
     */
    public static ConfluenceUser get() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null && isInExpiryJob()) {
            return PluginContainerManager.getComponent(WorkflowUserAccessor.class).getAddonUser();
        }
        return user;
    }
}
