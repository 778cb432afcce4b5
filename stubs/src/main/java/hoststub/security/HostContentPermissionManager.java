// Stand-in for Confluence's content permission manager: page restrictions kept on the content itself. View
// restrictions of a page's ancestors apply to it too; edit restrictions only to the page that has them. Restrictions are
// also kept as rows of the host's database (hoststub.db.HostContentRows).
package hoststub.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;

public class HostContentPermissionManager implements ContentPermissionManager {
    @Override
    public void addContentPermission(ContentPermission permission, ContentEntityObject content) {
        content.getLatestVersion().getOrCreateContentPermissionSet(permission.getType()).addContentPermission(permission);
        hoststub.db.HostContentRows.savePermission(content.getLatestVersion(), permission);
    }

    @Override
    public void removeContentPermission(ContentPermission permission) {
        if (permission.getOwningSet() != null) {
            permission.getOwningSet().removeContentPermission(permission);
            hoststub.db.HostContentRows.removePermission(permission.getOwningSet().getOwningContent(), permission);
        }
    }

    @Override
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type) {
        List<ContentPermissionSet> sets = new ArrayList<>();
        ContentEntityObject current = content.getLatestVersion();
        ContentPermissionSet own = current.getContentPermissionSet(type);
        if (own != null && !own.isEmpty()) {
            sets.add(own);
        }
        if (ContentPermission.VIEW_PERMISSION.equals(type) && current instanceof Page) {
            for (Page parent = ((Page) current).getParent(); parent != null; parent = parent.getParent()) {
                ContentPermissionSet inherited = parent.getContentPermissionSet(type);
                if (inherited != null && !inherited.isEmpty()) {
                    sets.add(inherited);
                }
            }
        }
        return sets;
    }
}
