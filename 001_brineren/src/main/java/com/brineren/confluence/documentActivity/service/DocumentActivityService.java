/*
 * Declares the contract for recording page activity, reading it back as limited, sorted results,
 * and deleting or moving the stored records of a piece of content.
 */
package com.brineren.confluence.documentActivity.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.List;

/**
 * The Document Activity Service.
 * This interface provides the methods to obtain and store the changes in a page throughout versions.
 */
public interface DocumentActivityService {

    void create(Activity activity);

    /**
     * In DocumentActivityServiceImpl the one-argument create uses ORIGIN_EVENT, and only event and
     * upgrade origins are saved.
     */
    void create(Activity activity, ActivityRecordOrigin activityRecordOrigin);

    void delete(Long contentId);

    DocumentActivityResult get(InternalDocumentActivityQuery query);

    /**
     * In DocumentActivityServiceImpl this reads only workflow activity, while get also merges page
     * edits and comments.
     */
    DocumentActivityResult getPublicActivity(InternalDocumentActivityQuery query);

    List<BaseActivityRecord> getById(AbstractPage page);

    void update(Long pageId, Long spaceId);
}
