/*
 * Base of the PDF export workflow events. It is a Confluence content event that carries the page
 * and a workflow State given by the creator, exposed through ContentEvent's getContent and
 * WorkflowEvent's getState.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.model.State;

import javax.annotation.Nonnull;

public abstract class AbstractPdfExportEventImpl extends ContentEvent implements WorkflowEvent {
    protected final AbstractPage content;
    protected final State pageState;

    /**
     * The constructor is package-private, so only classes in this package can extend it.
     */
    AbstractPdfExportEventImpl(Object source, AbstractPage content, State pageState) {
        // Every subclass goes through here, so all of them pass the same fixed false flag to
        // ContentEvent.
        super(source, false);
        this.content = content;
        this.pageState = pageState;
    }

    @Override
    @Nonnull
    public ContentEntityObject getContent() {
        return content;
    }

    @Override
    public State getState() {
        return this.pageState;
    }
}
