// Stand-in for atlassian-user's group.
package com.atlassian.user;

public interface Group extends Entity {
}
