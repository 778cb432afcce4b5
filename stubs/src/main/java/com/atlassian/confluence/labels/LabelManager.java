// Stand-in for Confluence's label manager.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

public interface LabelManager {
    Label getLabel(String name);

    void removeLabel(ContentEntityObject content, Label label);
}
