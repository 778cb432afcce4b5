// Stand-in for Confluence's entity manager provider: Hibernate (JPA) over the host's H2 database, one entity
// manager per thread. It maps the few host entities the plugin's JPQL names (hoststub.db.entity); statements outside a
// transaction run in auto-commit, as Confluence's request transaction would commit them.
package hoststub.db;

import com.atlassian.confluence.persistence.EntityManagerProvider;

import org.hibernate.jpa.HibernatePersistenceProvider;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class HostEntityManagerProvider implements EntityManagerProvider {
    private final ThreadLocal<EntityManager> entityManagers = new ThreadLocal<>();
    private volatile EntityManagerFactory factory;

    @Override
    public EntityManager getEntityManager() {
        EntityManager entityManager = entityManagers.get();
        if (entityManager == null || !entityManager.isOpen()) {
            entityManager = getFactory().createEntityManager();
            entityManagers.set(entityManager);
        }
        return entityManager;
    }

    public synchronized void close() {
        if (factory != null) {
            factory.close();
            factory = null;
        }
    }

    private EntityManagerFactory getFactory() {
        if (factory == null) {
            synchronized (this) {
                if (factory == null) {
                    Map<String, Object> settings = new HashMap<>();
                    settings.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
                    settings.put("hibernate.hbm2ddl.auto", "none");
                    settings.put("hibernate.allow_update_outside_transaction", "true");
                    settings.put("hibernate.temp.use_jdbc_metadata_defaults", "false");
                    factory = new HibernatePersistenceProvider().createContainerEntityManagerFactory(
                            new HostPersistenceUnit(HostDatabase.get().getDataSource()), settings);
                }
            }
        }
        return factory;
    }

    private static final class HostPersistenceUnit implements PersistenceUnitInfo {
        private final DataSource dataSource;

        HostPersistenceUnit(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public String getPersistenceUnitName() {
            return "confluence";
        }

        @Override
        public String getPersistenceProviderClassName() {
            return HibernatePersistenceProvider.class.getName();
        }

        @Override
        public PersistenceUnitTransactionType getTransactionType() {
            return PersistenceUnitTransactionType.RESOURCE_LOCAL;
        }

        @Override
        public DataSource getJtaDataSource() {
            return null;
        }

        @Override
        public DataSource getNonJtaDataSource() {
            return dataSource;
        }

        @Override
        public List<String> getMappingFileNames() {
            return Collections.emptyList();
        }

        @Override
        public List<URL> getJarFileUrls() {
            return Collections.emptyList();
        }

        @Override
        public URL getPersistenceUnitRootUrl() {
            return null;
        }

        @Override
        public List<String> getManagedClassNames() {
            return List.of(hoststub.db.entity.BucketPropertySetItem.class.getName(),
                    hoststub.db.entity.ContentRecord.class.getName(), hoststub.db.entity.SpaceRecord.class.getName(),
                    hoststub.db.entity.BandanaRecord.class.getName(), hoststub.db.entity.ContentPermissionSetRecord.class.getName(),
                    hoststub.db.entity.ContentPermissionRecord.class.getName());
        }

        @Override
        public boolean excludeUnlistedClasses() {
            return true;
        }

        @Override
        public SharedCacheMode getSharedCacheMode() {
            return SharedCacheMode.NONE;
        }

        @Override
        public ValidationMode getValidationMode() {
            return ValidationMode.NONE;
        }

        @Override
        public Properties getProperties() {
            return new Properties();
        }

        @Override
        public String getPersistenceXMLSchemaVersion() {
            return "2.2";
        }

        @Override
        public ClassLoader getClassLoader() {
            return HostEntityManagerProvider.class.getClassLoader();
        }

        /**
         * The JPA contract has the container register this transformer for every new class
         * definition; here it is dropped, so no class is ever transformed.
         */
        @Override
        public void addTransformer(ClassTransformer transformer) {
        }

        /**
         * JPA expects a new temporary class loader here; this stub returns null instead.
         */
        @Override
        public ClassLoader getNewTempClassLoader() {
            return null;
        }
    }
}
