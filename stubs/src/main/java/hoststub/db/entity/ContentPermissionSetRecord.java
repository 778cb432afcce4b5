// Stand-in for Confluence's mapped ContentPermissionSet entity (table CONTENT_PERM_SET): the restrictions of one type
// ("View" or "Edit") that one content owns, as the plugin's HQL names them. Rows are written by
// hoststub.db.HostContentRows when the host's content permission manager adds a restriction.
package hoststub.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ContentPermissionSet")
@Table(name = "CONTENT_PERM_SET")
public class ContentPermissionSetRecord {
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "CONT_PERM_TYPE")
    private String type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTENT_ID")
    private ContentRecord owningContent;
}
