package com.brineren.confluence.messaging;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A message shown on a page, to everyone or to one user, in one view of the page (published, draft or both).
 * PageMessageManager stores it as XStream XML, so every field here is part of the stored form.
 */
public class Message {

	/**
	 * The view of the page a message is shown in; name is the value stored with the message.
	 */
	public enum MessageView {
		BOTH("both"), PUBLISHED("published"), DRAFT("draft");

		public final String name;

		MessageView(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The style of a message box; param is the value of the style parameter (as the message macros take it).
	 */
	public enum MacroParamStyle {
		INFO("info"), NOTE("note"), TIP("tip"), WARNING("warning"), ERROR("error");

		public final String param;

		MacroParamStyle(String param) {
			this.param = param;
		}

		@Override
		public String toString() {
			return param;
		}
	}

	private String title;
	private String message;
	private String style;
	private long ttlInSeconds;
	private String view;
	private Date created;
	private boolean shown;
	private String renderedMessage;

	/**
	 * @param ttlInSeconds how long the message lives after it is set; 0 or less shows it once only
	 */
	public Message(String title, String message, String style, long ttlInSeconds, String view) {
		this.title = title;
		this.message = message;
		this.style = style;
		this.ttlInSeconds = ttlInSeconds;
		this.view = view;
		this.created = new Date();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The message text, in wiki markup.
	 */
	public String getMessage() {
		return message;
	}

	public String getStyle() {
		return style;
	}

	public long getTtlInSeconds() {
		return ttlInSeconds;
	}

	public String getView() {
		return view;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * A message without a time to live is shown once and then removed.
	 */
	public boolean isShowOnce() {
		return ttlInSeconds <= 0;
	}

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	/**
	 * True once the time to live has passed since the message was set; a show-once message never expires by time.
	 */
	public boolean isExpired() {
		return !isShowOnce() && created.getTime() + ttlInSeconds * 1000L < System.currentTimeMillis();
	}

	/**
	 * A caption message carries wiki text that is rendered into HTML before it is shown.
	 */
	public boolean isCaption() {
		return StringUtils.isNotBlank(message);
	}

	/**
	 * The message rendered into HTML, set when a page-wide caption message is read.
	 */
	public String getRenderedMessage() {
		return renderedMessage;
	}

	public void setRenderedMessage(String renderedMessage) {
		this.renderedMessage = renderedMessage;
	}

	@Override
	public String toString() {
		return "Message[" + view + ", " + style + ", " + title + ": " + message + "]";
	}
}
