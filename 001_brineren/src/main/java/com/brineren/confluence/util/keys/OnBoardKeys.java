package com.brineren.confluence.util.keys;

/**
 * Keys of the onboarding settings.
 */
public final class OnBoardKeys {

    /**
     * Prefix of the key remembering when the onboarding page was last hidden; the plugin key is
     * appended.
     */
    public static final String PAGE_HIDE_CHECK = "com.brineren.workflow.onboard.page.hide.check";

    private OnBoardKeys() {
    }
}
