package com.brineren.confluence.dataextractor.model;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.core.task.Task;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.util.PluginContainerManager;

import java.io.Serializable;
import java.util.Objects;

/**
 * A queued request to rewrite one group of JSON content properties (workflows, tasks, readacks or
 * parameters, see JsonContentPropertiesKeys) of one page or blog post. Only the content id is
 * kept, so the item stays serializable; the content and the managers are looked up when the queue
 * runs the item. Two items of the same class for the same content are equal.
 */
public abstract class AbstractQueueContentPropertyItem implements Task, Serializable {

    private static final long serialVersionUID = 1L;

    protected final Long contentId;

    protected AbstractQueueContentPropertyItem(Long contentId) {
        this.contentId = contentId;
    }

    public Long getContentId() {
        return contentId;
    }

    /**
     * The content property group this item updates.
     */
    public abstract String getContentPropertyGroupKey();

    protected PageManager getPageManager() {
        return (PageManager) ContainerManager.getComponent("pageManager");
    }

    protected DataExtractorManager getDataExtractorManager() {
        return PluginContainerManager.getComponent(DataExtractorManager.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(contentId, ((AbstractQueueContentPropertyItem) o).contentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), contentId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getContentPropertyGroupKey() + ", content " + contentId + "]";
    }
}
