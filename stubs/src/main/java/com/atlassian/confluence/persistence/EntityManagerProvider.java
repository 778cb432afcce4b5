// Stand-in for Confluence's entity manager provider: the JPA entity manager of the current thread, for native SQL
// on the host's database.
package com.atlassian.confluence.persistence;

import javax.persistence.EntityManager;

public interface EntityManagerProvider {
    EntityManager getEntityManager();
}
