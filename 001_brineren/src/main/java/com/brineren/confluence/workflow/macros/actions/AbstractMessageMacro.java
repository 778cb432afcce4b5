package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Base for macros whose body is a message. The body is escaped, its value-store references are
 * replaced, and then it is rendered.
 */
public abstract class AbstractMessageMacro extends AbstractActionMacro
{
    @ComponentImport
    private WikiStyleRenderer wikiStyleRenderer;

    @ComponentImport
    private SubRenderer subRenderer;

    /**
     * Overrides the base's false so the message can be given as the macro body.
     */
    @Override
    public boolean hasBody()
    {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode()
    {
        // we need to escape the wiki in the body to prevent it being interpreted,
        // although we will have to deal with embedded macros some other way.
        return RenderMode.NO_RENDER;
    }

    public String replaceReferences(RenderContext renderContext, String body)
    {
        // prevent XSS vulnerabilities, e.g. if the message uses ${page:title} we don't want any users' input
        //  in a title to be able to insert javascript code
        body = RenderUtils.javaScriptBlock(body);

        ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
        return valueStore.replaceReferences(body);
    }

    /**
     * Renders text in body - wiki -> xhtml.
     * <p/>
     * The message will be rendered with the given render mode, to sort out macros & suppress output etc.
     *
     * @param renderContext the render context to use
     * @param renderMode render mode.
     * @param body body of macro, contains message to render.
     * @return the message rendered as xhtml
     * @throws WorkflowException if the xhtml has an error
     */
    public String renderMessageBody(RenderContext renderContext, RenderMode renderMode, String body) throws WorkflowException
    {
        // Errors in the rendered output are thrown, not ignored.
        return renderMessageBody(renderContext, renderMode, body, false);
    }

    /**
     * Renders text.
     * <p/>
     * The message will be rendered with the given render mode, to sort out macros & suppress output etc.
     *
     * @param renderContext the render context to use
     * @param renderMode render mode.
     * @param text text to render.
     * @param ignoreErrors if true, don't throw a workflow exception if there are errors in the output.
     * @return the message rendered as xhtml
     * @throws WorkflowException if the xhtml has an error
     */
    public String renderMessageBody(RenderContext renderContext, RenderMode renderMode, String text, boolean ignoreErrors)
        throws WorkflowException
    {
        // The mode applies only to this render. The finally pop keeps the context's render-mode
        // stack balanced even when an error is thrown, so later macros render in their own mode.
        renderContext.pushRenderMode(renderMode);
        try
        {
            // replace all the ${labels} in the message
            text = replaceReferences(renderContext, text);

            // and render the whole page, passing any macros into the current render mode,
            //  i.e. if it was comment rendering the resulting macros will also be rendered in comment mode
            String wikiMessage = wikiStyleRenderer.convertWikiToXHtml(renderContext, text);

            // now check for an error result
            if (!ignoreErrors && hasError(wikiMessage))
            {
                // The rendered xhtml itself becomes the exception message, so the logged error
                // shows the error markup.
                throw new WorkflowException(wikiMessage);
            }

            return wikiMessage;
        }
        finally
        {
            renderContext.popRenderMode();
        }
    }

    /**
     * Renders text as plain text.
     *
     * @param renderContext the render context to use
     * @param text text to render.
     * @return the message rendered as plain text
     */
    public String renderMessageBodyAsText(RenderContext renderContext, String text) throws WorkflowException
    {
        // replace all the labels in the macro body
        text = replaceReferences(renderContext, text);

        // passing any macros into the current render mode,
        // i.e. if it was comment rendering the resulting macros will also be rendered in comment mode
        return subRenderer.renderAsText(text, renderContext);
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @Override
    public void setSubRenderer(SubRenderer subRenderer)
    {
        this.subRenderer = subRenderer;
    }
}
