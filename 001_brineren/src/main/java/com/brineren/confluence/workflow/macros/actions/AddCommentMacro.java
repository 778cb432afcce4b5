package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Adds the rendered macro body as a comment to the current page.
 */
public class AddCommentMacro extends AbstractMessageMacro
{

	/**
	 * Name of macro in conf.
	 */
	public static final String MACRO_NAME = "add-comment";

	/**
	 * Render mode used for the comment body.
	 */
	private final static RenderMode RENDER_MODE = RenderMode.suppress(256L);

	@ComponentImport
	private CommentManager commentManager;

	@Override
	protected String getName()
	{
		return MACRO_NAME;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
		// Outside execute mode the macro renders nothing and adds no comment.
		if (!inExecuteMode(renderContext))
		{
			return "";
		}

		try
		{
			// Only the message is rendered in the comment
			String wikiMessage = renderMessageBody(renderContext, RENDER_MODE, body);
			// A null parent makes this a top-level comment holding the rendered xhtml.
			commentManager.addCommentToObject(page, null, wikiMessage);

		}
		catch (Exception e)
		{
			// Any failure, including error markup in the rendered body, goes to the render log,
			// and no comment is added.
			logMessage(renderContext, e);
		}

		return "";
	}

	public void setCommentManager(CommentManager commentManager)
	{
		this.commentManager = commentManager;
	}
}
