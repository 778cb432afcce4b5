// Stand-in for the cloud migration assistant's pre-migration checks an app exports as a service: the checks it offers
// and the run of one of them for a migration plan.
package com.atlassian.migration.app.check;

import java.util.Set;

public interface PreMigrationCheckRepository {
    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext);
}
