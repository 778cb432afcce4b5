package com.brineren.confluence.adhoc.dao;

import java.util.List;

/**
 * Gives access to the list of configuration keys stored in Atlassian Bandana
 *
 */
public interface BandanaKeysDao
{
    /**
     * @param spaceKey Confluence space key to restrict the search
     * @param keyPattern Startup pattern that the keys we search must have
     * @return list of keys that belong to that context and match the pattern
     */
    List<String> getKeys(String spaceKey, String keyPattern);

    /**
     * Like {@link #getKeys(String, String)}, but only keys whose stored value is not null
     */
    List<String> getKeysNotNull(String spaceKey, String keyPattern);

    /**
     * @param keyPattern pattern that the keys we search must have
     * @param valuePattern pattern that the values we search must have
     */
    int getNumberOfEntriesWithValuePattern(final String keyPattern, final String valuePattern);
}
