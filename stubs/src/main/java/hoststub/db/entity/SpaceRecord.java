// Stand-in for Confluence's mapped Space entity (table SPACES): the id, key and name of a space, so that queries of the
// plugin's JPQL/HQL can name a content entity's space. Rows are written by hoststub.db.HostContentRows.
package hoststub.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity(name = "Space")
@Table(name = "SPACES")
public class SpaceRecord {
    @Id
    @Column(name = "SPACEID")
    private Long id;

    @Column(name = "SPACEKEY")
    private String key;

    @Column(name = "SPACENAME")
    private String name;
}
