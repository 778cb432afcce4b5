package com.brineren.confluence.messaging;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Context of the page messages panel on the page view: the page's own message and the viewing
 * user's message for the page (both shown in every view of the page), read with flush, so a
 * message is dropped once it has expired or been shown.
 */
public class PageMessagesContextProvider implements ContextProvider {

	private final PageMessageManager pageMessageManager;

	public PageMessagesContextProvider(PageMessageManager pageMessageManager) {
		this.pageMessageManager = pageMessageManager;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		List<Message> messages = new ArrayList<>();
		Object page = context.get("page");
		if (page instanceof AbstractPage) {
			Message pageMessage = pageMessageManager.getBothMessage((AbstractPage) page, true);
			if (pageMessage != null) {
				messages.add(pageMessage);
			}
			Message userMessage = pageMessageManager.getBothMessage((AbstractPage) page, AuthenticatedUserThreadLocal.get(), true);
			if (userMessage != null) {
				messages.add(userMessage);
			}
		}
		context.put("pageMessages", messages);
		return context;
	}
}
