/*
 * Confluence macro that sends its body as a Slack message to listed users, groups or Slack
 * mentions. execute validates the user parameter and the body on every render. Only in execute
 * mode does it replace value-store references, resolve recipients to user keys and hand them,
 * comma-joined, to SlackNotificationPublisher. The publisher and the user and group services
 * arrive through the setters.
 */
package com.brineren.confluence.nextup.slack.infrastructure;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SlackUserMacro extends AbstractActionMacro {
  private static final String PARAM_USER = "user";
  private static final String PARAM_SUBJECT = "subject";

  private SlackNotificationPublisher slackNotificationPublisher;
  @ComponentImport private UserAccessor userAccessor;
  @ComponentImport private GroupManager groupManager;

  @Override
  protected String getName() {
    return "send-slack-user";
  }

  @Override
  public boolean hasBody() {
    return true;
  }

  @Override
  public String execute(Map parameters, String body, RenderContext renderContext)
      throws MacroException {
    try {
      final String userGroupNames = (String) parameters.get(PARAM_USER);
      this.validateParamUser(userGroupNames);

      this.validateBody(body);

      // Validation runs before this check, so bad parameters are reported even when the macro is
      // rendered without executing.
      if (!inExecuteMode(renderContext)) return "";

      final AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
      final ValueStore valueStore = this.getValueStore(renderContext);
      notifyUsers(
          (String) parameters.get(PARAM_SUBJECT), body, userGroupNames, page, valueStore);
    } catch (Exception e) {
      // In execute mode, failures are logged through logMessage and the macro still renders empty.
      // Otherwise they surface as a MacroException carrying only the message text.
      if (inExecuteMode(renderContext)) {
        logMessage(renderContext, e);
      } else {
        throw new MacroException(e.getMessage());
      }
    }

    return "";
  }

  private void notifyUsers(
      String subject,
      String body,
      String usernames,
      AbstractPage page,
      ValueStore valueStore)
      throws WorkflowException {
    String replacedSubject = subject;
    // A blank or null subject is passed on unchanged, so the publisher adds no header block.
    if (StringUtils.isNotBlank(subject)) {
      replacedSubject = valueStore.replaceReferences(subject.trim());
    }

    String message = valueStore.replaceReferences(body.trim());

    String[] userKeys =
        usersListResolver.getValueAsUserKeys(valueStore,
           valueStore.getPage(), usernames);
    // An empty resolution is an error, not a silent no-op, and the message names the raw
    // parameter.
    if (userKeys.length == 0) {
      throw new WorkflowUserException(
          "There was a problem resolving the users or groups: [" + usernames + "].");
    }

    // Subject and body go out with references already replaced; the publisher only converts links.
    slackNotificationPublisher.publish(
        replacedSubject, message, String.join(",", userKeys), page);
  }

  private void validateParamUser(String usernames) throws MacroException, EntityException {
    if (StringUtils.isBlank(usernames)) throw new MacroException(PARAM_USER + " must be defined.");

    // slack user query allows mentions entries
    String[] users = MiscUtils.splitAndTrim(usernames);
    // An entry fails only when it is neither a group nor a user name. Example: "alice, @team"
    // looks up alice and skips @team.
    for (String user : users) {
      // slack mentions should not be validated
      if (user.startsWith("@") || user.endsWith("@"))
        continue;

      boolean isInvalidGroup = this.groupManager.getGroup(user) == null;
      boolean isInvalidUser = this.userAccessor.getUserByName(user) == null;

      if (isInvalidUser && isInvalidGroup)
        throw new MacroException("Invalid user or group " + user);
    }
  }

  private void validateBody(String body) throws MacroException {
    if (StringUtils.isBlank(body))
      throw new MacroException("The body message must be defined.");
  }

  public void setSlackNotificationPublisher(
      SlackNotificationPublisher slackNotificationPublisher) {
    this.slackNotificationPublisher = slackNotificationPublisher;
  }

  public void setUserAccessor(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public void setGroupManager(GroupManager groupManager) {
    this.groupManager = groupManager;
  }
}
