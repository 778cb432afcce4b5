/*
 * Converts a Confluence History's creation time to a java.util.Date on any Confluence version. On
 * a version string starting with 9 it calls getCreatedAt by reflection and converts the
 * OffsetDateTime it returns. Otherwise, or when that call gives null, it calls getCreatedDate and
 * then Joda's toDate, also by reflection, so neither API has to exist at compile time.
 */
package com.brineren.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.History;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.OffsetDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility layer to be able to get the createdDate independent of target version (DateTime in earlier versions and OffsetDateTime in version 9)
 */
public class HistoryConf9Compatibility {
    private static final Logger log = LoggerFactory.getLogger(HistoryConf9Compatibility.class);

    public static Date getCreatedAt(History history) {
        // Only the leading character is tested: 9.2.1 takes this branch, and any other prefix goes
        // straight to the Joda path.
        if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(9))) {
            OffsetDateTime createdAtOffset = _getCreatedAt(history);
            if (createdAtOffset != null) {
                return Date.from(createdAtOffset.toInstant());
            }
        }

        // Also reached on version 9 when getCreatedAt failed or returned null. Checked reflection
        // errors here are wrapped in RuntimeException, not logged.
        try {
            // Retrieve the DateTime class
            Class<?> dateTimeClass = getConfluenceDateTimeClass();

            // Obtain the getCreatedDate method
            Method getCreatedDateMethod = history.getClass().getMethod("getCreatedDate");
            Object lastModified = getCreatedDateMethod.invoke(history);

            // Cast and call getCreatedDate().toDate()
            Object dateTimeInstance = dateTimeClass.cast(lastModified);
            Method toDateMethod = dateTimeClass.getMethod("toDate");
            return  (Date) toDateMethod.invoke(dateTimeInstance);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static OffsetDateTime _getCreatedAt(History history) {
        try {
            final Method queryMethod = History.class.getMethod("getCreatedAt");
            return (OffsetDateTime) queryMethod.invoke(history);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                 | InvocationTargetException e) {
            // Any lookup or invocation failure is logged and turned into null so that getCreatedAt
            // falls back to the Joda path.
            log.error("Error detected while retrieving createdAt through compatibility layer", e);
        }
        return null;
    }

    private static Class<?> getConfluenceDateTimeClass() throws ClassNotFoundException {
        // get the instance of confluence classloader
        ClassLoader confluenceClassLoader = SearchResult.class.getClassLoader();
        // Passing true initialises the class when it loads. The loader of the Confluence API type
        // is used so that it resolves the host's Joda DateTime.
        return Class.forName("org.joda.time.DateTime", true, confluenceClassLoader);
    }
}
