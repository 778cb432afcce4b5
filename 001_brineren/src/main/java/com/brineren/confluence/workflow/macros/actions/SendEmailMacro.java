package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.dataextractor.queue.AppfireQueueService;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Allow the user to send an email from a state.<BR>
 * Parameters:<BR>
 * <TABLE border='1'>
 * <TR><TD><b>user</b></TD><TD>User to send to (name or comma separated names).</TD></TR>
 * <TR><TD><b>address</b></TD><TD>Email address to send to, in addition to the users. Only used when emailing any address is enabled.</TD></TR>
 * <TR><TD><b>subject</b></TD><TD>Subject field of the email. If the subject is not supplied it is left empty.</TD></TR>
 * <TR><TD><b>footer</b></TD><TD>Rich text footer to place at the end of the email</TD></TR>
 * <TR><TD><b>mimetype</b></TD><TD>Optional parameter, overrides the user preference for email mime type perference, one of
 * <code>text/plain</code>, <code>text/html</code>, <code>multipart/alternative</code></TD></TR>
 * </TABLE>
 * <p>
 * Example:
 * {example:title=HTML Macro|borderStyle=dashed|bgColor=#E6E6E6}
 *{send-email:subject=Page Approved!|user=user1|mimetype=text/_HTML}
 *Hello _${user}_,
 *_${currentuser}_ has just approved the page [${ref}|${pageUrl}]
 *{send-email}
 * {example}
 */
public class SendEmailMacro extends AbstractMessageMacro {
    /**
     * Logging objects
     */
    private static final Logger log = LoggerFactory.getLogger(SendEmailMacro.class);

    /**
     * Users to send email to
     */
    public static final String PARAM_USER = "user";
    /**
     * Read only when "user" is blank.
     */
    public static final String PARAM_USERS = "users";
    public static final String PARAM_EMAILADDRESS = "address";
    /**
     * Email subject
     */
    public static final String PARAM_SUBJECT = "subject";
    /**
     * Email MIME type
     */
    public static final String[] PARAM_MIMETYPE = {"mimetype", "type", "mimeType", "mimetyle"};
    /**
     * Email footer
     */
    public static final String PARAM_FOOTER = "footer";
    
    /**
     * Macro name
     */
    public static final String MACRO_NAME = "send-email";

    /**
     * Injected dependencies
     */
    @ComponentImport
    private GlobalSettingsManager globalSettingsManager;

    private AppfireQueueService appfireQueueService;

    @ComponentImport
    private UserAccessor userAccessor;

    private WorkflowConfigurationManager workflowConfigurationManager;

    private AdhocNotificationService adhocNotificationService;

    @ComponentImport
    private VelocityHelperService velocityHelperService;

    @Override
    protected String getName() {
    	return MACRO_NAME;
    }

    @SuppressWarnings("unchecked")
    public String execute(@SuppressWarnings("rawtypes") Map parameters, String body, RenderContext renderContext) throws MacroException {
        // get for and address parameters
        String usersList = (String)parameters.get(PARAM_USER);
        // "user" takes precedence over "users".
        if(!StringUtils.isNotBlank(usersList)) {
        	usersList = (String)parameters.get(PARAM_USERS);
        }
        String subject = (String)parameters.get(PARAM_SUBJECT);
        String address = MapUtils.getString(parameters, PARAM_EMAILADDRESS);
        // we need to have a list of users and/or an address at least
        if (!StringUtils.isNotBlank(usersList)
        		&& !StringUtils.isNotBlank(address)) {
            // Checked in every mode, before the execute-mode test, so a macro with neither target
            // fails even when it is only rendered.
            throw new MacroException("need to define at least one user or email address to send to");
        }
        // Only work in execute mode. No need to validate workflow definition
        // with this macro.
        if (!inExecuteMode(renderContext)) {
            // Outside execute mode nothing is rendered or sent.
            return "";
        }

        // get the current page
        AbstractPage page = (AbstractPage)((PageContext)renderContext).getEntity();
        // Any of the PARAM_MIMETYPE alias keys can supply the mime type.
        String mimeTypeParam = getParam(parameters, PARAM_MIMETYPE);
        try {
            // The body is rendered against the page's own context. Base URL and site root are both
            // set to the global base URL.
            RenderContext pageContext = page.toPageContext();
            // include the valueStore in the page context. This is later
            // used in the render process and evaluated.
            ValueStore valueStore = (ValueStore)renderContext.getParam("valueStore");
            String defaultBaseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();
            pageContext.setBaseUrl(defaultBaseUrl);
            pageContext.setSiteRoot(defaultBaseUrl);
            // The renderer reads these during body rendering. isEmailBody detects the "send-email"
            // marker.
            pageContext.addParam("valueStore", valueStore);
            pageContext.addParam("send-email", "true"); 
            
            ConfluenceUser[] users = null;
            try {
				// Users are resolved through the value store. A failure is logged with a hint and
				// rethrown, then reaches the outer catch.
				users = usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), usersList, true);
			} catch (WorkflowUserException wue) {
				log.error("Error getting users for sending Comala Workflows email on page: " + page 
						+ ". Error message:[" + wue.getMessage() + "]. Note: {send-email} is limited to a maximum of 500 users, you may need to "
								+ "reconfigure the workflow to reduce the number of users emailed or use the address parameter to send to a group "
								+ "email address. If you use address parameter make sure to enable "
								+ "the Email Any Address option in the global Workflows Configuration page", wue);
				throw new WorkflowUserException(comalaI18nBean.getText("com.brineren.sendemailmacro.usersError") + " Error message:[" + wue.getMessage() + "]");
			}
            
            // get the subject
            if(StringUtils.isNotBlank(subject)) {
            	subject = valueStore.replaceReferences(subject);
            }
            else {
            	subject = "";
            }
            if (log.isDebugEnabled()) {
            	log.debug("send email macro execution, refReplaced subject: " + subject + " "
            			+ "   address string: " + address + "    resolvedUserList: " + (users != null ? Arrays.asList(users) : null));
            }
            for (ConfluenceUser user : users) {
            	// Deactivated users get no email.
            	if(userAccessor.isDeactivated(user)) {
            		continue;
            	}
            	// Resolved per recipient, because without the parameter each user's own preference
            	// applies.
            	String mimeType = getMessageMimeType(mimeTypeParam, user);
            	// render the body
            	String message = getRenderedMessage(mimeType, user, pageContext, body, MapUtils.getString(parameters, PARAM_FOOTER));
	            // create the mail queue entry
	            ConfluenceMailQueueItem queueItem = new ConfluenceMailQueueItem(user.getEmail(), subject, message, mimeType);
	            // Adding from details
				SMTPMailServer mailServer = adhocNotificationService.getMailServer();
				// A missing mail server only warns. The item is still queued with an empty from
				// address.
				if(mailServer == null){
					log.warn("Wrong email configuration. The mail server was not found");
				}
				queueItem.setFromAddress(mailServer != null ? mailServer.getDefaultFrom() : "");
				queueItem.setFromName(adhocNotificationService.getServerFromName(AuthenticatedUserThreadLocal.get()));
	            // queue the email
	            if (log.isDebugEnabled()) {
	            	log.debug("Sending Mail Queue Item: " + user.getEmail() + "   subject: " + subject);
	            }
	            // Sending is deferred to the queue under "mail". The intersection cast makes the
	            // method reference Serializable.
	            appfireQueueService.addTask("mail", (Task & Serializable) queueItem::send);
            }
            //if address is set, send email directly to the address.
            if (StringUtils.isNotBlank(address)) {
            	// Free addresses are mailed only when the global email-anyone option is on.
            	// Otherwise a warning is logged and no mail is sent.
            	if (workflowConfigurationManager.isEmailAnyone()) {
	        		// The address may contain value references, which are replaced before sending.
	        		address = valueStore.replaceReferences(address);
	            	// With no user, the mime type comes from the parameter or defaults to
	            	// text/html.
	            	String mimeType = getMessageMimeType(mimeTypeParam, null);
	            	String message = getRenderedMessage(mimeType, null, pageContext, body, MapUtils.getString(parameters, PARAM_FOOTER));
            		// The whole resolved address string becomes the recipient of a single email.
            		Email email = new Email(address);
            		SMTPMailServer mailServer = adhocNotificationService.getMailServer();
            		email.setFrom(mailServer != null ? mailServer.getDefaultFrom() : "");
                    email.setFromName(adhocNotificationService.getServerFromName(AuthenticatedUserThreadLocal.get()));
            		email.setSubject(subject);
            		email.setBody(message);
            		email.setMimeType(mimeType);
            		if(log.isDebugEnabled()) {
            			log.debug("Adding email to queue: " + email);
            		}
            		// queue the email
                    SingleMailQueueItem item = new SingleMailQueueItem(email);
                    appfireQueueService.addTask("mail", (Task & Serializable) () -> item.send());
            	} else {
            		log.warn("Workflow on page: " + page.getSpaceKey() + ":" + page.getTitle() + " attempted to send email to: " + address +
            				" but global email Anyone configuration is disabled.");
            	}
            }
        } catch (Exception we) {
            // log to screen
            logMessage(renderContext, we);
        }
        // Any exception, including user resolution errors, goes to logMessage, and the macro
        // renders nothing.
        return "";
    }

    /**
     * Renders the email body (and footer, for HTML) for the given mime type.
     */
    protected String getRenderedMessage(String mimeType, ConfluenceUser toUser, RenderContext pageContext, String emailBody, String emailFooter) {
    	String message = null;
    	try {    		
    		// If we're composing a HTML message, then use the 'email template'. Otherwise, just render as is as text
			if ("text/html".equals(mimeType)) {
				String renderedMessage = renderMessageBody(pageContext, pageContext.getRenderMode(), emailBody, true);
				Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
				velocityContext.put("bodyHtml", renderedMessage);
				velocityContext.put("footer", emailFooter);
				message = velocityHelperService.getRenderedTemplate("/templates/adhocworkflows/email/send-email-macro.vm", velocityContext);
			}	else	{
				message = renderMessageBodyAsText(pageContext, emailBody);
			}
		} catch (WorkflowException we) {
			// On failure the error is logged and null is returned as the message.
			log.error("Error creating workflow email", we);
		}
    	return message;
    }

    /**
     * get message type
     * 
     * @param mimeTypeParam
     * @param user optional ({@code null} for not specifying a user when email address parameter is used)
     */
    protected String getMessageMimeType(String mimeTypeParam, ConfluenceUser user) {
    	String mimeType;
    	// Precedence is parameter, then user preference, then text/html. For example, no parameter
    	// and a blank preference give text/html.
    	if (StringUtils.isNotBlank(mimeTypeParam)) {
    		mimeType = mimeTypeParam;
    	}
    	else if (user != null){
    		mimeType = userAccessor.getUserPreferences(user).getString("confluence.prefs.email.mimetype");
    	} else {
    		mimeType = null;
    	}
    	if(!StringUtils.isNotBlank(mimeType)) {
    		mimeType = "text/html";
    	}
    	return mimeType;
    }

    /**
     * A helper method that will determine if this macro executes
     * in the context of send-email.
     * 
     */
    public static boolean isEmailBody(RenderContext renderContext) {
		// True only in contexts where execute added the "send-email" marker.
		return renderContext.getParam("send-email") != null;
    }

    public void setGlobalSettingsManager(@Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager) {
		this.globalSettingsManager = globalSettingsManager;
	}

	public void setAppfireQueueService(AppfireQueueService appfireQueueService) {
		this.appfireQueueService = appfireQueueService;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	public void setAdhocNotificationService(AdhocNotificationService adhocNotificationService) {
		this.adhocNotificationService = adhocNotificationService;
	}

	@Override
	public void setVelocityHelperService(VelocityHelperService velocityHelperService) {
		this.velocityHelperService = velocityHelperService;
	}
}
