// Stand-in for Confluence's mapped ContentEntityObject entity (table CONTENT): the id, type, space, original
// version (set on historical versions), title, status and ancestors (table CONFANCESTORS) of content, as the plugin's
// JPQL/HQL queries name them. Rows are written by hoststub.db.HostContentRows when the host's page manager keeps content.
package hoststub.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.util.List;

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

    @Column(name = "TITLE")
    private String title;

    @Column(name = "CONTENT_STATUS")
    private String contentStatus;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "CONFANCESTORS", joinColumns = @JoinColumn(name = "DESCENDENTID"), inverseJoinColumns = @JoinColumn(name = "ANCESTORID"))
    private List<ContentRecord> ancestors;
}
