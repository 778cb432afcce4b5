// Stand-in for Confluence's mapped BucketPropertySetItem entity: a content property row of OS_PROPERTYENTRY (entity
// name, entity id, key), as the plugin's JPQL/HQL queries name it. Rows are written by hoststub.db.HostContentRows
// when the host's content-property manager sets or removes a property.
package hoststub.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.Objects;

@Entity(name = "BucketPropertySetItem")
@Table(name = "OS_PROPERTYENTRY")
@IdClass(BucketPropertySetItem.Key.class)
public class BucketPropertySetItem {
    @Id
    @Column(name = "ENTITY_NAME")
    private String entityName;

    @Id
    @Column(name = "ENTITY_ID")
    private Long entityId;

    @Id
    @Column(name = "ENTITY_KEY")
    private String key;

    @Column(name = "STRING_VAL")
    private String stringVal;

    public static class Key implements Serializable {
        private String entityName;
        private Long entityId;
        private String key;

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && Objects.equals(entityName, ((Key) other).entityName)
                    && Objects.equals(entityId, ((Key) other).entityId) && Objects.equals(key, ((Key) other).key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(entityName, entityId, key);
        }
    }
}
