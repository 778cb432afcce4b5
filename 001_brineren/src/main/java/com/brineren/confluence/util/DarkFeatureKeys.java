package com.brineren.confluence.util;

/**
 * Dark feature keys checked by the workflows app. The string values are the lookup keys, so
 * renaming a constant is harmless, but changing a value stops matching a feature already enabled
 * under the old key.
 */
public class DarkFeatureKeys
{
    //dark feature for testing a group's max size
    public static final String MAX_GROUP_MEMBERS_TEST = "brineren.workflows.max.group.members.test";

    public static final String DASHBOARD_REPORT_QUERY_PENDING_APPROVALS = "brineren.workflows.dashboard.report.pending.approvals";
    // show hidden onboarding items
    public static final String ONBOARDING_ITEMS_FORCE_SHOW = "brineren.workflows.onboarding.force.show.items";
    // show 'Page read / acknowledged' report
    public static final String READ_ACK_REPORT_SHOW = "brineren.workflows.readack.report.show";

    public static final String DOC_ACTIVITIES_LISTENER_DISABLED = "brineren.workflows.newactivity.listener.disabled";

    public static final String PAGE_UPDATE_TRIGGERS_STATE_STORAGE = "brineren.workflows.page.update.triggers.state.storage";

    public static final String REMOVE_PAGE_USER_MESSAGES_ON_CLEAR_WORKFLOWS = "brineren.workflows.clear.page.user.messages";

    // show page inline comments
    public static final String SHOW_PAGE_AND_INLINE_COMMENTS = "brineren.workflows.show.page.inline-comments";

    public static final String EXPIRATION_JOB_SINGLE_TRANSACTION_PER_PAGE = "brineren.workflows.expiration.job.transaction.page.enabled";
    /**
     * This key uses a different prefix from its neighbours. Keep it exactly as it stands, since
     * the value itself is what gets matched.
     */
    public static final String SHOW_UPGRADE_REPORT_V2 = "appfire.workflows.docactivity.upgrade.report.v2";
    public static final String ORACLE_DB_OLD_ACTIVITY = "brineren.workflows.oracledb.oldactivity.enabled";
    /**
     * Also uses its own prefix; the same rule applies.
     */
    public static final String GETSTATE_MISSING_OR_DUPLICATED_STATES_FIX = "com.brineren.workflow.getstate.missing.duplicated.states.fix";
    //Feature flag to enable migration of Doc Activity and Task with file compression
    public static final String MIGRATION_SINGLE_ATTACHMENT_HOME_SPACE_DOC_ACTIVITY = "com.brineren.workflow.attach.activity.task.zip";
}
