// Stand-in for the audit log's coverage areas (which part of the product an event belongs to).
package com.atlassian.audit.entity;

public enum CoverageArea {
    AUDIT_LOG
}
