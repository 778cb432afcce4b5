// Stand-in for Confluence's REST API content service: finds a page or blog post by its id.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface ContentService {
    ContentFinder find();

    interface ContentFinder {
        ContentFinder withId(ContentId contentId);

        /** the content found, or null when there is none or the user may not see it */
        Content fetchOrNull();
    }
}
