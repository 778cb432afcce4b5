/*
 * Holds one long-running task's id, status and start and end timestamps as a mutable record that
 * JAXB binds directly through its fields. Equality, hashing and the text form are all built from
 * those same four values, so two records holding equal values are interchangeable as map keys or
 * set members.
 */
package com.brineren.confluence.cloud.migration.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * FIELD access makes JAXB read and write the package-private fields themselves and bypass the
 * getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AttachActivityTaskRecord {
  String longRunningTaskId;
  AttachActivityTaskStatus status;
  /**
   * Both timestamps are boxed and may be null, and equals and hashCode handle that case
   * explicitly.
   */
  Long startedTimestamp;
  Long endedTimestamp;

  public String getLongRunningTaskId() {
    return longRunningTaskId;
  }

  public AttachActivityTaskStatus getStatus() {
    return status;
  }

  public Long getStartedTimestamp() {
    return startedTimestamp;
  }

  public Long getEndedTimestamp() {
    return endedTimestamp;
  }

  public void setLongRunningTaskId(String longRunningTaskId) {
    this.longRunningTaskId = longRunningTaskId;
  }

  public void setStatus(AttachActivityTaskStatus status) {
    this.status = status;
  }

  public void setStartedTimestamp(Long startedTimestamp) {
    this.startedTimestamp = startedTimestamp;
  }

  public void setEndedTimestamp(Long endedTimestamp) {
    this.endedTimestamp = endedTimestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof AttachActivityTaskRecord)) return false;
    AttachActivityTaskRecord other = (AttachActivityTaskRecord) o;
    // Both sides must accept each other, so a subclass that narrows canEqual never equals a plain
    // instance, which keeps equals symmetric.
    if (!other.canEqual((Object) this)) return false;
    Object this$startedTimestamp = this.getStartedTimestamp();
    Object other$startedTimestamp = other.getStartedTimestamp();
    // Two nulls match, but a null on only one side makes the records unequal.
    if (this$startedTimestamp == null ? other$startedTimestamp != null : !this$startedTimestamp.equals(other$startedTimestamp)) return false;
    Object this$endedTimestamp = this.getEndedTimestamp();
    Object other$endedTimestamp = other.getEndedTimestamp();
    if (this$endedTimestamp == null ? other$endedTimestamp != null : !this$endedTimestamp.equals(other$endedTimestamp)) return false;
    Object this$longRunningTaskId = this.getLongRunningTaskId();
    Object other$longRunningTaskId = other.getLongRunningTaskId();
    if (this$longRunningTaskId == null ? other$longRunningTaskId != null : !this$longRunningTaskId.equals(other$longRunningTaskId)) return false;
    Object this$status = this.getStatus();
    Object other$status = other.getStatus();
    if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
    return true;
  }

  /**
   * Subclasses that add state override this so that they reject comparison with base-class
   * instances.
   */
  protected boolean canEqual(Object other) {
    return other instanceof AttachActivityTaskRecord;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as result = result * 59 + hash, with 43 standing in for null; with
    // all four fields null this gives 102, 6061, 357642 and then 21100921.
    final int PRIME = 59;
    int result = 1;
    Object $startedTimestamp = this.getStartedTimestamp();
    result = result * PRIME + ($startedTimestamp == null ? 43 : $startedTimestamp.hashCode());
    Object $endedTimestamp = this.getEndedTimestamp();
    result = result * PRIME + ($endedTimestamp == null ? 43 : $endedTimestamp.hashCode());
    Object $longRunningTaskId = this.getLongRunningTaskId();
    result = result * PRIME + ($longRunningTaskId == null ? 43 : $longRunningTaskId.hashCode());
    Object $status = this.getStatus();
    result = result * PRIME + ($status == null ? 43 : $status.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "AttachActivityTaskRecord(longRunningTaskId=" + this.getLongRunningTaskId() + ", status=" + this.getStatus() + ", startedTimestamp=" + this.getStartedTimestamp() + ", endedTimestamp=" + this.getEndedTimestamp() + ")";
  }
}
