// Stand-in for atlassian-user's user.
package com.atlassian.user;

public interface User extends Entity {
    String getFullName();

    String getEmail();
}
