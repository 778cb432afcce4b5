package com.brineren.confluence.workflow;

import com.brineren.confluence.i18n.ComalaI18nBean;

/**
 * Exception thrown when we specifically want to notify the user that something went wrong.
 * Basically, we're turning the workflow process back onto the user, rather than this being something we want to log for admin.
 */
public class WorkflowUserException extends WorkflowException {
    /**
     * Template whose {0} receives the already translated message, wrapping it in error markup.
     */
    private static final String HTML_KEY = "brineren.awp.designer.error.markup.html";

    /**
     * @param key         Resource bundle key.
     * @param addErrorHtml if true, adds error marking (typically red box and !)
     */
    public WorkflowUserException(String key, boolean addErrorHtml) {
        // Translation happens at construction with the current i18n bean. With error markup, the
        // key is translated first and then inserted into the HTML_KEY template.
        super(addErrorHtml ?
                ComalaI18nBean.getComalaI18nBean().getText(HTML_KEY, new String[]{ComalaI18nBean.getComalaI18nBean().getText(key)}) :
                ComalaI18nBean.getComalaI18nBean().getText(key));
    }

    /**
     * @param key         Resource bundle key.
     * @param param       Parameter string to substitute {0} with
     * @param addErrorHtml if true, adds error marking (typically red box and !)
     */
    public WorkflowUserException(String key, Object param, boolean addErrorHtml) {
        // The param is substituted into the inner text before that text is wrapped in error
        // markup.
        super(addErrorHtml ?
                ComalaI18nBean.getComalaI18nBean().getText(HTML_KEY, new String[]{ComalaI18nBean.getComalaI18nBean().getText(key, new Object[]{param})}) :
                ComalaI18nBean.getComalaI18nBean().getText(key, new Object[]{param}));
    }

    /**
     * @param key Resource bundle key.
     */
    public WorkflowUserException(String key) {
        super(ComalaI18nBean.getComalaI18nBean().getText(key));
    }

    /**
     * @param key    Resource bundle key.
     * @param params Parameter strings to substitute {0} with
     */
    public WorkflowUserException(String key, Object[] params) {
        // Keys built through this constructor and the ones delegating to it never get error
        // markup.
        super(ComalaI18nBean.getComalaI18nBean().getText(key, params));
    }

    /**
     * @param key   Resource bundle key.
     * @param param Parameter string to substitute {0} with
     */
    public WorkflowUserException(String key, Object param) {
        // Wraps the single param in an array so the {0} placeholder is filled the same way as with
        // several params.
        this(key, new Object[]{param});
    }

    /**
     * @param key    Resource bundle key.
     * @param param1 Parameter string to substitute {0} with
     * @param param2 Parameter string to substitute {1} with
     */
    public WorkflowUserException(String key, Object param1, Object param2) {
        this(key, new Object[]{param1, param2});
    }

    /**
     * Create a new WorkflowUserException
     *
     * @param key    Resource bundle key.
     * @param param1 Parameter string to substitute {0} with
     * @param param2 Parameter string to substitute {1} with
     * @param param3 Parameter string to substitute {2} with
     */
    public WorkflowUserException(String key, Object param1, Object param2, Object param3) {
        this(key, new Object[]{param1, param2, param3});
    }

    /**
     * Create a new WorkflowUserException from the given exception
     * <p>
     * The given exception's message is used as the resource bundle key.
     * </p>
     *
     * @param e real exception
     */
    public WorkflowUserException(Exception e) {
        // The message of e is looked up as a resource key. This only yields translated text when
        // that message is itself a key in the bundle.
        this(e.getMessage());
    }
}
