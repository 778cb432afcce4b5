/*
 * Stores workflow messages as XStream XML text properties and reads them back, either on a page
 * itself or on a user's personal information keyed by page id. Writers pick a property key from
 * the view (both, published or draft). Readers use one getter per view and target, and all of them
 * go through getCeoMessage, which decodes the XML, cleans up expired or show-once messages, marks
 * user messages as shown and renders page captions. A blank message is stored as an empty string,
 * which readers treat as no message. Group messages are sent to each resolved member in turn.
 */
package com.brineren.confluence.messaging;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.Group;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.UsersListResolver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PageMessageManager {
	private static final Logger log = LoggerFactory.getLogger(PageMessageManager.class);

	/**
	 * Render mode pushed onto the page context before caption messages are converted from wiki
	 * markup to XHTML in renderMessage.
	 */
	public static final RenderMode RENDER_MODE = RenderMode.suppress(256L);

	/**
	 * Property key prefixes, one per view. On a page they are used as they stand; for a user the
	 * page id is appended, and removeUserMessages deletes by those full keys.
	 */
	private final static String MESSAGE_KEY_BOTH = "com.brineren.message.";
	private final static String MESSAGE_KEY_PUBLISHED = "com.brineren.message.published.";
	private final static String MESSAGE_KEY_DRAFT = "com.brineren.message.draft.";

	
	// Components
	private final ComalaPropertiesSetManager contentPropertyManager;
	private final PersonalInformationManager personalInformationManager;
	private final WikiStyleRenderer wikiStyleRenderer;
	private final UserAccessor userAccessor;
	private final UsersListResolver usersListResolver;
	private final ConfluenceXStreamManager confluenceXStreamManager;
	private final EntityManagerProvider entityManagerProvider;

	// constructor
	public PageMessageManager(final ComalaPropertiesSetManager contentPropertyManager,
			@ComponentImport final PersonalInformationManager personalInformationManager,
			@ComponentImport final WikiStyleRenderer wikiStyleRenderer, @ComponentImport final UserAccessor userAccessor,
			final UsersListResolver usersListResolver,
			@ComponentImport final ConfluenceXStreamManager confluenceXStreamManager,
			@ComponentImport final EntityManagerProvider entityManagerProvider) {
		super();
		this.contentPropertyManager = contentPropertyManager;
		this.personalInformationManager = personalInformationManager;
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.userAccessor = userAccessor;
		this.usersListResolver = usersListResolver;
		this.confluenceXStreamManager = confluenceXStreamManager;
		this.entityManagerProvider = entityManagerProvider;
	}

	/**
	 * Page-level message for both views: the null view falls back to BOTH in the six-argument
	 * form.
	 */
	public void setMessage(final AbstractPage page, final String title, final String message, final String style,
			final long ttlInSeconds) {
		setMessage(page, title, message, style, ttlInSeconds, null);
	}

	/**
	 * User-level message for both views, passed on to the seven-argument user form with a null
	 * view.
	 */
	public void setMessage(final AbstractPage page, final String title, final ConfluenceUser user, final String message,
			final String style, final long ttlInSeconds) {
		setMessage(page, title, user, message, style, ttlInSeconds, null);
	}

	/**
	 * Writes onto the page itself under the bare view prefix, so a page holds at most one message
	 * per view and a new call overwrites it. Blank text stores an empty string, which
	 * getCeoMessage reads as no message, so passing blank text clears that view.
	 */
	public void setMessage(final AbstractPage page, final String title, final String message, final String style,
			final long ttlInSeconds, String view) {

		if (view == null)
			view = Message.MessageView.BOTH.name;

		final String rawMessage;

		if (StringUtils.isNotBlank(message)) {
			rawMessage = makeMessageXml(title, message, style, ttlInSeconds, view);
		} else {
			rawMessage = "";
		}

		if (log.isDebugEnabled()) {
			log.debug("Set message: " + title + "/" + message);
		}
		// makeKey maps the view name to a prefix; any name other than the published or draft name
		// lands on the both prefix.
		contentPropertyManager.setTextProperty(page, makeKey(view), rawMessage);
	}

	/**
	 * Sets a message for a given user
	 * 
	 * @param page the page where the message is shown
	 * @param user The user which should see this message
	 */
	public void setMessage(final AbstractPage page, final String title, final ConfluenceUser user,
			final String message, final String style, final long ttlInSeconds, String view) {

		// do not show messages if the user is inactive
		if (userAccessor.isDeactivated(user.getName())) return;

		// Precondition: user is non-null, because its name is read for the deactivation check
		// above; a deactivated user gets nothing stored.
		if (view == null)
			view = Message.MessageView.BOTH.name;

		final String rawMessage;

		if (StringUtils.isNotBlank(message)) {
			rawMessage = makeMessageXml(title, message, style, ttlInSeconds, view);
		} else {
			rawMessage = "";
		}

		if (log.isDebugEnabled()) {
			log.debug("Set message for USER " + user.getName() + ": " + title + "/" + message);
		}

		// Stored on the user's personal information, which is created if missing, under the view
		// key plus page id, e.g. "com.brineren.message.draft.42".
		contentPropertyManager.setTextProperty(personalInformationManager.getOrCreatePersonalInformation(user),
				makePageKey(page, view), rawMessage);
	}


	/**
	 * Sets a message for users of a specific group
	 * 
	 * @param page the page where the message is shown
	 * @param group The group which users should see this message
	 */
	public void setMessage(final AbstractPage page, final String title, final Group group, final String message,
			final String style, final long ttlInSeconds, String view) {

		// Resolves member names through UsersListResolver and calls the user-level setMessage for
		// each, so deactivated members are skipped there. The try covers the whole loop: an
		// exception is logged, and the members after the failing one get no message.
		if (log.isDebugEnabled()) {
			log.debug("Set message for GROUP (limited users defined in resolver) " + group.getName() + ": " + title + "/"
					+ message);
		}

		try {
			List<String> usersIds = usersListResolver.getUsersFromGroup(group.getName(), null);
			
			for (String username : usersIds) {
				ConfluenceUser user = userAccessor.getUserByName(username);
				setMessage(page, title, user, message, style, ttlInSeconds, view);
			}

		} catch (Exception e) {
			log.error("Workflow Error getting group members for group: " + group, e);
		}
	}

	/**
	 * Page-level getters read the bare prefixes from the page; flush lets getCeoMessage clear
	 * expired or already shown show-once messages.
	 */
	public Message getBothMessage(final AbstractPage page, final boolean flush) {
		return getCeoMessage(page, MESSAGE_KEY_BOTH, flush);
	}

	public Message getDraftMessage(final AbstractPage page, final boolean flush) {
		return getCeoMessage(page, MESSAGE_KEY_DRAFT, flush);
	}

	public Message getPublicMessage(final AbstractPage page, final boolean flush) {
		return getCeoMessage(page, MESSAGE_KEY_PUBLISHED, flush);
	}

	/**
	 * User-level getters return null for a null user. Otherwise they read prefix plus page id from
	 * the user's personal information, creating it if missing, and reading an unshown message
	 * there also marks it shown.
	 */
	public Message getBothMessage(final AbstractPage page, final ConfluenceUser user, final boolean flush) {
		if (user == null)
			return null;
		return getCeoMessage(personalInformationManager.getOrCreatePersonalInformation(user), getBothKey(page), flush);
	}

	public Message getDraftMessage(final AbstractPage page, final ConfluenceUser user, final boolean flush) {
		if (user == null)
			return null;
		return getCeoMessage(personalInformationManager.getOrCreatePersonalInformation(user), getDraftKey(page), flush);
	}

	public Message getPublicMessage(final AbstractPage page, final ConfluenceUser user, final boolean flush) {
		if (user == null)
			return null;
		return getCeoMessage(personalInformationManager.getOrCreatePersonalInformation(user), getPublichKey(page),
				flush);
	}

	/**
	 * Removes all notification for a certain page.
	 *
	 * @param page The page for which all messages should be removed.
	 */
	public void removePageMessages(final AbstractPage page) {
		// Only the page's own three properties are removed; per-user copies live on personal
		// information and are removed by removeUserMessages.
		contentPropertyManager.removeProperty(page, MESSAGE_KEY_BOTH);
		contentPropertyManager.removeProperty(page, MESSAGE_KEY_PUBLISHED);
		contentPropertyManager.removeProperty(page, MESSAGE_KEY_DRAFT);
	}

	/**
	 * Runs one native DELETE per page id against the property table, matching the three full user
	 * keys on any entity; an empty list runs nothing.
	 */
	public void removeUserMessages(List<String> pageIds) {
		for (String pageId : pageIds) {
			StringBuilder querySb = new StringBuilder();
			// The exact keys of all three views, e.g. page id 42 gives
			// "com.brineren.message.42", "com.brineren.message.published.42" and "com.brineren.message.draft.42".
			querySb.append("DELETE FROM OS_PROPERTYENTRY WHERE entity_key IN (?1, ?2, ?3)");
			entityManagerProvider.getEntityManager().createNativeQuery(querySb.toString())
					.setParameter(1, MESSAGE_KEY_BOTH + pageId).setParameter(2, MESSAGE_KEY_PUBLISHED + pageId)
					.setParameter(3, MESSAGE_KEY_DRAFT + pageId).executeUpdate();
		}
	}

	private String makeMessageXml(final String title, final String message, final String style, final long ttlInSeconds,
			final String view) {
		final Message daMessage = new Message(title, message, style, ttlInSeconds, view);
		// Serialises with the XStream from the plugin class loader, the same one getCeoMessage
		// reads with, so Message must round-trip through it.
		return confluenceXStreamManager.getPluginXStream(getClass().getClassLoader()).toXML(daMessage);
	}

	/**
	 * Maps a view name to its key prefix; anything not equal to the published or draft name,
	 * including the both name, gives the both prefix.
	 */
	private String makeKey(final String view) {

		if (view.equals(Message.MessageView.PUBLISHED.name))
			return MESSAGE_KEY_PUBLISHED;
		else if (view.equals(Message.MessageView.DRAFT.name))
			return MESSAGE_KEY_DRAFT;
		else
			return MESSAGE_KEY_BOTH;
	}

	private String makePageKey(final AbstractPage page, final String view) {
		return makeKey(view) + page.getIdAsString();
	}

	private String getBothKey(final AbstractPage page) {
		return MESSAGE_KEY_BOTH + page.getIdAsString();
	}

	private String getDraftKey(final AbstractPage page) {
		return MESSAGE_KEY_DRAFT + page.getIdAsString();
	}

	private String getPublichKey(final AbstractPage page) {
		return MESSAGE_KEY_PUBLISHED + page.getIdAsString();
	}

	/**
	 * Reads, decodes and maintains one stored message. Missing, empty or whitespace-only text
	 * returns null before any XML parsing.
	 */
	private Message getCeoMessage(final ContentEntityObject ceo, final String key, final boolean flush) {
		final String rawMessage = contentPropertyManager.getTextProperty(ceo, key);

		if (rawMessage == null || rawMessage.trim().length() == 0) {
			return null;
		}

		final Message message = (Message) confluenceXStreamManager.getPluginXStream(getClass().getClassLoader())
				.fromXML(rawMessage);

		// With flush, a show-once message that was already shown is cleared from storage but still
		// returned this time; any other expired message is cleared and null is returned.
		if (flush) {
			if (message.isShowOnce()) {
				if (message.isShown()) {
					contentPropertyManager.setTextProperty(ceo, key, null);
				}
			} else if (message.isExpired()) {
				contentPropertyManager.setTextProperty(ceo, key, null);
				return null;
			}
		}

		// Only personal-information messages record being shown, by rewriting the XML with the
		// flag set. For a show-once user message, the first flushed read stores it as shown, the
		// second clears it while still returning it, and the third returns null.
		if ((ceo instanceof PersonalInformation) && !message.isShown()) {
			message.setShown(true);
			contentPropertyManager.setTextProperty(ceo, key,
					confluenceXStreamManager.getPluginXStream(getClass().getClassLoader()).toXML(message));
		}

		// Wiki rendering happens only for caption messages read from a page; user-level messages
		// come back without a rendered message being set here.
		if (message.isCaption() && ceo instanceof AbstractPage) {
			renderMessage(message, (AbstractPage) ceo);
		}

		return message;
	}

	/**
	 * Converts the message's wiki text to XHTML in the page's render context with RENDER_MODE
	 * pushed, and stores the trimmed result on the message.
	 */
	private void renderMessage(final Message message, final AbstractPage page) {
		final RenderContext context = page.toPageContext();
		context.pushRenderMode(RENDER_MODE);
		message.setRenderedMessage(wikiStyleRenderer.convertWikiToXHtml(context, message.getMessage()).trim());
	}
}
