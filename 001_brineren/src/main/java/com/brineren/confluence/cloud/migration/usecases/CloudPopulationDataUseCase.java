package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Gives a migration activity its cloud ids from the transfer's mappings: the cloud target is the
 * mapped id of the server target, and a performer who is a user gets the mapped id of the user
 * key.
 */
@Component
public class CloudPopulationDataUseCase implements CloudPopulationData {
    private static final Logger log = LoggerFactory.getLogger(CloudPopulationDataUseCase.class);

    /**
     * The mappings hold content ids as they are and users under "confluence.userkey/" + key. A
     * target without a mapping gets no cloud id; a performer without one (the app itself, or
     * anonymous) keeps its id.
     */
    @Override
    public Activity populateCloudData(Activity activity, Map<String, String> worklfows) {
        Target serverTarget = activity.getServerTarget();
        if (serverTarget != null) {
            Target cloudTarget = new Target();
            cloudTarget.setTargetVersion(serverTarget.getTargetVersion());
            cloudTarget.setTargetId(worklfows.get(serverTarget.getTargetId()));
            if (cloudTarget.getTargetId() == null) {
                log.warn("No cloud id for content {}", serverTarget.getTargetId());
            }
            activity.setCloudTarget(cloudTarget);
        }
        if (activity.getAction() != null && activity.getAction().getPerformer() != null) {
            Actor performer = activity.getAction().getPerformer();
            String cloudUserId = worklfows.get(MigrationNamesSpaces.USERS_KEY_PREFIX + performer.getId());
            if (cloudUserId != null) {
                performer.setId(cloudUserId);
            }
        }
        return activity;
    }
}
