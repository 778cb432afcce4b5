// Stand-in for atlassian-user's checked exception of a failed user or group lookup.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
