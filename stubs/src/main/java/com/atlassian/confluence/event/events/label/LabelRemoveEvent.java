// Stand-in for Confluence's event: a label was removed from content.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;

public class LabelRemoveEvent extends LabelEvent {
    public LabelRemoveEvent(Object source, Label label, ContentEntityObject labelled) {
        super(source, label, labelled);
    }
}
