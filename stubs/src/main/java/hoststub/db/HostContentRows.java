// The host's content and content properties as rows of its H2 database (tables CONTENT, SPACES and
// OS_PROPERTYENTRY, mapped for Hibernate by hoststub.db.entity), kept in step with the in-memory page and
// content-property managers, so that the plugin's JPQL/HQL over content and its properties sees what the host holds.
package hoststub.db;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public final class HostContentRows {
    /** the entity name under which Confluence keeps content properties */
    public static final String CONTENT_ENTITY_NAME = "confluence_ContentEntityObject";

    private HostContentRows() {
    }

    /** empties the tables: a new host's content starts empty */
    public static void clear() {
        update("DELETE FROM CONTENT");
        update("DELETE FROM SPACES");
        update("DELETE FROM OS_PROPERTYENTRY WHERE ENTITY_NAME = ?", CONTENT_ENTITY_NAME);
    }

    /** writes (or rewrites) the row of the content and of its space */
    public static void saveContent(ContentEntityObject content) {
        Space space = content instanceof AbstractPage ? ((AbstractPage) content).getSpace() : null;
        if (space != null) {
            update("MERGE INTO SPACES (SPACEID, SPACEKEY) KEY (SPACEID) VALUES (?, ?)", space.getId(), space.getKey());
        }
        ContentEntityObject latest = content.getLatestVersion();
        update("MERGE INTO CONTENT (CONTENTID, CONTENTTYPE, SPACEID, PREVVER) KEY (CONTENTID) VALUES (?, ?, ?, ?)",
                content.getId(), content.getType(), space == null ? null : space.getId(),
                latest == content ? null : latest.getId());
    }

    /** removes the row of the content and the rows of its properties */
    public static void removeContent(ContentEntityObject content) {
        update("DELETE FROM OS_PROPERTYENTRY WHERE ENTITY_NAME = ? AND ENTITY_ID = ?", CONTENT_ENTITY_NAME, content.getId());
        update("DELETE FROM CONTENT WHERE CONTENTID = ?", content.getId());
    }

    /** writes a content property; text (CLOB) when text is true, otherwise a string */
    public static void saveProperty(ContentEntityObject content, String key, String value, boolean text) {
        update("MERGE INTO OS_PROPERTYENTRY (ENTITY_NAME, ENTITY_ID, ENTITY_KEY, KEY_TYPE, STRING_VAL, TEXT_VAL) "
                        + "KEY (ENTITY_NAME, ENTITY_ID, ENTITY_KEY) VALUES (?, ?, ?, ?, ?, ?)",
                CONTENT_ENTITY_NAME, content.getId(), key, text ? 6 : 5, text ? null : value, text ? value : null);
    }

    /** removes one content property */
    public static void removeProperty(ContentEntityObject content, String key) {
        update("DELETE FROM OS_PROPERTYENTRY WHERE ENTITY_NAME = ? AND ENTITY_ID = ? AND ENTITY_KEY = ?",
                CONTENT_ENTITY_NAME, content.getId(), key);
    }

    private static void update(String sql, Object... values) {
        try (Connection connection = HostDatabase.get().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    statement.setObject(i + 1, values[i]);
                }
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write the host's content rows: " + sql, e);
        }
    }
}
