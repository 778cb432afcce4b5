// Stand-in for Confluence's lookup of any persistent entity: the content of the page manager a search handle points at.
package hoststub.search;

import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.PageManager;

public class HostAnyTypeDao implements AnyTypeDao {
    private final PageManager pageManager;

    public HostAnyTypeDao(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public Object findByHandle(Handle handle) {
        return handle == null ? null : pageManager.getById(handle.getId());
    }
}
