// Stand-in for Confluence's lookup of any persistent entity: finds the entity a search handle points at.
package com.atlassian.confluence.core.persistence;

import com.atlassian.bonnie.Handle;

public interface AnyTypeDao {
    /** the entity, or null when there is none */
    Object findByHandle(Handle handle);
}
