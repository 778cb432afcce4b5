// Stand-in for Confluence's holder of the user the current request runs as (null: anonymous).
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }

    public static String getUsername() {
        ConfluenceUser user = get();
        return user == null ? null : user.getName();
    }
}
