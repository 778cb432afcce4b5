package com.brineren.confluence.workflowcontainer.model;

/**
 * Who may see a page's workflow history and drafts. DEFAULT on a space means "use the global
 * setting".
 */
public enum WorkflowVisibilityInternal {
    DEFAULT,
    ANY,
    CONTRIBUTORS;

    /**
     * Case-insensitive match on the constant names; anything else, including null, gives DEFAULT.
     */
    public static WorkflowVisibilityInternal parse(String value) {
        for (WorkflowVisibilityInternal visibility : values()) {
            if (visibility.name().equalsIgnoreCase(value)) {
                return visibility;
            }
        }
        return DEFAULT;
    }
}
