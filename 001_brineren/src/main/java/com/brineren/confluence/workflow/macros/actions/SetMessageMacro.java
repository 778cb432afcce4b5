package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Shows the macro body, its references replaced and rendered as text, as a message on the page to the user whose
 * action ran the trigger.
 */
public class SetMessageMacro extends AbstractMessageMacro
{

	/**
	 * Name of macro in conf.
	 */
	public static final String MACRO_NAME = "set-message";

	@Override
	protected String getName()
	{
		return MACRO_NAME;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		if (!inExecuteMode(renderContext))
		{
			return "";
		}

		try
		{
			// The workflow action manager shows the message once the trigger's actions have run.
			renderContext.addParam(USER_MESSAGE_KEY, renderMessageBodyAsText(renderContext, body));
		}
		catch (Exception e)
		{
			logMessage(renderContext, e);
		}

		return "";
	}
}
