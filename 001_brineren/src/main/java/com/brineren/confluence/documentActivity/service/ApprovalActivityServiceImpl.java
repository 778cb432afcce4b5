/*
 * Reads approval history records for one piece of content. It returns either the raw records for a
 * single action subtype, or one mapped Activity for the fully-approved or fully-rejected subtype.
 * Every query is built by buildCriteria, which filters by content id, approval name and a
 * one-element subtype list, and is then run through the accessor's searchByApproval. The
 * single-Activity lookups take the first record the accessor returns and map it with an
 * ActivityRecordMapper that this class builds for itself.
 */
package com.brineren.confluence.documentActivity.service;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.mapper.ActivityRecordMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalActivityServiceImpl implements ApprovalActivityService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalActivityServiceImpl.class);

    private final ActivityRecordAccessor activityRecordAccessor;

    private final ActivityRecordMapper activityRecordMapper;

    public ApprovalActivityServiceImpl(ActivityRecordAccessor activityRecordAccessor,
                                       @ComponentImport UserAccessor userAccessor,
                                       WorkflowUserAccessor workflowUserAccessor) {
        this.activityRecordAccessor = activityRecordAccessor;
        // A private ActorUtils and mapper are created here from the injected user accessors rather
        // than injected as beans.
        ActorUtils actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
        this.activityRecordMapper = new ActivityRecordMapper(actorUtils);
    }

    @Override
    public List<BaseActivityRecord> getApprovalAssignees(long contentId, String approvalName, String actionSubType) {
        // Returns the accessor's records unmapped, in the order the accessor gives them.
        return activityRecordAccessor
                .searchByApproval(buildCriteria(Collections.singletonList(actionSubType), approvalName, contentId));
    }

    @Override
    public Activity getLatestFullyApproved(long contentId, String approvalName) {
        return getApprovalInstance(buildCriteria(Collections.singletonList(ActionType.Subtype.APPROVAL_FULLY_APPROVED.getValue()),
                approvalName, contentId));
    }

    @Override
    public Activity getLatestFullyRejected(long contentId, String approvalName) {
        return getApprovalInstance(buildCriteria(Collections.singletonList(ActionType.Subtype.APPROVAL_FULLY_REJECTED.getValue()),
                approvalName, contentId));
    }

    private Activity getApprovalInstance(ApprovalActivitySearchCriteria searchCriteria) {
        List<BaseActivityRecord> baseActivityRecords = activityRecordAccessor.searchByApproval(searchCriteria);

        try {
            // When the search finds nothing, null is passed to the mapper, and the result is
            // whatever the mapper returns for that input.
            return activityRecordMapper.recordToActivity(baseActivityRecords
                    .stream().findFirst().orElse(null));
        } catch (Exception e) {
            log.error("There has been an error during the map of the activity record for the page {}: {}",
                    searchCriteria.getContentId(), e.getMessage());
        }
        return null;
    }


    /**
     * The long content id from the public methods is boxed into the Long expected here.
     */
    private ApprovalActivitySearchCriteria buildCriteria(List<String> subtype, String approvalName, Long contentId) {
        return ApprovalActivitySearchCriteria.builder()
                .actionSubType(subtype)
                .approvalName(approvalName)
                .contentId(contentId)
                .build();
    }
}
