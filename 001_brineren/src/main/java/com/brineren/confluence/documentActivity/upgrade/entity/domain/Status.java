/*
 * Lists the states of a pre-check or an upgrade run, each with a display string, and maps a
 * success, fail, cancel or in-progress outcome to the matching state for either kind of run.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

public enum Status {
    NOT_RUN("CHECK_NOT_RUN"),
    IN_PROGRESS("CHECK_IN_PROGRESS"),
    SUCCESS("CHECK_SUCCESS"),
    FAIL("CHECK_FAIL"),
    CANCEL("CHECK_CANCEL"),
    UPGRADE_IN_PROGRESS("UPGRADE_IN_PROGRESS"),
    UPGRADE_SUCCESS("UPGRADE_SUCCESS"),
    UPGRADE_FAIL("UPGRADE_FAIL"),
    UPGRADE_CANCEL( "UPGRADE_CANCEL");

    private final String value;

    @Override
    public String toString(){
        return value;
    }

    public String value(){
        return value;
    }

    /**
     * True selects the upgrade state and false the pre-check state: getSuccessStatus(false) gives
     * SUCCESS. NOT_RUN has no such helper.
     */
    public static Status getSuccessStatus(final boolean isUpgrade){
        return isUpgrade ? UPGRADE_SUCCESS : SUCCESS;
    }

    public static Status getFailStatus(final boolean isUpgrade){
        return isUpgrade ? UPGRADE_FAIL : FAIL;
    }

    public static Status getCancelStatus(final boolean isUpgrade){
        return isUpgrade ? UPGRADE_CANCEL : CANCEL;
    }

    public static Status getInProgressStatus(final boolean isUpgrade){
        return isUpgrade ? UPGRADE_IN_PROGRESS : IN_PROGRESS;
    }

    private Status(String value) {
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
