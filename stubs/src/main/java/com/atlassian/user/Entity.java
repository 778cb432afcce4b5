// Stand-in for atlassian-user's entity: a user or a group, known by name.
package com.atlassian.user;

public interface Entity {
    String getName();
}
