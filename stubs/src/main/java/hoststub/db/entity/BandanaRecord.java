// Stand-in for Confluence's mapped Bandana record (entity ConfluenceBandanaRecord, table BANDANA): the context (a space
// key, or "_GLOBAL"), key and value text of a setting, as the plugin's HQL names them. Rows are written by
// hoststub.db.HostBandanaRows when the host's Bandana manager keeps a setting.
package hoststub.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity(name = "ConfluenceBandanaRecord")
@Table(name = "BANDANA")
public class BandanaRecord {
    @Id
    @Column(name = "BANDANAID")
    private Long id;

    @Column(name = "BANDANACONTEXT")
    private String context;

    @Column(name = "BANDANAKEY")
    private String key;

    @Lob
    @Column(name = "BANDANAVALUE")
    private String value;
}
