package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.tasks.model.StateTasksMode;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;
import com.brineren.confluence.workflowcontainer.model.RequireApprovalComment;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Global and space settings of the workflows app, kept in Bandana. Global values live in the
 * Brineren context, space values in the space's own context. A space value of DEFAULT (or none)
 * means "as the global setting"; the getters with an inherit flag resolve that when it is true and
 * return the space's own value when it is false.
 */
@Component
public class WorkflowConfigurationManager {
    private static final Logger log = LoggerFactory.getLogger(WorkflowConfigurationManager.class);

    static final String CONFIGURATION_KEY = "com.brineren.workflow.configuration";
    static final String HISTORY_VISIBILITY_KEY = "com.brineren.workflow.history.visibility";
    static final String TASKS_MODE_KEY = "com.brineren.workflow.tasks.mode";
    static final String STATE_TASKS_MODE_KEY = "com.brineren.workflow.state.tasks.mode";
    static final String RESET_APPROVAL_KEY = "com.brineren.workflow.page.update.reset.approval";
    static final String VIEW_DRAFT_BY_DEFAULT_KEY = "com.brineren.workflow.view.draft.default";
    static final String MACRO_TRANSFORM_KEY = "com.brineren.workflow.published.macro.transform";
    static final String EMAIL_ANYONE_KEY = "com.brineren.workflow.email.anyone";
    static final String IMPORTERS_GROUP_KEY = "com.brineren.workflow.importers.group";
    static final String ONBOARD_KEY = "com.brineren.workflow.onboard.enabled";
    static final String ONBOARD_TOP_BAR_KEY = "com.brineren.workflow.onboard.topbar.enabled";
    static final String TRANSLATOR_KEY = "com.brineren.workflow.translator.enabled";
    static final String REQUIRE_APPROVAL_COMMENT_KEY = "com.brineren.workflow.approval.comment";
    static final String DOCUMENT_ACTIONS_DASHBOARD_KEY = "com.brineren.workflow.document.actions.dashboard.enabled";
    static final String DEFAULT_APPROVAL_WORKFLOW_KEY = "com.brineren.workflow.default.approval.workflow";

    /**
     * Draft and history visibility when neither the space nor the global setting says otherwise.
     */
    private static final WorkflowVisibilityInternal BUILT_IN_HISTORY_VISIBILITY = WorkflowVisibilityInternal.CONTRIBUTORS;

    private final BandanaManager bandanaManager;
    private final PluginAccessor pluginAccessor;
    private final UserAccessor userAccessor;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final BandanaContext globalContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public WorkflowConfigurationManager(@ComponentImport BandanaManager bandanaManager,
                                        @ComponentImport PluginAccessor pluginAccessor,
                                        @ComponentImport UserAccessor userAccessor,
                                        WorkflowsFeatureManager workflowsFeatureManager) {
        this.bandanaManager = bandanaManager;
        this.pluginAccessor = pluginAccessor;
        this.userAccessor = userAccessor;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    // ---------------------------------------------------------------- global configuration

    /**
     * The stored configuration (or a fresh one), with the version values of the installed plugin.
     */
    public WorkflowConfiguration getConfiguration() {
        Object stored = bandanaManager.getValue(globalContext, CONFIGURATION_KEY);
        WorkflowConfiguration configuration = stored instanceof WorkflowConfiguration
                ? (WorkflowConfiguration) stored : new WorkflowConfiguration();
        Plugin plugin = getPlugin();
        String version = versionOf(plugin);
        String versionNumber = majorMinor(version);
        configuration.setPluginVersion(version);
        configuration.setPluginVersionNumber(buildNumber(version));
        configuration.setVersion(version);
        configuration.setWorkflowVersionName(versionName(plugin, versionNumber));
        configuration.setWorkflowVersionNumber(versionNumber);
        configuration.setConfluenceUsers(countConfluenceUsers());
        return configuration;
    }

    /**
     * The plugin's version text, for example "7.1.2", or "" when the plugin is not known to the host.
     */
    public String getPluginVersion() {
        return versionOf(getPlugin());
    }

    private Plugin getPlugin() {
        return pluginAccessor.getPlugin(workflowsFeatureManager.getPluginKey());
    }

    private static String versionOf(Plugin plugin) {
        if (plugin == null || plugin.getPluginInformation() == null || plugin.getPluginInformation().getVersion() == null) {
            return "";
        }
        return plugin.getPluginInformation().getVersion();
    }

    /**
     * The version as a build number: its first three numeric parts as major*10000 + minor*100 +
     * patch, so "7.1.2" gives 70102; a part of more than two digits counts by its first two.
     */
    public int getPluginVersionNumber() {
        return buildNumber(getPluginVersion());
    }

    private static int buildNumber(String version) {
        String[] parts = version.split("[^0-9]+");
        int number = 0;
        int taken = 0;
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (taken == 3) {
                break;
            }
            number = number * 100 + Math.min(Integer.parseInt(part.length() > 2 ? part.substring(0, 2) : part), 99);
            taken++;
        }
        for (; taken < 3; taken++) {
            number *= 100;
        }
        return number;
    }

    /**
     * "major.minor" of the plugin version, for example "7.1".
     */
    public String getWorkflowVersionNumber() {
        return majorMinor(getPluginVersion());
    }

    private static String majorMinor(String version) {
        String[] parts = StringUtils.split(version, '.');
        if (parts == null || parts.length == 0) {
            return "";
        }
        return parts.length == 1 ? parts[0] : parts[0] + "." + parts[1];
    }

    /**
     * The plugin's name and version as shown to users, for example "Workflows 7.1".
     */
    public String getWorkflowVersionName() {
        Plugin plugin = getPlugin();
        return versionName(plugin, majorMinor(versionOf(plugin)));
    }

    private String versionName(Plugin plugin, String versionNumber) {
        String name = plugin != null && plugin.getName() != null ? plugin.getName() : workflowsFeatureManager.getPluginKey();
        return (name + " " + versionNumber).trim();
    }

    private int countConfluenceUsers() {
        try {
            return userAccessor.countLicenseConsumingUsers();
        } catch (RuntimeException e) {
            log.debug("could not count users", e);
            return 0;
        }
    }

    // ---------------------------------------------------------------- history visibility

    /**
     * The global visibility; never DEFAULT.
     */
    public WorkflowVisibilityInternal getHistoryVisibility() {
        WorkflowVisibilityInternal visibility = WorkflowVisibilityInternal.parse(getString(globalContext, HISTORY_VISIBILITY_KEY));
        return visibility == WorkflowVisibilityInternal.DEFAULT ? BUILT_IN_HISTORY_VISIBILITY : visibility;
    }

    /**
     * The visibility that applies in the space (the global one when the space has none).
     */
    public WorkflowVisibilityInternal getHistoryVisibility(String spaceKey) {
        return getHistoryVisibility(spaceKey, true);
    }

    public WorkflowVisibilityInternal getHistoryVisibility(String spaceKey, boolean inherit) {
        WorkflowVisibilityInternal visibility = StringUtils.isBlank(spaceKey) ? WorkflowVisibilityInternal.DEFAULT
                : WorkflowVisibilityInternal.parse(getString(spaceContext(spaceKey), HISTORY_VISIBILITY_KEY));
        if (inherit && visibility == WorkflowVisibilityInternal.DEFAULT) {
            return getHistoryVisibility();
        }
        return visibility;
    }

    // ---------------------------------------------------------------- tasks modes

    public TasksMode getTasksMode(Space space) {
        return getTasksMode(space == null ? null : space.getKey(), false);
    }

    public TasksMode getTasksMode(String spaceKey, boolean inherit) {
        return getSpaceEnum(TasksMode.class, TASKS_MODE_KEY, spaceKey, inherit, TasksMode.DEFAULT);
    }

    public void setTasksMode(String spaceKey, TasksMode mode) {
        setEnum(spaceKey, TASKS_MODE_KEY, mode);
    }

    public StateTasksMode getStateTasksMode(String spaceKey, boolean inherit) {
        StateTasksMode mode = StateTasksMode.parse(StringUtils.isBlank(spaceKey) ? null : getString(spaceContext(spaceKey), STATE_TASKS_MODE_KEY));
        if (inherit && mode == StateTasksMode.DEFAULT) {
            return StateTasksMode.parse(getString(globalContext, STATE_TASKS_MODE_KEY));
        }
        return mode;
    }

    // ---------------------------------------------------------------- approvals reset on update

    public PageUpdateResetApprovalStatus getResetApprovalStatus(Space space) {
        return getResetApprovalStatus(space == null ? null : space.getKey(), false);
    }

    public PageUpdateResetApprovalStatus getResetApprovalStatus(String spaceKey, boolean inherit) {
        return getSpaceEnum(PageUpdateResetApprovalStatus.class, RESET_APPROVAL_KEY, spaceKey, inherit, PageUpdateResetApprovalStatus.DEFAULT);
    }

    public void setResetApprovalStatus(String spaceKey, PageUpdateResetApprovalStatus status) {
        setEnum(spaceKey, RESET_APPROVAL_KEY, status);
    }

    /**
     * True when an update of a page in the space resets its approvals (RESET in the space, or in
     * the global setting when the space has none). Otherwise approvals follow the new version.
     */
    public boolean isPageUpdateApprovalReset(String spaceKey) {
        return getResetApprovalStatus(spaceKey, true) == PageUpdateResetApprovalStatus.RESET;
    }

    // ---------------------------------------------------------------- published view

    public boolean isViewDraftByDefault(Space space) {
        if (space == null) {
            return false;
        }
        return Boolean.parseBoolean(getString(spaceContext(space.getKey()), VIEW_DRAFT_BY_DEFAULT_KEY));
    }

    public MacroTransformStatus getMacroTransformStatus(Space space) {
        return getMacroTransformEnable(space == null ? null : space.getKey(), false);
    }

    /**
     * The global macro-transform setting.
     */
    public MacroTransformStatus getMacroTransformEnable() {
        return parseEnum(MacroTransformStatus.class, getString(globalContext, MACRO_TRANSFORM_KEY), MacroTransformStatus.DEFAULT);
    }

    public MacroTransformStatus getMacroTransformEnable(String spaceKey, boolean inherit) {
        return getSpaceEnum(MacroTransformStatus.class, MACRO_TRANSFORM_KEY, spaceKey, inherit, MacroTransformStatus.DEFAULT);
    }

    public boolean isMacroTransformEnable(String spaceKey) {
        return getMacroTransformEnable(spaceKey, true) == MacroTransformStatus.ENABLED;
    }

    // ---------------------------------------------------------------- global flags

    public boolean isEmailAnyone() {
        return getGlobalFlag(EMAIL_ANYONE_KEY, false);
    }

    /**
     * The group whose members may import workflows from the remote repository, or null for everyone.
     */
    public String getImportersGroup() {
        return StringUtils.trimToNull(getString(globalContext, IMPORTERS_GROUP_KEY));
    }

    /**
     * With no importers group everyone may import; otherwise only the group's members.
     */
    public boolean canImportWorkflows(ConfluenceUser user) {
        String group = getImportersGroup();
        if (group == null) {
            return true;
        }
        if (user == null) {
            return false;
        }
        return userAccessor.hasMembership(group, user.getName());
    }

    public boolean isOnboardEnabled() {
        return getGlobalFlag(ONBOARD_KEY, true);
    }

    public boolean isOnboardTopBarEnabled() {
        return getGlobalFlag(ONBOARD_TOP_BAR_KEY, true);
    }

    public boolean isWorkflowTranslatorEnabled() {
        return getGlobalFlag(TRANSLATOR_KEY, false);
    }

    public boolean isDocumentActionsDashboardEnabled() {
        return getGlobalFlag(DOCUMENT_ACTIONS_DASHBOARD_KEY, true);
    }

    /**
     * The stored comment rule for approvals. With useDefault an unset rule reads OPTIONAL;
     * without it an unset rule gives null.
     */
    public RequireApprovalComment getRequireApprovalComment(boolean useDefault) {
        return parseEnum(RequireApprovalComment.class, getString(globalContext, REQUIRE_APPROVAL_COMMENT_KEY),
                useDefault ? RequireApprovalComment.OPTIONAL : null);
    }

    public void setRequireApprovalComment(RequireApprovalComment rule) {
        bandanaManager.setValue(globalContext, REQUIRE_APPROVAL_COMMENT_KEY, rule == null ? null : rule.name());
    }

    /**
     * The name of the workflow template offered for page approvals in the space; with inherit,
     * the global one when the space names none.
     */
    public String getDefaultApprovalWorkflow(String spaceKey, boolean inherit) {
        String name = StringUtils.isBlank(spaceKey) ? null : StringUtils.trimToNull(getString(spaceContext(spaceKey), DEFAULT_APPROVAL_WORKFLOW_KEY));
        if (name == null && inherit) {
            name = StringUtils.trimToNull(getString(globalContext, DEFAULT_APPROVAL_WORKFLOW_KEY));
        }
        return name;
    }

    public void setDefaultApprovalWorkflow(String spaceKey, String workflowName) {
        bandanaManager.setValue(contextFor(spaceKey), DEFAULT_APPROVAL_WORKFLOW_KEY, StringUtils.trimToNull(workflowName));
    }

    // ---------------------------------------------------------------- helpers

    private BandanaContext spaceContext(String spaceKey) {
        return new ConfluenceBandanaContext(spaceKey);
    }

    private BandanaContext contextFor(String spaceKey) {
        return StringUtils.isBlank(spaceKey) ? globalContext : spaceContext(spaceKey);
    }

    private String getString(BandanaContext context, String key) {
        Object value = bandanaManager.getValue(context, key, false);
        return value == null ? null : value.toString();
    }

    /**
     * The space's value of the setting (DEFAULT without one or without a space); with inherit, a
     * DEFAULT space value gives the global value.
     */
    private <E extends Enum<E>> E getSpaceEnum(Class<E> type, String key, String spaceKey, boolean inherit, E defaultValue) {
        E value = parseEnum(type, StringUtils.isBlank(spaceKey) ? null : getString(spaceContext(spaceKey), key), defaultValue);
        if (inherit && value == defaultValue) {
            return parseEnum(type, getString(globalContext, key), defaultValue);
        }
        return value;
    }

    private void setEnum(String spaceKey, String key, Enum<?> value) {
        bandanaManager.setValue(contextFor(spaceKey), key, value == null ? null : value.name());
    }

    private boolean getGlobalFlag(String key, boolean defaultValue) {
        String value = getString(globalContext, key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E defaultValue) {
        if (value != null) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(value)) {
                    return constant;
                }
            }
        }
        return defaultValue;
    }
}
