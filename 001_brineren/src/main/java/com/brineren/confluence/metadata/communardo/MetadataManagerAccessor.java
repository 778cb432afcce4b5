/*
 * Supplies the optional external metadata manager, or null when unavailable.
 */
package com.brineren.confluence.metadata.communardo;

public interface MetadataManagerAccessor {
  MetadataManagerHolder getMetadataManager();
}
