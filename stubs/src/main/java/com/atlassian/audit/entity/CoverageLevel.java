// Stand-in for the audit log's coverage levels (from which logging level on an event is kept).
package com.atlassian.audit.entity;

public enum CoverageLevel {
    BASE
}
