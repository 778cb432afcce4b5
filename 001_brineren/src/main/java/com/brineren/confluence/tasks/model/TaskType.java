/*
 * Lists task kinds by lowercase name, which toString returns, so macro output and parse use the
 * same text.
 */
package com.brineren.confluence.tasks.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

public enum TaskType {
  DEFAULT("default"),
  QUESTION("question"),
  ACKNOWLEDGE("acknowledge");

  private final String name;

  TaskType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  public String getCaption() {
    return ComalaI18nBean.getComalaI18nBean().getText("brineren.awp.tasks.type." + name);
  }

  public boolean isQuestion() { return this == QUESTION; }

  public static TaskType parse(String type) {
    for (TaskType st : values()) {
      // The match is exact and case-sensitive; null or unknown input returns null, and callers
      // pick a fallback.
      if (st.name.equals(type)) {
        return st;
      }
    }
    return null;
  }
}
