/*
 * Holds the services the link assistant needs for permission checks, for looking up pages and
 * attachments, for resolving renderer links and for reading global settings. The constructor takes
 * all five and keeps them in final fields.
 */
package net.customware.confluence.plugin.composition;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.renderer.links.LinkResolver;

/**
 * The link assistant of the composition part: the services it resolves links to pages and attachments with.
 */
public class DefaultLinkAssistant {

    private final PermissionManager permissionManager;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final LinkResolver linkResolver;
    private final SettingsManager settingsManager;

    /**
     * Each service is kept as given; a null argument is stored without a check.
     */
    public DefaultLinkAssistant(PermissionManager permissionManager, PageManager pageManager, AttachmentManager attachmentManager,
                                LinkResolver linkResolver, SettingsManager settingsManager) {
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.linkResolver = linkResolver;
        this.settingsManager = settingsManager;
    }
}
