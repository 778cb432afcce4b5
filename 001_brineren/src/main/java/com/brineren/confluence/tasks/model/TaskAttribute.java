/*
 * Lists the attributes a set of tasks can show, each with a message key and a mandatory flag. Only
 * TASK is mandatory, and PageTasks adds ASSIGNEE and DUEDATE only when open tasks use them.
 */
package com.brineren.confluence.tasks.model;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum TaskAttribute {
  TASK("task", true),
  ASSIGNEE("assignee", false),
  DUEDATE("duedate", false);

  private final String key;
  private final boolean mandatory;

  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  TaskAttribute(@JsonProperty("key")
                @org.codehaus.jackson.annotate.JsonProperty("key") String key,
                @JsonProperty("mandatory")
                @org.codehaus.jackson.annotate.JsonProperty("mandatory") boolean mandatory) {
    this.key = key;
    this.mandatory = mandatory;
  }

  public String getKey() {
    return key;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  public String getCaption() {
    // Message key built from the key, e.g. "brineren.awp.tasks.attribute.assignee".
    return ComalaI18nBean.getComalaI18nBean().getText("brineren.awp.tasks.attribute." + key);
  }
}
