// Stand-in for Crowd's embedded service: searches the host's user directory and answers group membership.
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    /** the entities the query finds, in the directory's order, from its start index and at most its maximum */
    <T> Iterable<T> search(Query<T> query);

    boolean isUserMemberOfGroup(String userName, String groupName);
}
