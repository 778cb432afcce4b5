// The host's content and content properties as rows of its H2 database (tables CONTENT, SPACES and
// OS_PROPERTYENTRY, mapped for Hibernate by hoststub.db.entity), kept in step with the in-memory page and
// content-property managers, so that the plugin's JPQL/HQL over content and its properties sees what the host holds;
// also a page's ancestors (CONFANCESTORS) and its restrictions (CONTENT_PERM_SET, CONTENT_PERM), kept in step with the
// content permission manager.
package hoststub.db;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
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
        update("DELETE FROM CONFANCESTORS");
        update("DELETE FROM CONTENT_PERM");
        update("DELETE FROM CONTENT_PERM_SET");
    }

    /** writes (or rewrites) the row of the content and of its space */
    public static void saveContent(ContentEntityObject content) {
        Space space = content instanceof AbstractPage ? ((AbstractPage) content).getSpace() : null;
        if (space != null) {
            update("MERGE INTO SPACES (SPACEID, SPACEKEY, SPACENAME) KEY (SPACEID) VALUES (?, ?, ?)", space.getId(), space.getKey(),
                    space.getName());
        }
        ContentEntityObject latest = content.getLatestVersion();
        update("MERGE INTO CONTENT (CONTENTID, CONTENTTYPE, SPACEID, PREVVER, TITLE, CONTENT_STATUS) KEY (CONTENTID) VALUES (?, ?, ?, ?, ?, ?)",
                content.getId(), content.getType(), space == null ? null : space.getId(),
                latest == content ? null : latest.getId(), content.getTitle(), content.getContentStatus());
        update("DELETE FROM CONFANCESTORS WHERE DESCENDENTID = ?", content.getId());
        if (latest == content && content instanceof Page) {
            java.util.List<Page> ancestors = new java.util.ArrayList<>();
            for (Page parent = ((Page) content).getParent(); parent != null; parent = parent.getParent()) {
                ancestors.add(0, parent);
            }
            for (int position = 0; position < ancestors.size(); position++) {
                update("INSERT INTO CONFANCESTORS (DESCENDENTID, ANCESTORID, ANCESTORPOSITION) VALUES (?, ?, ?)",
                        content.getId(), ancestors.get(position).getId(), position);
            }
        }
    }

    /** writes a restriction of the content: its set of that type, and the permission of its user (by key) or group */
    public static void savePermission(ContentEntityObject content, ContentPermission permission) {
        update("MERGE INTO CONTENT_PERM_SET (CONTENT_ID, CONT_PERM_TYPE) KEY (CONTENT_ID, CONT_PERM_TYPE) VALUES (?, ?)",
                content.getId(), permission.getType());
        removePermission(content, permission);
        update("INSERT INTO CONTENT_PERM (CP_TYPE, USERNAME, GROUPNAME, CPS_ID) SELECT ?, ?, ?, ID FROM CONTENT_PERM_SET "
                        + "WHERE CONTENT_ID = ? AND CONT_PERM_TYPE = ?", permission.getType(), userKey(permission),
                permission.getGroupName(), content.getId(), permission.getType());
    }

    /** removes a restriction of the content */
    public static void removePermission(ContentEntityObject content, ContentPermission permission) {
        update("DELETE FROM CONTENT_PERM WHERE CP_TYPE = ? AND USERNAME IS NOT DISTINCT FROM ? AND GROUPNAME IS NOT DISTINCT FROM ? "
                        + "AND CPS_ID IN (SELECT ID FROM CONTENT_PERM_SET WHERE CONTENT_ID = ? AND CONT_PERM_TYPE = ?)",
                permission.getType(), userKey(permission), permission.getGroupName(), content.getId(), permission.getType());
    }

    private static String userKey(ContentPermission permission) {
        return permission.getUserSubject() == null ? null : permission.getUserSubject().getKey().getStringValue();
    }

    /** removes the row of the content and the rows of its properties */
    public static void removeContent(ContentEntityObject content) {
        update("DELETE FROM OS_PROPERTYENTRY WHERE ENTITY_NAME = ? AND ENTITY_ID = ?", CONTENT_ENTITY_NAME, content.getId());
        update("DELETE FROM CONTENT WHERE CONTENTID = ?", content.getId());
        update("DELETE FROM CONFANCESTORS WHERE DESCENDENTID = ?", content.getId());
        update("DELETE FROM CONTENT_PERM WHERE CPS_ID IN (SELECT ID FROM CONTENT_PERM_SET WHERE CONTENT_ID = ?)", content.getId());
        update("DELETE FROM CONTENT_PERM_SET WHERE CONTENT_ID = ?", content.getId());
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

    static void update(String sql, Object... values) {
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
