package com.brineren.confluence.workflow.accesor;

import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

/**
 * Finds the workflow pages of spaces (given by key) that carry restrictions, of space workflows
 * and of page workflows, restricted themselves or through an ancestor.
 */
public interface ContentRestrictionWorkflowRecordAccessor {
    List<ContentRestrictionWorkflowRecord> findAllContentRestrictionSpaceWorkflows(List<String> spaceIdList);

    List<ContentRestrictionWorkflowRecord> findAllContentRestrictionWorkflows(List<String> spaceIdList);

    List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionSpaceWorkflows(List<String> spaceIdList);

    List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionWorkflows(List<String> spaceIdList);
}
