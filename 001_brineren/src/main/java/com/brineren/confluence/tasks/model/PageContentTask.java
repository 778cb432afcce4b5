/*
 * Pairs a page task with the content entity it belongs to, and caches the content's id as a string
 * whenever non-null content is set.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.model.ContentTask;

public class PageContentTask implements ContentTask {

  private ContentEntityObject content;
  private String contentId;
  private PageTask task;

  /**
   * Leaves every field null until the setters fill them.
   */
  public PageContentTask() {
  }

  public PageContentTask(ContentEntityObject content, PageTask task) {
    this.content = content;
    if (content != null)
      this.contentId = content.getIdAsString();
    this.task = task;
  }

  public void setContent(ContentEntityObject content) {
    this.content = content;
    // The id is refreshed only for non-null content, so passing null keeps any earlier cached id.
    if (content != null)
      this.contentId = content.getIdAsString();
  }

  @Override
  public Object getContent() {
    return content;
  }

  public void setTask(PageTask task) {
    this.task = task;
  }

  @Override
  public PageTask getTask() {
    return task;
  }

  public String getContentId() {
    return contentId;
  }

  @Override
  public String toString() {
    return "PageContentTask [content=" + content + ", task=" + task + "]";
  }
}
