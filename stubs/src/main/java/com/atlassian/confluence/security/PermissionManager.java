// Stand-in for Confluence's permission manager: may a user do something to a page, blog post, space, the
// application or the people directory.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** target standing for the whole application (ADMINISTER it = Confluence administrator) */
    Object TARGET_APPLICATION = new Object() {
        @Override
        public String toString() {
            return "TARGET_APPLICATION";
        }
    };

    /** target standing for the people directory */
    Object TARGET_PEOPLE_DIRECTORY = new Object() {
        @Override
        public String toString() {
            return "TARGET_PEOPLE_DIRECTORY";
        }
    };

    /**
     * @param user   the user, null for an anonymous user
     * @param target a page or blog post, a space, {@link #TARGET_APPLICATION} or {@link #TARGET_PEOPLE_DIRECTORY}
     */
    boolean hasPermission(User user, Permission permission, Object target);

    boolean isConfluenceAdministrator(User user);

    /** runs the work with permission checks switched off for the current thread */
    void withExemption(Runnable runnable);
}
