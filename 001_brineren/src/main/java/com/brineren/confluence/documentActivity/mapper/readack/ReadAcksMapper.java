package com.brineren.confluence.documentActivity.mapper.readack;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.readack.model.ReadAckStatusType;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link ReadAckActivityModel} to list of {@link Activity} instances
 */
public class ReadAcksMapper extends ContentMapper {

    /**
     * Built here from the same ActorUtils instead of being injected, so read-ack activities look
     * the same whether they come from an event or from stored models.
     */
    private final ReadAckCompletedMapper readAckCompletedMapper;

    /**
     * Constructor.
     *
     * @param pageManager Instance of {@link PageManager}
     * @param actorUtils  Instance of {@link ActorUtils}
     */
    public ReadAcksMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        this.readAckCompletedMapper = new ReadAckCompletedMapper(actorUtils);
    }

    /**
     * Returns an empty list, never null, when readAck is null or its status is not ACKNOWLEDGED.
     * Otherwise it returns exactly one activity.
     */
    public List<Activity> buildReadAckActivities(AbstractPage content, ReadAckActivityModel readAck) {
        List<Activity> activities = new ArrayList<>();
        if (readAck != null && ReadAckStatusType.PageStatusType.ACKNOWLEDGED.equals(readAck.status)) {
            // use the content as of the acknowledged version, when one is given
            if (readAck.version != null) {
                // When version is null, the caller's content is kept as passed.
                content = buildContent(content, readAck.version);
            }
            activities.add(readAckCompletedMapper.buildActivity(content, readAck.timestamp));
        }
        return activities;
    }
}
