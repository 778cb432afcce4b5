// Stand-in for Confluence's content entity manager: the host's content is its pages and blog posts, so it answers
// from the page manager.
package hoststub.content;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;

public class HostContentEntityManager implements ContentEntityManager {
    private final PageManager pageManager;

    public HostContentEntityManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public ContentEntityObject getById(long id) {
        return pageManager.getById(id);
    }

    @Override
    public ContentEntityObject getOtherVersion(ContentEntityObject content, int version) {
        return pageManager.getOtherVersion(content, version);
    }
}
