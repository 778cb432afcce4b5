/*
 * Queue item that, when executed, loads the page by its stored content id and asks the data
 * extractor manager to update its readack content properties.
 */
package com.brineren.confluence.dataextractor.queue.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueReadAckContentPropertyItem extends AbstractQueueContentPropertyItem {

    private static final Logger log = LoggerFactory.getLogger(QueueReadAckContentPropertyItem.class);

    public QueueReadAckContentPropertyItem(Long contentId) {
        super(contentId);
    }

    @Override
    public void execute() throws Exception {
        AbstractPage content = getPageManager().getAbstractPage(contentId);
        // When no page matches the id, the item only logs a warning and returns normally, so
        // execute does not throw for a missing page.
        if (content !=null) {
            getDataExtractorManager().updateReadAckContentProperties(content);
        } else {
            log.warn("Readack Content properties have not been updated: Content is null");
        }
    }

    @Override
    public String getContentPropertyGroupKey() {
        // Fixed group key for this item type; each queue item class returns its own constant.
        return "readacks";
    }
}
