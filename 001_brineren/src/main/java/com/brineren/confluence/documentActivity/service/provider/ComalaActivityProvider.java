package com.brineren.confluence.documentActivity.service.provider;

import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.mapper.ActivityRecordMapper;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.util.ActorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workflow activity (states, approvals, tasks, read confirmations) stored in the activity
 * records. The accessor applies every filter of the query in its search.
 */
public class ComalaActivityProvider implements ActivityProvider {

    private static final Logger log = LoggerFactory.getLogger(ComalaActivityProvider.class);

    private final ActivityRecordAccessor activityRecordAccessor;
    private final ActivityRecordMapper activityRecordMapper;

    public ComalaActivityProvider(ActivityRecordAccessor activityRecordAccessor, ActorUtils actorUtils) {
        this.activityRecordAccessor = activityRecordAccessor;
        this.activityRecordMapper = new ActivityRecordMapper(actorUtils);
    }

    /**
     * A record that cannot be read back is logged and left out.
     */
    @Override
    public List<Activity> get(InternalDocumentActivityQuery query) {
        List<Activity> activities = new ArrayList<>();
        for (BaseActivityRecord record : activityRecordAccessor.search(query)) {
            try {
                activities.add(activityRecordMapper.recordToActivity(record));
            } catch (IOException e) {
                log.error("The activity record {} cannot be read", record.getId(), e);
            }
        }
        return activities;
    }
}
