// Stand-in for Confluence's Bandana table: the host's Bandana settings as rows of its H2 database (table BANDANA, mapped
// for Hibernate as ConfluenceBandanaRecord by hoststub.db.entity.BandanaRecord), kept in step with the in-memory Bandana
// manager, so that the plugin's HQL over Bandana sees what the host holds. The global context is "_GLOBAL"; a value is
// kept as its text.
package hoststub.db;

public final class HostBandanaRows {
    public static final String GLOBAL_CONTEXT = "_GLOBAL";

    private HostBandanaRows() {
    }

    /** empties the table: a new host's Bandana starts empty */
    public static void clear() {
        HostContentRows.update("DELETE FROM BANDANA");
    }

    public static void save(String contextKey, String key, Object value) {
        HostContentRows.update("MERGE INTO BANDANA (BANDANACONTEXT, BANDANAKEY, BANDANAVALUE) KEY (BANDANACONTEXT, BANDANAKEY) VALUES (?, ?, ?)",
                context(contextKey), key, String.valueOf(value));
    }

    public static void remove(String contextKey, String key) {
        HostContentRows.update("DELETE FROM BANDANA WHERE BANDANACONTEXT = ? AND BANDANAKEY = ?", context(contextKey), key);
    }

    private static String context(String contextKey) {
        return contextKey == null ? GLOBAL_CONTEXT : contextKey;
    }
}
