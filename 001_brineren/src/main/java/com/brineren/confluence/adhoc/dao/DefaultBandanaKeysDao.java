/*
 * Lists and counts Bandana setting keys by prefix. Every public method goes through the private
 * getKeys, which calls the manager's getKeys(BandanaContext) method found by reflection in the
 * constructor. The keys are then filtered with startsWith and, where asked, each value is read
 * back from the same context.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultBandanaKeysDao implements BandanaKeysDao {

    private static final Logger log = LoggerFactory.getLogger(DefaultBandanaKeysDao.class);

    private final BandanaManager bandanaManager;
    /**
     * Null when the manager's class has no public getKeys(BandanaContext); calls then throw inside
     * the private getKeys and yield no keys.
     */
    private Method getKeysMethod;

    public DefaultBandanaKeysDao(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        try {
            this.getKeysMethod = this.bandanaManager.getClass().getMethod("getKeys", BandanaContext.class);
        } catch (Exception e) {
            this.getKeysMethod = null;
        }
    }

    @Override
    public List<String> getKeys(final String spaceKey, final String keyPattern) {
        final List<String> keys = new ArrayList<String>();
        for (final String key : getKeys(new ConfluenceBandanaContext(spaceKey))) {

            // Plain prefix match: a pattern of "wf." keeps "wf.state" but not "x.wf.state".
            if (key.startsWith(keyPattern)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public List<String> getKeysNotNull(final String spaceKey, final String keyPattern) {
        final List<String> keys = new ArrayList<>();
        final ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
        for (final String key : getKeys(context)) {

            // Each matching key costs one extra value read; keys whose stored value is null are
            // left out.
            if (key.startsWith(keyPattern) && bandanaManager.getValue(context, key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public int getNumberOfEntriesWithValuePattern(final String keyPattern, final String pattern) {
        int count = 0;
        // Counts across the context built with no space key, not per space; a key counts when its
        // value's toString also starts with the given value pattern.
        final ConfluenceBandanaContext context = new ConfluenceBandanaContext();
        for (final String key : getKeys(context)) {
            if (key.startsWith(keyPattern)) {
                final Object value = bandanaManager.getValue(context, key);
                if (value != null && value.toString().startsWith(pattern)) {
                    count++;
                }
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private Iterable<String> getKeys(final BandanaContext bandanaContext)
    {
        try {
            return (Iterable<String>) getKeysMethod.invoke(bandanaManager, bandanaContext);
        } catch(Exception e) {
            // Failures are logged and give an empty list, so callers see no keys instead of an
            // exception.
            log.error("", e);
        }
        return Collections.emptyList();
    }
}
