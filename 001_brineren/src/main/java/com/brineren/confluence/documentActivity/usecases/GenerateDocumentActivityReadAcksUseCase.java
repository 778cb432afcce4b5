/*
 * Turns a page's read acknowledgements into one flat list of Activity entries. The constructor
 * builds a ReadAcksMapper from the page manager and an ActorUtils made from the two user
 * accessors. generate passes the content and each acknowledgement to the mapper and appends the
 * results in input order. A null or empty list returns the immutable Collections.emptyList(), so
 * callers must not add to the result in that case. Otherwise a new ArrayList is returned.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.readack.ReadAcksMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityReadAcks;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GenerateDocumentActivityReadAcksUseCase implements GenerateDocumentActivityReadAcks {
    private final ReadAcksMapper readAcksMapper;

    public GenerateDocumentActivityReadAcksUseCase(
        @ComponentImport UserAccessor userAccessor,
        @ComponentImport PageManager pageManager,
        WorkflowUserAccessor workflowUserAccessor
    ) {
        this.readAcksMapper = new ReadAcksMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
    }

    @Override
    public List<Activity> generate(AbstractPage content, List<ReadAckActivityModel> readAcks) throws Exception {
        List<Activity> activities = new ArrayList<>();
        // Unlike the other use cases, content is not null-checked here and goes to the mapper as
        // given.
        if (readAcks != null && !readAcks.isEmpty()) {
            for (ReadAckActivityModel readAck: readAcks) {
                // Each acknowledgement may add several activities or none, in the order the mapper
                // returns them.
                activities.addAll(this.readAcksMapper.buildReadAckActivities(content, readAck));
            }
            return activities;
        }
        return Collections.emptyList();
    }
}
