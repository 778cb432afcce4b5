package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.templates.BaseMacro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for workflow action macros. They act only when the render context carries the execute or
 * ipc key, and they report failures into a wiki log kept in the render context.
 */
public abstract class AbstractActionMacro extends BaseMacro
{
    private static final Logger log = LoggerFactory.getLogger(AbstractActionMacro.class);

    /**
     * Key in the render context to indicate we want to execute <i>and</i> render
     * any inner actions such as set-field/send-message.
     */
    public static final String EXECUTE_KEY = "com.brineren.execute";
    /**
     * Key in the render context to indicate we want to execute
     * any inner actions such as set-field/send-message, however we don't want to output anything.
     */
    private static final String IPC = "ipc";

    /**
     * Key in the render context to contain the wiki log feedback.
     */
    public static final String LOG_KEY = "com.brineren.log";

    /**
     * HTML class="error" which identifies that an error occured.
     */
    public static final String ERROR_SEGMENT = "class=\"error\"";

    public static final String USER_MESSAGE_KEY = "com.brineren.user.message";

    /**
     * For macros that take a 'page' param to indicate where to perform the action.
     */
    protected static final String PAGE_PARAM = "page";

    protected static final String PAGE_PARAM_PARENT = "@parent";

    protected static final String PAGE_PARAM_CHILDREN = "@children";

    protected ValueStoreManager valueStoreManager;

    protected PageMessageManager pageMessageManager;

    protected ComalaI18nBean comalaI18nBean;

    protected abstract String getName();

    /**
     * Fails with a WorkflowException instead of returning null when the context holds no
     * "valueStore".
     */
    protected ValueStore getValueStore(RenderContext renderContext) throws WorkflowException
    {
        ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
        if (valueStore == null)
        {
            throw new WorkflowException("Value store not set");
        }
        return valueStore;
    }

    /**
     * Either key puts the macro in execute mode. Only the key's presence is tested, never its
     * value.
     */
    protected boolean inExecuteMode(RenderContext renderContext)
    {
        return inWorkflowAction(renderContext) || renderContext.getParam(IPC) != null;
    }

    protected boolean inWorkflowAction(RenderContext renderContext)
    {
        return renderContext.getParam(EXECUTE_KEY) != null;
    }

    /**
     * Adds message to render context <b>without</b> rendering any macros.
     *
     * @param renderContext add log message to this RenderContext.
     * @param type the nature of the message (e.g. "Hint").
     * @param message the message to show.
     */
    protected void logMessage(RenderContext renderContext, String type, String message)
    {
        // prevent XSS vulnerabilities
        message = RenderUtils.javaScriptBlock(message);

        StringBuilder sb = new StringBuilder();
        // The log accumulates across macros: each call appends to whatever is already under
        // LOG_KEY. Type "Hint" with message "x" adds "h4. Hint\nx\n\n".
        String log = (String) renderContext.getParam(LOG_KEY);
        if (log != null)
        {
            sb.append(log);
        }
        sb.append("h4. ");
        sb.append(type);
        sb.append("\n");
        sb.append(message);
        sb.append("\n\n");
        renderContext.addParam(LOG_KEY, sb.toString());
    }

    private void logMessage(RenderContext renderContext, WorkflowException exception)
    {
        logMessage(renderContext, "Workflow error:", exception.getMessage());
    }

    /**
     * Add the exception as a log message (handles exception types locally). Workflow and
     * argument errors are also set as a page message.
     *
     * @param renderContext context
     * @param exception thrown error
     */
    protected void logMessage(RenderContext renderContext, Exception exception)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Error", exception);
        }

        // WorkflowException and IllegalArgumentException log only their message and also set a
        // page message. Any other exception logs its class name, message and a trimmed stack trace
        // in a {code} block, with no page message.
        if (exception instanceof WorkflowException)
        {
            logMessage(renderContext, (WorkflowException) exception);
            setPageMessage(renderContext, exception.getMessage());
        }
        else if (exception instanceof IllegalArgumentException)
        {
            logMessage(renderContext, "IllegalArgumentException:", exception.getMessage());
            setPageMessage(renderContext, exception.getMessage());
        }
        else
        {
            StringBuilder sb = new StringBuilder(exception.getClass().getName() + ": " + exception.getMessage());
            StackTraceElement[] stacktrace = exception.getStackTrace();
            appendExceptionLines(stacktrace, sb);

            String message = "{code}\n" + sb + "\n{code}\n";

            // The full trace length is shown only when it reaches MAX_STACK_LINES, so the appended
            // trace may be cut. For example, 45 frames gives the heading "Exception ( 45 lines)".
            logMessage(renderContext, "Exception " + (stacktrace.length >= MAX_STACK_LINES ?
                "( " + stacktrace.length + " lines)" : ""), message);
        }
    }

    private void setPageMessage(RenderContext renderContext, String message)
    {
        if (!(renderContext instanceof PageContext))
        {
            log.error("invalid render context " + renderContext + " when logging " + message);
        }

        // The message is escaped before it is inserted into the localised error text.
        String msg = comalaI18nBean.getText("approvalsworkflow.workflow.error",
            new String[]{RenderUtils.javaScriptBlock(message)});

        pageMessageManager.setMessage((AbstractPage) ((PageContext) renderContext).getEntity(), null, msg, "error", 60L);
    }

    private static final int MAX_STACK_LINES = 20;

    private static final int MAX_PRECEDING_LINES = 3;

    /**
     * Append stacktrace to log, at most {@link #MAX_STACK_LINES}, starting up to
     * {@link #MAX_PRECEDING_LINES} lines before the first stackline that contains brineren.
     *
     * @param stacktrace trace to process
     * @param sb buffer to append to
     */
    private void appendExceptionLines(StackTraceElement[] stacktrace, StringBuilder sb)
    {
        // Starts up to MAX_PRECEDING_LINES frames before the first brineren frame, or at 0 if
        // there is none. A first match at index 10 gives start 7 and prints frames 7 to 26. A
        // match at index 2 gives start 0.
        int lines = 0;

        int start = 0;

        for (int i = 0; i < stacktrace.length; i++)
        {
            StackTraceElement stackTraceElement = stacktrace[i];
            if (stackTraceElement.getClassName().contains("brineren"))
            {
                start = i > MAX_PRECEDING_LINES ? i - MAX_PRECEDING_LINES : 0;
                break;
            }
        }

        for (int i = start; i < stacktrace.length && lines < MAX_STACK_LINES; i++, lines++)
        {
            StackTraceElement element = stacktrace[i];
            sb.append("\n at ").append(element.toString());
        }
    }

    /**
     * Gets page, either from macro param or current page.
     *
     * @param parameters macro params
     * @param renderContext processing context (holds page info)
     * @return pages to process.
     * @throws MacroException
     */
    protected List<AbstractPage> getPagesFromParams(Map parameters, RenderContext renderContext) throws MacroException
    {
        // A blank param gives the current page. "@parent" gives the parent, or an empty list at
        // the top level. "@children" gives the children. Any other non-blank value yields an empty
        // list.
        List<AbstractPage> pages = new ArrayList<AbstractPage>();
        String pageParam = MapUtils.getString(parameters, PAGE_PARAM);
        if (StringUtils.isNotBlank(pageParam))
        {
            if (pageParam.equals(PAGE_PARAM_PARENT))
            {
                AbstractPage parentPage = getPage(renderContext).getParent();
                if (parentPage != null)
                {
                    pages.add(parentPage);
                }
            }
            else if (pageParam.equals(PAGE_PARAM_CHILDREN))
            {
                pages.addAll(getPage(renderContext).getChildren());
            }
        }
        else
        {
            pages.add(getAbstractPage(renderContext));
        }
        return pages;
    }

    @Override
    public boolean isInline()
    {
        return false;
    }

    public boolean hasBody()
    {
        return false;
    }

    /**
     * FIXME, hacky check to see if error occurred in processing.
     *
     * @param wiki render result to check
     * @return true if error
     */
    public static boolean hasError(String wiki)
    {
        // Matches the literal ERROR_SEGMENT anywhere in the rendered output. wiki must not be
        // null.
        return wiki.contains(ERROR_SEGMENT);
    }

    /**
     * The body reaches the macro unrendered.
     */
    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    protected UsersListResolver usersListResolver;

    public void setValueStoreManager(ValueStoreManager valueStoreManager)
    {
        this.valueStoreManager = valueStoreManager;
    }

    public void setUsersListResolver(UsersListResolver usersListResolver)
    {
        this.usersListResolver = usersListResolver;
    }

    public void setPageMessageManager(PageMessageManager pageMessageManager)
    {
        this.pageMessageManager = pageMessageManager;
    }

    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean)
    {
        this.comalaI18nBean = comalaI18nBean;
    }
}
