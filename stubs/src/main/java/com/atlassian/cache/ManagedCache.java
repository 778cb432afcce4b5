// Stand-in for atlassian-cache's managed view of a cache: its settings can be changed while it lives.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public interface ManagedCache {
    /** entries now live that long after their last read or write; true when the change was made */
    boolean updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit);
}
