// Stand-in for Confluence's mapped ContentEntityObject entity (table CONTENT): the id, type, space and original
// version (set on historical versions) of content, as the plugin's JPQL/HQL queries name them. Rows are written by
// hoststub.db.HostContentRows when the host's page manager keeps content.
package hoststub.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ContentEntityObject")
@Table(name = "CONTENT")
public class ContentRecord {
    @Id
    @Column(name = "CONTENTID")
    private Long id;

    @Column(name = "CONTENTTYPE")
    private String type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SPACEID")
    private SpaceRecord space;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PREVVER")
    private ContentRecord originalVersion;
}
