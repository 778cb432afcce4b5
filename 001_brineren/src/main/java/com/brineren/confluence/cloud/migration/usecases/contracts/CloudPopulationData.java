/*
 * Declares one operation that takes an activity and a string-to-string map and returns an
 * activity.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;

import java.util.Map;

public interface CloudPopulationData {
    Activity populateCloudData(Activity activity, Map<String, String> worklfows);
}
