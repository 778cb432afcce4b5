/*
 * Immutable pairing of a page, its page state and the ReadAck element for it, passed around as a
 * single value.
 */
package com.brineren.confluence.readack.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

import java.io.Serializable;

public class ReadAckPage implements Serializable {

    private final AbstractPage page;
    private final PageState pageState;
    private final ReadAck readAck;

    public ReadAckPage(AbstractPage page, PageState pageState, ReadAck readAck) {
        this.page = page;
        this.pageState = pageState;
        this.readAck = readAck;
    }

    public AbstractPage getPage() {
        return page;
    }

    public PageState getPageState() {
        return pageState;
    }

    public ReadAck getReadAck() {
        return readAck;
    }

    @Override
    public String toString() {
        return "ReadAckPage{" +
            "page=" + page +
            ", readAck=" + readAck +
            '}';
    }
}
