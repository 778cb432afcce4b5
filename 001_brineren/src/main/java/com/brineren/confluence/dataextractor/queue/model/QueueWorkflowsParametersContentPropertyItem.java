/*
 * Queue item that, when executed, loads the page by its stored content id and asks the data
 * extractor manager to update its workflow parameters content properties.
 */
package com.brineren.confluence.dataextractor.queue.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueWorkflowsParametersContentPropertyItem extends AbstractQueueContentPropertyItem{

    private static final Logger log = LoggerFactory.getLogger(QueueWorkflowsParametersContentPropertyItem.class);

    public QueueWorkflowsParametersContentPropertyItem(Long contentId) {
        super(contentId);
    }

    @Override
    public String getContentPropertyGroupKey() {
        // Fixed group key for this item type; each queue item class returns its own constant.
        return "parameters";
    }

    @Override
    public void execute() throws Exception {
        AbstractPage content = getPageManager().getAbstractPage(contentId);
        // When no page matches the id, the item only logs a warning and returns normally, so
        // execute does not throw for a missing page or blog post.
        if (content !=null) {
            getDataExtractorManager().updateWorkflowParametersContentProperties(content);
        } else {
            log.warn("Workflows Parameters Content properties have not been updated: Content is null.");
        }
    }
}
