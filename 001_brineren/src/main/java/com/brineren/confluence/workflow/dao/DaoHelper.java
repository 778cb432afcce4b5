/*
 * Resolves usernames to user key strings for storage, with an optional cache owned by the caller.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.Map;

public class DaoHelper
{
    /**
     * A cache hit wins over every other check, and names accepted by isWorkflowsUser come back
     * unchanged and uncached. Otherwise the user's key string is used, or the name itself when no
     * user or key exists, and that result is cached, so an unknown "jsmith" returns and caches
     * "jsmith".
     */
    public static String getUserNameOrKey(String username, Map<String, String> userNameCache)
    {
        if (null != userNameCache && userNameCache.containsKey(username))
            return userNameCache.get(username);
        if (null != username && WorkflowsFeatureManagerImpl.isWorkflowsUser(username))
            return username;
        String userKey = null;
        ConfluenceUser user = getUserAccessor().getUserByName(username);
        if (null != user && null != user.getKey())
            userKey = user.getKey().getStringValue();
        userKey = null != userKey ? userKey : username;
        if (null != userNameCache)
            userNameCache.put(username, userKey);
        return userKey;
    }

    private static UserAccessor getUserAccessor()
    {
        return (UserAccessor) ContainerManager.getComponent("userAccessor");
    }
}
