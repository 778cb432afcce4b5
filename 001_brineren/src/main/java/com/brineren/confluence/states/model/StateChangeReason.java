package com.brineren.confluence.states.model;

import org.apache.commons.lang3.EnumUtils;

/**
 * Why a state was set other than by the workflow itself: set for a whole space, or forced by an
 * administrator. A normal transition has no reason (null).
 */
public enum StateChangeReason {
    SPACE_INITIALISE("com.brineren.workflow.state.reason.space.initialise"),
    ADMIN_OVERRIDE("com.brineren.workflow.state.reason.admin.override");

    private final String i18nName;

    StateChangeReason(String i18nName) {
        this.i18nName = i18nName;
    }

    /**
     * The i18n key of the reason's display name.
     */
    public String getI18nName() {
        return i18nName;
    }

    /**
     * The reason with this constant name, or null for a blank or unknown name.
     */
    public static StateChangeReason parse(String name) {
        return name == null ? null : EnumUtils.getEnum(StateChangeReason.class, name.trim());
    }
}
