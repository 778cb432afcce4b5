// Stand-in for Confluence's REST API content service: a page or blog post of the page manager by its id, as the
// API's content model, when the current user may view it (or permission checks are lifted).
package hoststub.content;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class HostContentService implements ContentService {
    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public HostContentService(PageManager pageManager, PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public ContentFinder find() {
        return new ContentFinder() {
            private ContentId contentId;

            @Override
            public ContentFinder withId(ContentId id) {
                this.contentId = id;
                return this;
            }

            @Override
            public Content fetchOrNull() {
                if (contentId == null) {
                    return null;
                }
                ContentEntityObject entity = pageManager.getById(contentId.asLong());
                if (entity == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, entity)) {
                    return null;
                }
                return Content.builder().id(entity.getContentId()).title(entity.getTitle()).build();
            }
        };
    }
}
