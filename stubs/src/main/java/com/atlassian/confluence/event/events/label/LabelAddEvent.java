// Stand-in for Confluence's event: a label was added to content.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;

public class LabelAddEvent extends LabelEvent {
    public LabelAddEvent(Object source, Label label, ContentEntityObject labelled) {
        super(source, label, labelled);
    }
}
