/*
 * Base for event mappers: it holds the shared ActorUtils plus helpers that turn content into a
 * Target, and page states, approvals and role names into ActionDetails. The static buildTarget
 * overloads reduce content to id, version, space and attachment references. The protected builders
 * return a fresh ActionDetails on each call and add only the entries whose values are present.
 */
package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.domain.entities.TargetAttachment;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenericEventActivityMapper {

    protected final ActorUtils actorUtils;

    public GenericEventActivityMapper(ActorUtils actorUtils) {
        this.actorUtils = actorUtils;
    }

    /**
     * Copies each attachment's id and version as they are at call time; for a null or empty list,
     * setAttachmentList is not called at all.
     */
    public static Target buildTarget(long id, int version, Long spaceId, List<Attachment> pageAttachments) {
        Target target = new Target();
        target.setTargetId(id);
        target.setTargetVersion(version);
        target.setSpaceId(spaceId);

        if(pageAttachments != null && !pageAttachments.isEmpty()) {
            List<TargetAttachment> targetAttachments = new ArrayList<>();
            for(Attachment attachment : pageAttachments) {
                TargetAttachment targetAttachment = new TargetAttachment();
                targetAttachment.setTargetAttachmentId(attachment.getId());
                targetAttachment.setTargetAttachmentVersion(attachment.getVersion());
                targetAttachments.add(targetAttachment);
            }
            target.setAttachmentList(targetAttachments);
        }
        return target;
    }

    /**
     * Returns null for null content. For a historical version, the id comes from
     * getOriginalVersionId and the space from getOriginalVersionPage, while the version number
     * stays that of the given content. For example, version 2 of page 100 gives target id 100 with
     * version 2.
     */
    public static Target buildTarget(ContentEntityObject content) {
        if(content == null) {
            return null;
        }

        Long spaceId = null;
        // Content that is not an AbstractPage gets a null space id.
        if(content instanceof AbstractPage) {
            if(((AbstractPage) content).getOriginalVersionPage() == null) {
                spaceId = ((AbstractPage) content).getSpace().getId();
            } else {
                spaceId = ((AbstractPage) content).getOriginalVersionPage().getSpace().getId();
            }
        }

        return buildTarget(content.getOriginalVersionId() == null ? content.getId() : content.getOriginalVersionId(),
                content.getVersion(), spaceId, content.getAttachments());
    }

    /**
     * A null state yields an empty details object rather than null, so callers need no null check.
     */
    protected ActionDetails buildStateActionDetails(PageState state) {
        ActionDetails stateDetails = new ActionDetails();

        if(state != null) {
            stateDetails.addDetail(ActionDetailType.STATE_NAME, state.getName());
            stateDetails.addDetail(ActionDetailType.STATE_ID, String.valueOf(state.getId()));
            stateDetails.addDetail(ActionDetailType.IS_PUBLISHED, String.valueOf(state.isPublished()));
        }
        return stateDetails;
    }

    /**
     * The name and id are always added, while the comment entry is skipped for null or empty
     * comments; an approval without a comment therefore has two entries.
     */
    protected ActionDetails buildApprovalsActionDetails(String approvalName, int approvalCheckId, String comment) {
        ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.APPROVAL_NAME, approvalName);
        details.addDetail(ActionDetailType.APPROVAL_ID, String.valueOf(approvalCheckId));

        if(comment != null && !StringUtils.isEmpty(comment)) {
            details.addDetail(ActionDetailType.APPROVAL_COMMENT, comment);
        }

        return details;
    }

    /**
     * Returns an empty details object when roleName is null or empty; otherwise the role is stored
     * under the APPROVAL_ROLE key.
     */
    protected ActionDetails buildRoleNameActionDetails(String roleName) {
        ActionDetails actionDetails = new ActionDetails();
        if(!StringUtils.isEmpty(roleName)) {
            actionDetails.addDetail(ActionDetailType.APPROVAL_ROLE, roleName);
        }
        return actionDetails;
    }
}
