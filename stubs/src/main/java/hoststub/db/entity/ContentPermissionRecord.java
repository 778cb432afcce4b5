// Stand-in for Confluence's mapped ContentPermission entity (table CONTENT_PERM): one restriction of a permission set for
// one user (by key) or one group, as the plugin's HQL names it and reads it back as a ContentPermission. Rows are
// written by hoststub.db.HostContentRows when the host's content permission manager adds a restriction.
package hoststub.db.entity;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.util.Objects;

@Entity(name = "ContentPermission")
@Table(name = "CONTENT_PERM")
public class ContentPermissionRecord extends ContentPermission {
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "CP_TYPE")
    private String type;

    @Column(name = "USERNAME")
    private String userKey;

    @Column(name = "GROUPNAME")
    private String groupName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CPS_ID")
    private ContentPermissionSetRecord owningSet;

    protected ContentPermissionRecord() {
    }

    @Override
    public String getType() {
        return type;
    }

    /** the user of the key, as the host's user accessor knows it */
    @Override
    public ConfluenceUser getUserSubject() {
        return userKey == null ? null : ((UserAccessor) ContainerManager.getComponent("userAccessor")).getUserByKey(new UserKey(userKey));
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public boolean isUserPermission() {
        return userKey != null;
    }

    @Override
    public boolean isGroupPermission() {
        return groupName != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentPermissionRecord && Objects.equals(id, ((ContentPermissionRecord) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return type + (userKey != null ? " user " + userKey : " group " + groupName);
    }
}
