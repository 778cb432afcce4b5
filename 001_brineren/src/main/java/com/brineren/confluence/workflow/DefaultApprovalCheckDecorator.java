/*
 * Turns approval data into display strings: HTML user links, formatted dates, links to historic
 * page versions and diffs, joined lists of users and groups, rendered wiki markup, and localized
 * text from ComalaI18nBean. Links start with the web app context path of a RendererConfiguration
 * resolved once in the constructor. Dates follow the preferences of the user authenticated on the
 * current thread. User names given as strings are resolved to full names through UserAccessor,
 * falling back to the raw name for unknown users.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.links.UrlLink;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.FancyDateFormatter;

import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultApprovalCheckDecorator implements ApprovalCheckDecorator {
    private final static Logger log = LoggerFactory.getLogger(DefaultApprovalCheckDecorator.class);

    // URLs for the history page
    private static final String HISTORICVERSION_PREFIX = "/pages/viewpage.action?pageId=";
    private static final String PAGEDIFF_PREFIX = "/pages/diffpagesbyversion.action?pageId=";

    private final FormatSettingsManager formatSettingsManager;
    private final UserAccessor userAccessor;
    private final PageManager pageManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final SpaceManager spaceManager;

    /**
     * Shared by all instances and filled lazily by getLocaleManager.
     */
    private static LocaleManager localeManager;

    private final ComalaI18nBean comalaI18nBean;

    /**
     * Resolved in the constructor; decorateUser, decorateMarkedVersion and decorateDiff all read
     * its web app context path.
     */
    private RendererConfiguration rendererConfiguration;

    public DefaultApprovalCheckDecorator(@ComponentImport FormatSettingsManager formatSettingsManager,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport PageManager pageManager,
            @ComponentImport WikiStyleRenderer wikiStyleRenderer,
            @ComponentImport SpaceManager spaceManager,
            ComalaI18nBean comalaI18nBean) {

        this.formatSettingsManager = formatSettingsManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.spaceManager = spaceManager;
        this.comalaI18nBean = comalaI18nBean;

        // Tries SAL's ComponentLocator first and, if that yields null, looks up the bean named
        // "rendererConfiguration" in the Confluence container.
        if (rendererConfiguration == null) {
            rendererConfiguration = ComponentLocator.getComponent(RendererConfiguration.class);
            if (rendererConfiguration == null) {
                rendererConfiguration = (RendererConfiguration) ContainerManager.getComponent("rendererConfiguration");
            }
        }
    }

    @Override
    public String decorateUser(String userName) {
        // The href carries the URL-encoded user name under /display/~, while the link text is the
        // HTML-encoded full name, or the name itself when no such user exists.
        return "<a href=\"" + rendererConfiguration.getWebAppContextPath() + "/display/~" +
                HtmlUtil.urlEncode(userName) + "\">" + HtmlUtil.htmlEncode(getUserFullName(userName)) + "</a>";
    }

    @Override
    public String decorateTimeDate(Date date) {
        // Formatted with the current user's date preferences through getDateFormatter.
        return getDateFormatter().formatDateTime(date);
    }

    @Override
    public String decorateDatePretty(Date date) {
        // The two pretty variants differ only in the flag passed to FancyDateFormatter: false
        // here, true in decorateDateTimePretty.
        return FancyDateFormatter.decorateDateTimePretty(date, false);
    }

    @Override
    public String decorateDateTimePretty(Date date) {
        return FancyDateFormatter.decorateDateTimePretty(date, true);
    }

    @Override
    public String decorateDateTimeFormal(Date date) {
        // Passes the preference-formatted date as the single parameter of the localized "on"
        // message.
        return comalaI18nBean.getText("approvalsworkflow.approvals.info.date.on", new String[]{getDateFormatter()
                .formatDateTime(date)});
    }

    @Override
    public UrlLink decorateMarkedVersion(AbstractPage page, int version, int approvalId, boolean upToDate) {
        try {
            if (upToDate)
                return new UrlLink(rendererConfiguration.getWebAppContextPath() +
                        HISTORICVERSION_PREFIX + page.getIdAsString(), comalaI18nBean.getText("current"));
            else {
                AbstractPage vpage = pageManager.getPageByVersion(page, version);
                if (vpage == null)
                    return null;
                return new UrlLink(rendererConfiguration.getWebAppContextPath() + HISTORICVERSION_PREFIX +
                        vpage.getIdAsString() + "&approvalId=" + approvalId, "v." + version);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }

    @Override
    public String decorateDiff(AbstractPage page, int version) {
        // No diff link is made when version is already the page's current version.
        if (page.getVersion() == version) return null;

        AbstractPage vpage = pageManager.getPageByVersion(page, version);
        if (vpage == null)
            return null;
        // Example: a page at version 7 with version 4 gives originalVersion=4&revisedVersion=7,
        // linked as "diff" in parentheses.
        return "(<a href=\"" + rendererConfiguration.getWebAppContextPath() + PAGEDIFF_PREFIX + page.getIdAsString() +
                "&originalVersion=" + version + "&revisedVersion=" + page.getVersion() + "\">diff</a>)";
    }

    @Override
    public String getUserFullName(String userName) {
        ConfluenceUser user = userAccessor.getUserByName(userName);
        // Unknown users fall back to the name that was passed in.
        if (user == null)
            return userName;

        return user.getFullName();
    }

    @Override
    public String makeUserNamesList(String[] userNames, boolean or, boolean createLinks) {
        if (userNames == null)
            return "";

        String lastSeparator = (or) ? comalaI18nBean
                .getText("or.word") : comalaI18nBean.getText("and.word");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < userNames.length; i++) {
            String userName = userNames[i];

            if (i == userNames.length - 1) {
                // last user in the list
                if (userNames.length > 1)
                    sb.append(" ").append(lastSeparator.toLowerCase()).append(" ");
            } else if (i > 0)
                sb.append(", ");

            // add the userName
            if (createLinks)
                sb.append(decorateUser(userName));
            else
                sb.append(getUserFullName(userName));
        }

        return sb.toString();
    }

    @Override
    public String makeUsersAndGroupsList(Collection<Entity> userOrGroups, boolean or, boolean createLinks) {
        if (userOrGroups == null || userOrGroups.isEmpty())
            return "";

        String lastSeparator = (or) ? comalaI18nBean
                .getText("or.word") : comalaI18nBean.getText("and.word");

        StringBuffer sb = new StringBuffer();

        int i = 0;
        for (Entity userOrGroup : userOrGroups) {
            if (i == userOrGroups.size() - 1) {
                // last entry in the list
                if (userOrGroups.size() > 1)
                    sb.append(" ").append(lastSeparator.toLowerCase()).append(" ");
            } else if (i > 0)
                sb.append(", ");

            // add the user or group
            if (createLinks)
                sb.append(makeUserOrGroupLink(userOrGroup));
            else
                sb.append(makeUserOrGroupName(userOrGroup));

            i += 1;
        }

        return sb.toString();
    }

    /* Supports the makeUsersAndGroupsList() */
    private String makeUserOrGroupName(Entity entity) {
        if (entity instanceof ConfluenceUser)
            return ((ConfluenceUser) entity).getFullName();
        else
            return decorateGroupName((Group) entity);
    }

    /* Supports the makeUsersAndGroupsList() */
    private String makeUserOrGroupLink(Entity entity) {
        if (entity instanceof ConfluenceUser)
            return makeUserLink((ConfluenceUser) entity);
        else
            return decorateGroupName((Group) entity);
    }

    /* Supports the makeUsersAndGroupsList() */
    private String decorateGroupName(Group group) {
        // A group name appears only as the parameter of the "com.awp.group.members" message, in
        // both linked and plain lists.
        return comalaI18nBean.getText("com.awp.group.members", new String[]{group.getName()});
    }

    /* Supports the makeUsersAndGroupsList() */
    private String makeUserLink(ConfluenceUser user) {
        // Links to the user's personal space path, with the full name HTML-encoded. A user
        // without a personal space gets the HTML-encoded full name only.
        Space personalSpace = spaceManager.getPersonalSpace(user);
        if (personalSpace == null)
            return HtmlUtil.htmlEncode(user.getFullName());
        return "<a href=\"" + personalSpace.getUrlPath() + "\">" + HtmlUtil.htmlEncode(user.getFullName()) + "</a>";
    }

    @Override
    public String render(String body, RenderContext renderContext) {
        // Converts wiki markup to XHTML using the caller's render context.
        return wikiStyleRenderer.convertWikiToXHtml(renderContext, body);
    }

    @Override
    public String getText(String id) {
        return comalaI18nBean.getText(id);
    }

    @Override
    public String getText(String id, String parameter) {
        // The getText overloads pass straight to ComalaI18nBean; this one wraps its single
        // parameter in a one-element array.
        return comalaI18nBean.getText(id, new String[]{parameter});
    }

    @Override
    public String getText(String id, String[] parameters) {
        return comalaI18nBean.getText(id, parameters);
    }

    private DateFormatter getDateFormatter() {
        // get preference formatter
        com.atlassian.confluence.user.ConfluenceUser user =
                AuthenticatedUserThreadLocal.get();

        // Preferences belong to the user authenticated on the current thread, so the date format
        // depends on who makes the request.
        ConfluenceUserPreferences preferences =
                userAccessor.getConfluenceUserPreferences(user);

        return preferences.getDateFormatter(formatSettingsManager, getLocaleManager());
    }

    private static LocaleManager getLocaleManager() {
        // Fetches the locale manager by bean name on first use and caches it in the static field
        // for all instances.
        if (localeManager == null)
            localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
        return localeManager;
    }
}
