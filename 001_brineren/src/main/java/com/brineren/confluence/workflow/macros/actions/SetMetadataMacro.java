package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.ipc.MetadataValueAccessor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets a metadata value of the current page: the name is the unnamed parameter (or "name"), the
 * value is the macro body, its references replaced and rendered as text.
 */
public class SetMetadataMacro extends AbstractMessageMacro
{

	/**
	 * Name of macro in conf.
	 */
	public static final String MACRO_NAME = "set-metadata";

	public static final String PARAM_0 = "0";

	public static final String PARAM_NAME = "name";

	private MetadataValueAccessor metadataValueAccessor;

	@Override
	protected String getName()
	{
		return MACRO_NAME;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		String name = (String) parameters.get(PARAM_0);
		if (StringUtils.isBlank(name))
		{
			name = (String) parameters.get(PARAM_NAME);
		}
		if (StringUtils.isBlank(name))
		{
			throw new MacroException("must define a metadata name");
		}
		if (!inExecuteMode(renderContext))
		{
			return "";
		}

		try
		{
			AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
			metadataValueAccessor.setValue(page, name, renderMessageBodyAsText(renderContext, body).trim());
		}
		catch (Exception e)
		{
			logMessage(renderContext, e);
		}

		return "";
	}

	public void setMetadataValueAccessor(MetadataValueAccessor metadataValueAccessor)
	{
		this.metadataValueAccessor = metadataValueAccessor;
	}
}
