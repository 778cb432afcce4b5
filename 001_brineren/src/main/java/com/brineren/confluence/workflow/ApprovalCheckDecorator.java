/*
 * Declares the formatting helpers used to show approval checks. Users, dates, page versions and
 * diffs become display strings, or a UrlLink for a marked version. User lists become joined name
 * strings with optional links. getText looks up localized messages by id, with no parameter, one
 * parameter or an array of parameters.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.UrlLink;
import com.atlassian.user.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * Turns approval data (users, dates, versions) into HTML fragments, links and localized text.
 */
public interface ApprovalCheckDecorator {

    String decorateUser(String userName);

    String decorateTimeDate(Date date);

    String decorateDatePretty(Date date);

    String decorateDateTimePretty(Date date);

    String decorateDateTimeFormal(Date date);

    UrlLink decorateMarkedVersion(AbstractPage page, int version, int approvalId, boolean upToDate);

    String decorateDiff(AbstractPage page, int version);

    String getUserFullName(String userName);

    String makeUserNamesList(String[] userNames, boolean or, boolean createLinks);

    String makeUsersAndGroupsList(Collection<Entity> userOrGroups, boolean or, boolean createLinks);

    String render(String body, RenderContext renderContext);

    String getText(String id);

    String getText(String id, String parameter);

    String getText(String id, String[] parameters);
}
