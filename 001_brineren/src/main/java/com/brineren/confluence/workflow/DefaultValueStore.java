package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.model.TriggerEvents;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The value references of one page: {@code @name@} in workflow markup is replaced by the value of
 * name. A name is looked up, in this order, in the store's own properties (set by the caller or by
 * earlier actions), in the page's workflow parameters, and in the built-in values:
 * <ul>
 * <li>user, userfullname: the current user's name and full name</li>
 * <li>creator, lastmodifier: the page creator's and last modifier's names</li>
 * <li>pageid, pagetitle, pageversion, spacekey, spacename</li>
 * <li>state, stateperformer: the page's current state name and who set it</li>
 * <li>label: the label of the event being handled</li>
 * </ul>
 * A reference may end in a modifier, for example {@code @creator > fullname@}. Unknown names are
 * left as written.
 */
public class DefaultValueStore implements ValueStore {
    private static final Logger log = LoggerFactory.getLogger(DefaultValueStore.class);

    /**
     * A reference: "@", a name with no "@", spaces or line breaks at its ends, then "@".
     */
    private static final Pattern REFERENCE = Pattern.compile("@([^@\\s][^@\\r\\n]*?)@");

    private final AbstractPage page;
    private final ConfluenceEvent event;
    private final Map properties;
    private final boolean adminOverride;

    private PageWorkflows pageWorkflows;
    private PageState pageState;
    private boolean pageStateLoaded;
    private String errorMessage;

    public DefaultValueStore(ConfluenceEvent event, AbstractPage page) {
        this(page, event, null, false);
    }

    public DefaultValueStore(AbstractPage page, Map properties, boolean adminOverride) {
        this(page, null, properties, adminOverride);
    }

    public DefaultValueStore(AbstractPage page) {
        this(page, null, null, false);
    }

    public DefaultValueStore(AbstractPage page, ConfluenceEvent event, Map properties) {
        this(page, event, properties, false);
    }

    private DefaultValueStore(AbstractPage page, ConfluenceEvent event, Map properties, boolean adminOverride) {
        this.page = page;
        this.event = event;
        this.properties = new HashMap();
        if (properties != null) {
            this.properties.putAll(properties);
        }
        this.adminOverride = adminOverride;
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    @Override
    public ConfluenceEvent getEvent() {
        return event;
    }

    /**
     * The page's latest state, read once and kept until {@link #resetPageState()}.
     */
    @Override
    public PageState getPageState() {
        if (!pageStateLoaded && page != null) {
            StateAccessor stateAccessor = getComponent(StateAccessor.class);
            pageState = stateAccessor == null ? null : stateAccessor.getLatestState(page);
            pageStateLoaded = true;
        }
        return pageState;
    }

    @Override
    public void resetPageState() {
        pageState = null;
        pageStateLoaded = false;
    }

    @Override
    public void setPageState(PageState state) {
        this.pageState = state;
        this.pageStateLoaded = true;
    }

    /**
     * The users who took part in the page: its creator, its last modifier and whoever set the
     * current state.
     */
    @Override
    public Set<String> getInvolvedUsersNames() {
        Set<String> names = new LinkedHashSet<>();
        if (page != null) {
            if (page.getCreator() != null) {
                names.add(page.getCreator().getName());
            }
            if (page.getLastModifier() != null) {
                names.add(page.getLastModifier().getName());
            }
        }
        PageState state = getPageState();
        if (state != null && StringUtils.isNotBlank(state.getPerformer())) {
            names.add(state.getPerformer());
        }
        return names;
    }

    @Override
    public AbstractPage getPageByVersion(int version) {
        if (page == null) {
            return null;
        }
        if (version == page.getVersion()) {
            return page;
        }
        PageManager pageManager = getComponent(PageManager.class);
        return pageManager == null ? null : pageManager.getPageByVersion(page, version);
    }

    @Override
    public PageWorkflows getPageWorkflows() {
        return pageWorkflows;
    }

    @Override
    public void setPageWorkflows(PageWorkflows pageWorkflows) {
        this.pageWorkflows = pageWorkflows;
    }

    /**
     * The value of a reference ("@name@") or of a bare name. A text that is neither a known name
     * nor a reference is returned as it is.
     */
    @Override
    public String getValue(String key) throws WorkflowException {
        if (key == null) {
            return null;
        }
        String trimmed = key.trim();
        Matcher matcher = REFERENCE.matcher(trimmed);
        String value = resolve(matcher.matches() ? matcher.group(1) : trimmed);
        return value == null ? key : value;
    }

    /**
     * Replaces every reference whose name is known; others stay as written.
     */
    @Override
    public String replaceReferences(String text) {
        if (text == null || text.indexOf('@') < 0) {
            return text;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value;
            try {
                value = resolve(matcher.group(1));
            } catch (WorkflowException e) {
                log.warn("could not resolve " + matcher.group() + " on " + page + ": " + e.getMessage());
                value = null;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String resolve(String reference) throws WorkflowException {
        ValueReferenceModifier modifier = ValueReferenceModifier.extractValueReferenceModifier(reference + "@");
        String name = reference;
        if (modifier != null) {
            String stripped = ValueReferenceModifier.removeValueReferenceModifier(reference + "@", modifier);
            name = stripped.substring(0, stripped.length() - 1);
        }
        String value = lookUp(name.trim());
        if (value != null && modifier != null) {
            value = modifier.modify(value);
        }
        return value;
    }

    private String lookUp(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Object property = properties.get(name);
        if (property != null) {
            return property.toString();
        }
        if (page != null) {
            String parameter = getParameterValue(page, name);
            if (parameter != null) {
                return parameter;
            }
        }
        return getBuiltInValue(name.toLowerCase());
    }

    private String getBuiltInValue(String name) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        switch (name) {
            case "user":
                return user == null ? null : user.getName();
            case "userfullname":
                return user == null ? null : user.getFullName();
            case "creator":
                return page == null || page.getCreator() == null ? null : page.getCreator().getName();
            case "lastmodifier":
                return page == null || page.getLastModifier() == null ? null : page.getLastModifier().getName();
            case "pageid":
                return page == null ? null : page.getIdAsString();
            case "pagetitle":
                return page == null ? null : page.getTitle();
            case "pageversion":
                return page == null ? null : Integer.toString(page.getVersion());
            case "spacekey":
                return page == null ? null : page.getSpaceKey();
            case "spacename":
                return page == null || page.getSpace() == null ? null : page.getSpace().getName();
            case "state":
                return getPageState() == null ? null : getPageState().getName();
            case "stateperformer":
                return getPageState() == null ? null : getPageState().getPerformer();
            case "label":
                Label label = TriggerEvents.getLabel(event);
                return label == null ? null : label.getName();
            default:
                return null;
        }
    }

    @Override
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public void putProperties(Map properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public Map getPropertiesMap() {
        return properties;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Kept for old markup: the value is stored as a property of this store when it is about its
     * page.
     */
    @Override
    @Deprecated
    public void setMetadataValue(AbstractPage page, String property, String text) {
        if (page != null && this.page != null && page.getId() == this.page.getId()) {
            setProperty(property, text);
        }
    }

    /**
     * The value of a workflow parameter of the page, or null when the page has no such parameter or
     * no parameter manager is installed.
     */
    @Override
    public String getParameterValue(AbstractPage pageObj, String parameterName) {
        ParameterResolver resolver = getComponent(ParameterResolver.class);
        if (resolver == null || pageObj == null) {
            return null;
        }
        try {
            return resolver.getParameterValue(pageObj, parameterName);
        } catch (RuntimeException e) {
            log.debug("no parameter " + parameterName + " on " + pageObj, e);
            return null;
        }
    }

    @Override
    public boolean isAdminOverride() {
        return adminOverride;
    }

    /**
     * An admin override lets anyone act; otherwise space and Confluence administrators may.
     */
    @Override
    public boolean canAdminWorkflow(ConfluenceUser user) {
        if (adminOverride) {
            return true;
        }
        if (user == null || page == null) {
            return false;
        }
        WorkflowPermissionManager permissionManager = getComponent(WorkflowPermissionManager.class);
        return permissionManager != null && (permissionManager.canAdministerConfluence(user)
                || (page.getSpace() != null && permissionManager.canAdministerSpace(page.getSpace(), user)));
    }

    private static <T> T getComponent(Class<T> type) {
        try {
            return PluginContainerManager.getComponent(type);
        } catch (RuntimeException e) {
            log.debug("no component " + type.getName(), e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "DefaultValueStore[" + page + ", " + properties + "]";
    }
}
