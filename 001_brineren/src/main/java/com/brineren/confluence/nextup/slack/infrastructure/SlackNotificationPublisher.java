/*
 * Turns a workflow notification into a Slack user-message event on the Confluence event bus.
 * publish drops the message when the page's space has Slack disabled or the Slack plugin is
 * disabled. Otherwise it converts wiki-style links in the body to Slack link syntax and wraps
 * subject and body in Block Kit JSON. It then publishes the result as a Properties payload tagged
 * with an _emitter value and a payload version.
 */
package com.brineren.confluence.nextup.slack.infrastructure;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.SlackNotificationConfigManager;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SlackNotificationPublisher implements WorkflowsNotificationPublisher {
  private static final Logger log = LoggerFactory.getLogger(SlackNotificationPublisher.class);

  private static final String CDM_SLACK_USER_EVENT_EMITTER =
      "com.brineren.confluence.SlackUserMessageRequested";
  private static final String PAYLOAD_VERSION = "user_v1";

  private final EventPublisher eventPublisher;
  private final SlackNotificationConfigManager slackNotificationConfigManager;

  public SlackNotificationPublisher(
      @ComponentImport EventPublisher eventPublisher,
      SlackNotificationConfigManager slackNotificationConfigManager) {
    this.eventPublisher = eventPublisher;
    this.slackNotificationConfigManager = slackNotificationConfigManager;
  }

  @Override
  public void publish(String subject, String message, String users, AbstractPage page) {
    // The space check runs first, so page must be non-null. Its space key decides whether anything
    // is sent.
    if (this.slackNotificationConfigManager.isDisabledForSpace(page.getSpaceKey())) {
      log.debug("No slack message sent: slack notification not configured for this space: " + page.getSpaceKey());
      return;
    }

    if(this.slackNotificationConfigManager.isNextupPluginDisabled()) {
      log.warn("No slack message sent. The slack messages will not being sent until 'Docs+ Slack for Confluence' is enabled.");
      return;
    }

    Properties payload = new Properties();
    payload.setProperty("_emitter", CDM_SLACK_USER_EVENT_EMITTER);
    payload.setProperty(
        "message", this.generateBlockKit(subject, this.convertWikiLinkToMarkdown(message)));
    payload.setProperty("users", users);
    payload.setProperty("page_id", String.valueOf(page.getId()));
    payload.setProperty("payload_version", PAYLOAD_VERSION);
    eventPublisher.publish(payload);
  }

  /**
   * Builds a JSON array that starts with a header block only when the subject is not blank,
   * followed by one mrkdwn section block that always holds the message. A blank subject therefore
   * gives a one-element array.
   */
  private String generateBlockKit(String subject, String message) {
    JSONArray jsonBlockKit = new JSONArray();

    if (StringUtils.isNotBlank(subject)) {
      JSONObject subjectBlock = new JSONObject();
      subjectBlock
          .put("type", "header")
          .put(
              "text",
              new JSONObject().put("type", "plain_text").put("text", subject).put("emoji", true));
      jsonBlockKit.put(subjectBlock);
    }

    JSONObject messageBlock = new JSONObject();
    messageBlock
        .put("type", "section")
        .put("block_id", "sectionBlockOnlyMrkdwn")
        .put("text", new JSONObject().put("type", "mrkdwn").put("text", message));
    jsonBlockKit.put(messageBlock);

    return jsonBlockKit.toString();
  }

  /**
   * Returns the index of the first '[' at or after start whose span up to the next ']' contains
   * '|'. Bracket pairs without '|' are skipped by recursing from the next character, and an
   * unclosed '[' returns -1, which ends the search. Example: in "[a] [b|c]" the pair at 0 is
   * skipped and 4 is returned.
   */
  private int containsWikiLinkAtIndex(String text, int start) {
    int index = text.indexOf('[', start);

    if (index > -1) {
      int end = text.indexOf(']', index);
      if (end > -1) {
        String possibleWikiLink = text.substring(index, end + 1);
        if (!possibleWikiLink.contains("|")) {
          return containsWikiLinkAtIndex(text, index + 1);
        }
      } else {
        // an unclosed bracket is not a link
        return -1;
      }
    }

    return index;
  }

  private String replaceWikiLinkAt(String text, int start) {
    int end = text.indexOf(']', start + 1);
    String wikiLink = text.substring(start, end + 1);
    String linkText = text.substring(start + 1, text.indexOf('|', start));
    String url = text.substring(text.indexOf('|', start) + 1, end);
    String markdown = "<" + url + "|" + linkText + ">";
    return text.replace(wikiLink, markdown);
  }

  private String convertWikiLinkToMarkdown(String message) {
    String result = message;

    int index = this.containsWikiLinkAtIndex(result, 0);

    while (index > -1) {
      result = this.replaceWikiLinkAt(result, index);
      // Resumes one past the replaced position, because the inserted text begins with '<' and is
      // no longer matched as a link.
      index = this.containsWikiLinkAtIndex(result, index + 1);
    }

    return result;
  }
}
