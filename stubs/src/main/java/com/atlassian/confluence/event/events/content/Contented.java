// Stand-in for Confluence's interface of things (mostly events) that concern one piece of content.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Contented {
    ContentEntityObject getContent();
}
