/*
 * Converts a search result's last-modified time to a java.util.Date on any Confluence version. On
 * a version string starting with 9 it first calls getLastModifiedAt, resolved on
 * ContentSearchResult, by reflection and converts the OffsetDateTime. If that yields null it calls
 * getLastModified and Joda's toDate through reflection, with the Joda class loaded through the
 * Confluence API classloader.
 */
package com.brineren.confluence.api.model.search;

import com.atlassian.confluence.api.model.search.ContentSearchResult;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.OffsetDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility layer to be able to get the lastModified.toDate() independent of target version (DateTime in earlier versions and OffsetDateTime in version 9)
 */
public class SearchConf9Compatibility {
    private static final Logger log = LoggerFactory.getLogger(SearchConf9Compatibility.class);

    public static Date getLastModifiedAt(SearchResult searchResult) {
        // Only the leading character is compared, so 9.0.3 enters this branch while other version
        // strings skip it.
        if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(9))) {
            OffsetDateTime lastModifiedAtOffset = _getLastModifiedAt(searchResult);
            if (lastModifiedAtOffset != null) {
                return Date.from(lastModifiedAtOffset.toInstant());
            }
        }

        // Reached for other versions, or on version 9 when the OffsetDateTime lookup produced
        // null. Checked reflection failures are rethrown unchecked.
        try {
            // Retrieve the DateTime class
            Class<?> dateTimeClass = getConfluenceDateTimeClass();

            // Obtain the getLastModified method
            Method getLastModifiedMethod = searchResult.getClass().getMethod("getLastModified");
            Object lastModified = getLastModifiedMethod.invoke(searchResult);

            // Cast and call getLastModified().toDate()
            Object dateTimeInstance = dateTimeClass.cast(lastModified);
            Method toDateMethod = dateTimeClass.getMethod("toDate");
            return  (Date) toDateMethod.invoke(dateTimeInstance);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static OffsetDateTime _getLastModifiedAt(SearchResult searchResult) {
        try {
            // The method is taken from ContentSearchResult. A SearchResult of another type makes
            // invoke throw IllegalArgumentException, which is logged below and turns into null.
            final Method queryMethod = ContentSearchResult.class.getMethod("getLastModifiedAt");
            return (OffsetDateTime) queryMethod.invoke(searchResult);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                 | InvocationTargetException e) {
            log.error("Error detected while retrieving lastModifiedAt through compatibility layer", e);
        }
        return null;
    }

    private static Class<?> getConfluenceDateTimeClass() throws ClassNotFoundException {
        // get the instance of confluence classloader
        ClassLoader confluenceClassLoader = SearchResult.class.getClassLoader();
        // Loading through SearchResult's classloader gives the host's DateTime class, which the
        // cast in getLastModifiedAt must match.
        return Class.forName("org.joda.time.DateTime", true, confluenceClassLoader);
    }
}
