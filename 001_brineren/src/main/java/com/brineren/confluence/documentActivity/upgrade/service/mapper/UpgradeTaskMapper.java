package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the stored upgrade record of a space to its model and back. The status is the one the
 * upgrade last stored; the long running task itself is not asked.
 */
public class UpgradeTaskMapper {

    private static final Logger log = LoggerFactory.getLogger(UpgradeTaskMapper.class);

    public UpgradeTaskMapper(LongRunningTaskManager longRunningTaskManager) {
    }

    /**
     * Never null: a space without a record (or with a record without status) has not been checked,
     * so its task has status NOT_RUN and nothing else set.
     */
    public UpgradeTask fromRecordToModel(UpgradeTaskRecord record, Space space) {
        if (record == null) {
            log.debug("No upgrade record for space {}", space != null ? space.getKey() : null);
            return new UpgradeTask(Status.NOT_RUN, null, null, null, null);
        }
        return new UpgradeTask(record.getStatus() != null ? record.getStatus() : Status.NOT_RUN,
                record.getStartedAt(), record.getDuration(), record.getLongRunningTaskId(), record.getNumErrors());
    }

    /**
     * A null task gives a null record.
     */
    public UpgradeTaskRecord fromModelToRecord(UpgradeTask upgradeTask) {
        if (upgradeTask == null) {
            return null;
        }
        UpgradeTaskRecord record = new UpgradeTaskRecord();
        record.setStatus(upgradeTask.getStatus());
        record.setStartedAt(upgradeTask.getStartedAt());
        record.setDuration(upgradeTask.getDuration());
        record.setLongRunningTaskId(upgradeTask.getLongRunningTaskId());
        record.setNumErrors(upgradeTask.getNumErrors());
        return record;
    }
}
