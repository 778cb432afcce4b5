// Stand-in for Confluence's event about a label on a piece of content.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;

public abstract class LabelEvent extends ConfluenceEvent {
    private final Label label;
    private final ContentEntityObject labelled;

    protected LabelEvent(Object source, Label label, ContentEntityObject labelled) {
        super(source);
        this.label = label;
        this.labelled = labelled;
    }

    public Label getLabel() {
        return label;
    }

    public ContentEntityObject getLabelled() {
        return labelled;
    }
}
