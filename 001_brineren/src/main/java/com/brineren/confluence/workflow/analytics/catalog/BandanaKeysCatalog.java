package com.brineren.confluence.workflow.analytics.catalog;

/**
 * Bandana keys of the document activity upgrade counters read by the upgrade statistics.
 */
public final class BandanaKeysCatalog {

    /**
     * Per space (space context): number of document activity entries the upgrade generated, a Long.
     */
    public static final String DOC_ACTIVITY_ENTRIES_COUNTER_KEY = "com.brineren.workflows.docactivity.entries.counter";

    /**
     * Global context: number of spaces upgraded, a Long.
     */
    public static final String SPACES_UPGRADED_COUNTER_KEY = "com.brineren.workflows.docactivity.spaces.upgraded.counter";

    /**
     * Global context: moment (epoch milliseconds) the last space was upgraded, a Long.
     */
    public static final String LATEST_SPACE_UPGRADED_KEY = "com.brineren.workflows.docactivity.latest.space.upgraded";

    private BandanaKeysCatalog() {
    }
}
