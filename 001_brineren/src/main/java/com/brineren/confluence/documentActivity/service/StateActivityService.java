package com.brineren.confluence.documentActivity.service;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;

import java.util.List;

/**
 * The State Activity Service.
 *
 * This interface provides the methods to obtain the entities with the states information. It can be obtained by
 * passing either a state id or a state name.
 */
public interface StateActivityService {

    /**
     * Lookup by state id or, in the next method, by state name; both are scoped to one content id.
     */
    List<BaseActivityRecord> getByState(long contentId, Long stateId);

    List<BaseActivityRecord> getStatesByName(long contentId, String stateName);
}
