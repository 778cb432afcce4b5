// Stand-in for the host's ActiveObjects service (implements com.atlassian.activeobjects.external.ActiveObjects): the
// plugin's entities live in the host's one H2 database (hoststub.db.HostDatabase), read and written by the served
// ActiveObjects library (net.java.ao.EntityManager). Table names are the entity's @Table name in upper case with
// underscores behind a prefix of the plugin ("AO_" and six hex digits of the plugin key's hash); column names are
// upper case with underscores (getJobType -> JOB_TYPE, a relation getActivity -> ACTIVITY_ID). The tables exist once
// migrate(...) has run for the entities of the descriptor's <ao> modules (hoststub.plugin.AoModules); from then on the
// service reports itself initialized.
package hoststub.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.sal.api.transaction.TransactionCallback;

import hoststub.db.HostDatabase;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.DelegatingDisposableDataSourceHandler;
import net.java.ao.builder.SimpleNameConverters;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HostActiveObjects implements ActiveObjects {
    private static final Logger log = LoggerFactory.getLogger(HostActiveObjects.class);

    private final String tablePrefix;
    private final EntityManager entityManager;
    private final CountDownLatch initialized = new CountDownLatch(1);
    /** nesting depth of executeInTransaction on each thread: an inner call joins the outer transaction */
    private final ThreadLocal<Integer> transactionDepth = ThreadLocal.withInitial(() -> 0);
    private final ActiveObjectsModuleMetaData metaData = new ActiveObjectsModuleMetaData() {
        @Override
        public boolean isInitialized() {
            return initialized.getCount() == 0;
        }

        @Override
        public void awaitInitialization(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            if (!initialized.await(timeout, unit)) {
                throw new TimeoutException("the plugin's ActiveObjects tables were not migrated within " + timeout + " " + unit);
            }
        }
    };

    /**
     * @param pluginKey the key of the plugin whose entities this service keeps; it names the tables' prefix
     */
    public HostActiveObjects(String pluginKey) {
        this.tablePrefix = "AO_" + hash(pluginKey) + "_";
        NameConverters nameConverters = new SimpleNameConverters(
                new AtlassianTableNameConverter(name -> tablePrefix + name),
                new AtlassianFieldNameConverter(),
                new AtlassianSequenceNameConverter(),
                new AtlassianTriggerNameConverter(),
                new AtlassianIndexNameConverter(),
                new AtlassianUniqueNameConverter());
        EntityManagerConfiguration configuration = new EntityManagerConfiguration() {
            private final SchemaConfiguration schemaConfiguration = new DefaultSchemaConfiguration();
            private final EntityInfoResolverFactory entityInfoResolverFactory = new CachingEntityInfoResolverFactory();

            @Override
            public boolean useWeakCache() {
                return false;
            }

            @Override
            public NameConverters getNameConverters() {
                return nameConverters;
            }

            @Override
            public SchemaConfiguration getSchemaConfiguration() {
                return schemaConfiguration;
            }

            @Override
            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return entityInfoResolverFactory;
            }
        };
        // H2 over the host's database. The library quotes the column names that H2 reserves (KEY, VALUE) in the
        // where-clauses it is given, so the plugin's "detail.VALUE = ?" works as written.
        H2DatabaseProvider provider = new H2DatabaseProvider(
                DelegatingDisposableDataSourceHandler.newInstance(HostDatabase.get().getDataSource(), () -> {
                }));
        this.entityManager = new EntityManager(provider, configuration);
    }

    /** the prefix of this plugin's table names, e.g. "AO_1A2B3C_" */
    public String getTablePrefix() {
        return tablePrefix;
    }

    /**
     * Creates (or alters) the tables of these entities, then reports the service initialized.
     */
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entityTypes) {
        try {
            entityManager.migrate(entityTypes);
        } catch (SQLException e) {
            throw new ActiveObjectsException("cannot migrate " + Arrays.toString(entityTypes), e);
        }
        log.info("ActiveObjects tables ready for {}", Arrays.toString(entityTypes));
        initialized.countDown();
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        return metaData;
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw failure("create " + type.getSimpleName(), e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw failure("delete", e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure("delete " + type.getSimpleName() + " where " + criteria, e);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        int depth = transactionDepth.get();
        if (depth > 0) {
            return runNested(callback, depth);
        }
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return runNested(callback, depth);
                }
            }.execute();
        } catch (SQLException e) {
            throw failure("transaction", e);
        }
    }

    private <T> T runNested(TransactionCallback<T> callback, int depth) {
        transactionDepth.set(depth + 1);
        try {
            return callback.doInTransaction();
        } finally {
            transactionDepth.set(depth);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName() + " where " + criteria, e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName() + " where " + query.getWhereClause(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        if (key == null) {
            return null;
        }
        try {
            // the library reads the row and answers null when there is none
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw failure("get " + type.getSimpleName() + " " + key, e);
        }
    }

    private static ActiveObjectsException failure(String what, SQLException e) {
        return new ActiveObjectsException("ActiveObjects: " + what + ": " + e.getMessage(), e);
    }

    private static String hash(String pluginKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(pluginKey).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 3).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
