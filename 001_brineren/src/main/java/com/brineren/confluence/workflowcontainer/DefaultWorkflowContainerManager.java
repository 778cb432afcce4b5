package com.brineren.confluence.workflowcontainer;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.InvalidWorkflow;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.confluence.workflowcontainer.remote.RemoteRepositoryProxy;
import com.brineren.workflow.event.admin.WorkflowTemplateDeletedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateDisabledEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEditedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEnabledEvent;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the workflows of spaces and of the site, through the AdhocWorkflowDao: a space's workflow
 * templates and its production workflows (those that apply to its pages), the global templates
 * with their enabled flag (globally and per space), backups, and the sample workflows that come
 * with the plugin. A workflow is read by rendering its markup (WorkflowParser). A production
 * workflow that is switched off is stored with the parameter disabled=true on its workflow macro,
 * and reading it back clears its active flag.
 *
 * Parsed production workflows are cached per space, bounded by the configured number of cached
 * production workflows, and reloaded when the space's stored workflows version changes (every
 * save or removal counts one), so a change made anywhere is seen at the next lookup.
 */
@Component
public class DefaultWorkflowContainerManager implements WorkflowContainerManager, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowContainerManager.class);

    /**
     * Workflow macro parameter that marks a production workflow as switched off.
     */
    static final String DISABLED_PARAMETER = "disabled";

    /**
     * The opening tag of the workflow macro, with its parameters as group 1.
     */
    private static final Pattern WORKFLOW_TAG = Pattern.compile("\\{" + Workflow.MACRO_NAME + "(?::([^}]*))?}");

    /**
     * The sample workflows: name and system workflow resource. The first one is offered as the
     * default approval workflow when none is configured.
     */
    static final Map<String, String> SAMPLE_WORKFLOWS = new LinkedHashMap<>();

    static {
        SAMPLE_WORKFLOWS.put("Simple Approval", "workflows/samples/simple-approval.workflow");
        SAMPLE_WORKFLOWS.put("Document Review", "workflows/samples/document-review.workflow");
    }

    private final AdhocWorkflowDao adhocWorkflowDao;
    private final WorkflowParser workflowParser;
    private final RemoteRepositoryProxy remoteRepositoryProxy;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final SpaceManager spaceManager;
    private final EventPublisher eventPublisher;

    /**
     * Space key to the parsed production workflows of that space and the version they were read at.
     */
    private final Map<String, CachedWorkflows> productionWorkflowCache;

    private volatile int cachedNumberOfProductionWorkflows = -1;
    private volatile int cachedNumberVersion = -1;

    private ApplicationContext applicationContext;

    public DefaultWorkflowContainerManager(AdhocWorkflowDao adhocWorkflowDao,
                                           WorkflowParser workflowParser,
                                           RemoteRepositoryProxy remoteRepositoryProxy,
                                           WorkflowConfigurationManager workflowConfigurationManager,
                                           WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                           @ComponentImport SpaceManager spaceManager,
                                           @ComponentImport EventPublisher eventPublisher) {
        this.adhocWorkflowDao = adhocWorkflowDao;
        this.workflowParser = workflowParser;
        this.remoteRepositoryProxy = remoteRepositoryProxy;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.spaceManager = spaceManager;
        this.eventPublisher = eventPublisher;
        // weighed by the number of workflows of each space, so the bound counts workflows
        this.productionWorkflowCache = new ConcurrentLinkedHashMap.Builder<String, CachedWorkflows>()
                .maximumWeightedCapacity(Math.max(1, workflowAdvancedConfigurationManager.getCacheProductionWorkflows()))
                .weigher(cached -> Math.max(1, cached.workflows.size()))
                .build();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    // ---------------------------------------------------------------- reading workflows

    @Override
    public String loadSystemWorkflow(String name) throws WorkflowException {
        ClassLoader classLoader = getClass().getClassLoader();
        try (InputStream in = classLoader.getResourceAsStream(name)) {
            if (in == null) {
                throw new WorkflowException("No system workflow " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new WorkflowException("Could not read the system workflow " + name + ": " + e.getMessage());
        }
    }

    @Override
    public Workflow getSystemWorkflow(String name) throws WorkflowException {
        return renderWorkflow(loadSystemWorkflow(name));
    }

    /**
     * Renders the markup into a workflow. A workflow macro parameter disabled=true becomes the
     * workflow's active flag (false) and is not kept among its properties.
     */
    @Override
    public Workflow renderWorkflow(String markup) throws WorkflowException {
        Workflow workflow = workflowParser.parseWorkflow(markup);
        String disabled = null;
        for (String property : new ArrayList<>(workflow.getProperties().keySet())) {
            if (DISABLED_PARAMETER.equalsIgnoreCase(property)) {
                disabled = workflow.getProperties().remove(property);
            }
        }
        if (disabled != null) {
            workflow.setActive(!Boolean.parseBoolean(disabled.trim()));
        }
        return workflow;
    }

    /**
     * The markup of a production workflow: as {@link #storedMarkup}, with disabled=true on its
     * workflow macro when it is switched off (and without that parameter when it is active).
     */
    private String toProductionMarkup(Workflow workflow) {
        workflow.getProperties().keySet().removeIf(DISABLED_PARAMETER::equalsIgnoreCase);
        String markup = storedMarkup(workflow);
        Matcher tag = WORKFLOW_TAG.matcher(markup);
        if (!tag.find()) {
            return markup;
        }
        List<String> parameters = new ArrayList<>();
        if (tag.group(1) != null) {
            for (String parameter : tag.group(1).split("\\|")) {
                if (!parameter.trim().toLowerCase(Locale.ROOT).startsWith(DISABLED_PARAMETER + "=")) {
                    parameters.add(parameter);
                }
            }
        }
        if (!workflow.isActive()) {
            parameters.add(DISABLED_PARAMETER + "=" + Boolean.TRUE);
        }
        String opening = "{" + Workflow.MACRO_NAME + (parameters.isEmpty() ? "" : ":" + String.join("|", parameters)) + "}";
        return markup.substring(0, tag.start()) + opening + markup.substring(tag.end());
    }

    /**
     * The markup the workflow was read from when the workflow still says the same (so its layout
     * and anything the model does not write back are kept), else the markup the workflow writes.
     */
    private String storedMarkup(Workflow workflow) {
        String written = workflow.toMacro().toString();
        String source = workflow.getWorkflowMarkup();
        if (source != null && !source.equals(written)) {
            try {
                if (renderWorkflow(source).toMacro().toString().equals(written)) {
                    return source;
                }
            } catch (WorkflowException e) {
                log.debug("the source markup of workflow '{}' does not render: {}", workflow.getName(), e.getMessage());
            }
        }
        return written;
    }

    // ---------------------------------------------------------------- templates

    @Override
    public List<Workflow> getWorkflowTemplates(Space space) {
        String spaceKey = space == null ? null : space.getKey();
        List<Workflow> workflows = new ArrayList<>();
        for (String name : adhocWorkflowDao.getWorkflowTemplateNames(spaceKey)) {
            Workflow workflow = readTemplate(spaceKey, name);
            if (workflow != null && StringUtils.isEmpty(workflow.getErrorMessage())) {
                workflows.add(workflow);
            }
        }
        return workflows;
    }

    @Override
    public List<InvalidWorkflow> getInvalidWorkflowTemplates(Space space) {
        String spaceKey = space == null ? null : space.getKey();
        List<InvalidWorkflow> invalid = new ArrayList<>();
        for (String name : adhocWorkflowDao.getWorkflowTemplateNames(spaceKey)) {
            String markup = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, name);
            try {
                Workflow workflow = renderWorkflow(markup);
                if (StringUtils.isNotEmpty(workflow.getErrorMessage())) {
                    invalid.add(new InvalidWorkflow(markup, name, workflow.getErrorMessage()));
                }
            } catch (WorkflowException e) {
                invalid.add(new InvalidWorkflow(markup, name, e.getMessage()));
            }
        }
        return invalid;
    }

    /**
     * The space's own templates and the global templates enabled both globally and for the space;
     * for no space, the enabled global templates.
     */
    @Override
    public List<Workflow> getAvailableWorkflowTemplates(Space space) {
        List<Workflow> available = new ArrayList<>();
        String spaceKey = space == null ? null : space.getKey();
        if (spaceKey != null) {
            available.addAll(getWorkflowTemplates(space));
        }
        for (Workflow template : getWorkflowTemplates(null)) {
            if (template.isActive() && (spaceKey == null || adhocWorkflowDao.isGlobalTemplateActive(spaceKey, template.getName()))) {
                boolean shadowed = available.stream().anyMatch(w -> StringUtils.equals(w.getName(), template.getName()));
                if (!shadowed) {
                    available.add(template);
                }
            }
        }
        return available;
    }

    @Override
    public Workflow getWorkflowTemplate(String spaceKey, String templateName) throws WorkflowException {
        String markup = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, templateName);
        if (markup == null) {
            return null;
        }
        Workflow workflow = renderWorkflow(markup);
        if (StringUtils.isBlank(spaceKey)) {
            workflow.setActive(adhocWorkflowDao.isGlobalTemplateActive(null, templateName));
        }
        return workflow;
    }

    /**
     * The template, or null (logged) when it is missing or its markup does not render.
     */
    private Workflow readTemplate(String spaceKey, String templateName) {
        try {
            return getWorkflowTemplate(spaceKey, templateName);
        } catch (WorkflowException e) {
            log.warn("workflow template '{}' of {} could not be read: {}", templateName, scope(spaceKey), e.getMessage());
            return null;
        }
    }

    @Override
    public void saveWorkflowTemplate(String spaceKey, Workflow workflow, boolean overwrite, String modifierComment) {
        String name = workflow.getName();
        if (StringUtils.isBlank(name)) {
            log.error("a workflow template without a name cannot be saved in {}", scope(spaceKey));
            return;
        }
        if (!overwrite && isWorkflowTemplateExists(spaceKey, name)) {
            log.warn("workflow template '{}' already exists in {} and is kept", name, scope(spaceKey));
            return;
        }
        adhocWorkflowDao.setWorkflowTemplateBody(spaceKey, name, storedMarkup(workflow));
        adhocWorkflowDao.incrementProductionWorkflowsVersion(spaceKey);
        log.info("workflow template '{}' saved in {}{}", name, scope(spaceKey),
                StringUtils.isBlank(modifierComment) ? "" : ": " + modifierComment);
        if (StringUtils.isBlank(spaceKey)) {
            eventPublisher.publish(new TemplateEditedEvent(workflow));
        }
    }

    @Override
    public void createWorkflowTemplateBackup(String spaceKey, String newTemplateName, String oldTemplateName) {
        String markup = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, oldTemplateName);
        if (markup == null) {
            log.warn("no workflow template '{}' in {} to back up", oldTemplateName, scope(spaceKey));
            return;
        }
        adhocWorkflowDao.setWorkflowBackupBody(spaceKey, newTemplateName, false, markup);
    }

    /**
     * Puts a backup back in place: in a space, a backup of a production workflow before one of a
     * template of the same name; globally, a template. It is stored under the name its markup gives.
     */
    @Override
    public Workflow restoreWorkflowBackup(@Nullable String spaceKey, String fileName) throws WorkflowException {
        if (StringUtils.isNotBlank(spaceKey)) {
            String markup = adhocWorkflowDao.getWorkflowBackupBody(spaceKey, fileName, true);
            if (markup != null) {
                Workflow workflow = renderWorkflow(markup);
                saveProductionWorkflow(spaceKey, workflow, markup);
                return workflow;
            }
        }
        String markup = adhocWorkflowDao.getWorkflowBackupBody(spaceKey, fileName, false);
        if (markup == null) {
            throw new WorkflowException("No workflow backup " + fileName + " in " + scope(spaceKey));
        }
        Workflow workflow = renderWorkflow(markup);
        saveWorkflowTemplate(spaceKey, workflow, true, "restored from backup " + fileName);
        return workflow;
    }

    @Override
    public void removeWorkflowTemplate(String spaceKey, String templateName) {
        if (!isWorkflowTemplateExists(spaceKey, templateName)) {
            return;
        }
        Workflow removed = readTemplate(spaceKey, templateName);
        adhocWorkflowDao.removeWorkflowTemplateBody(spaceKey, templateName);
        adhocWorkflowDao.incrementProductionWorkflowsVersion(spaceKey);
        if (StringUtils.isBlank(spaceKey)) {
            adhocWorkflowDao.setGlobalTemplateActive(null, templateName, true);
            eventPublisher.publish(new TemplateDeletedEvent(removed != null ? removed : bareWorkflow(templateName)));
        }
    }

    /**
     * Copies the template into the space's templates (the global ones for no space), under its own
     * name when that is free there, else as "Copy of ...".
     */
    @Override
    public void copyWorkflowTemplate(String spaceKey, Workflow workflow) {
        Workflow copy = copyOf(workflow);
        if (copy == null) {
            return;
        }
        copy.setName(!isWorkflowTemplateExists(spaceKey, workflow.getName()) ? workflow.getName()
                : freeName(workflow.getName(), name -> isWorkflowTemplateExists(spaceKey, name)));
        saveWorkflowTemplate(spaceKey, copy, false, "copy of " + workflow.getName());
    }

    /**
     * Makes the space's template a global template (replacing one of the same name).
     */
    @Override
    public void promoteWorkflowTemplate(String spaceKey, Workflow workflow) {
        saveWorkflowTemplate(null, workflow, true, "promoted from " + scope(spaceKey));
    }

    @Override
    public boolean isGlobalWorkflowTemplateActive(String spaceKey, String name) {
        return adhocWorkflowDao.isGlobalTemplateActive(spaceKey, name);
    }

    /**
     * Enables or disables the global template, for the whole site (no space) or for one space.
     */
    @Override
    public void setGlobalWorkflowActive(String spaceKey, String workflowName, boolean active) {
        adhocWorkflowDao.setGlobalTemplateActive(spaceKey, workflowName, active);
        adhocWorkflowDao.incrementProductionWorkflowsVersion(spaceKey);
        if (StringUtils.isBlank(spaceKey)) {
            Workflow workflow = readTemplate(null, workflowName);
            if (workflow == null) {
                workflow = bareWorkflow(workflowName);
                workflow.setActive(active);
            }
            eventPublisher.publish(active ? new TemplateEnabledEvent(workflow) : new TemplateDisabledEvent(workflow));
        }
    }

    @Override
    public boolean isWorkflowTemplateExists(String spaceKey, String workflowTemplateName) {
        return adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, workflowTemplateName) != null;
    }

    // ---------------------------------------------------------------- production workflows

    @Override
    public boolean isProductionWorkflowExists(String spaceKey, String workflowName) {
        return adhocWorkflowDao.getProductionWorkflowBody(spaceKey, workflowName) != null;
    }

    @Override
    public Workflow getProductionWorkflow(String spaceKey, String workflowName) throws WorkflowException {
        String markup = adhocWorkflowDao.getProductionWorkflowBody(spaceKey, workflowName);
        return markup == null ? null : renderWorkflow(markup);
    }

    /**
     * Makes the space's template one of its production workflows (replacing one of the same name).
     */
    @Override
    public void promoteProductionWorkflow(String spaceKey, Workflow workflow) {
        saveProductionWorkflow(spaceKey, workflow, null);
    }

    /**
     * Stores the workflow as a production workflow of the space. With a new body, that markup is
     * stored as written, under the name it gives (a workflow renamed by it leaves its old name);
     * else the workflow's own markup, with its active flag.
     */
    @Override
    public void saveProductionWorkflow(String spaceKey, Workflow workflow, String newWorkFlowBody) {
        Workflow saved = workflow;
        String markup;
        if (StringUtils.isNotBlank(newWorkFlowBody)) {
            try {
                saved = renderWorkflow(newWorkFlowBody);
            } catch (WorkflowException e) {
                log.error("the workflow markup for space {} could not be read, nothing saved: {}", spaceKey, e.getMessage());
                return;
            }
            markup = newWorkFlowBody;
        } else {
            markup = toProductionMarkup(workflow);
        }
        String name = saved.getName();
        if (StringUtils.isBlank(name)) {
            log.error("a workflow without a name cannot be saved in space {}", spaceKey);
            return;
        }
        if (StringUtils.isNotBlank(workflow.getName()) && !workflow.getName().equals(name)) {
            adhocWorkflowDao.removeProductionWorkflowBody(spaceKey, workflow.getName());
        }
        adhocWorkflowDao.setProductionWorkflowBody(spaceKey, name, markup);
        adhocWorkflowDao.incrementProductionWorkflowsVersion(spaceKey);
        registerWorkflowParameters(spaceKey, saved);
        log.info("production workflow '{}' saved in space {} ({})", name, spaceKey, saved.isActive() ? "active" : "disabled");
    }

    @Override
    public void createProductionWorkflowBackup(String spaceKey, String newName, String workflowName) {
        String markup = adhocWorkflowDao.getProductionWorkflowBody(spaceKey, workflowName);
        if (markup == null) {
            log.warn("no production workflow '{}' in space {} to back up", workflowName, spaceKey);
            return;
        }
        adhocWorkflowDao.setWorkflowBackupBody(spaceKey, newName, true, markup);
    }

    @Override
    public void removeProductionWorkflow(String spaceKey, String workflowName) {
        if (isProductionWorkflowExists(spaceKey, workflowName)) {
            adhocWorkflowDao.removeProductionWorkflowBody(spaceKey, workflowName);
            adhocWorkflowDao.incrementProductionWorkflowsVersion(spaceKey);
        }
    }

    @Override
    public void setActiveProductionWorkflow(String spaceKey, Workflow workflow, boolean isActive) {
        Workflow stored;
        try {
            stored = getProductionWorkflow(spaceKey, workflow.getName());
        } catch (WorkflowException e) {
            log.error("production workflow '{}' of space {} could not be read: {}", workflow.getName(), spaceKey, e.getMessage());
            return;
        }
        if (stored == null) {
            log.warn("no production workflow '{}' in space {}", workflow.getName(), spaceKey);
            return;
        }
        workflow.setActive(isActive);
        stored.setActive(isActive);
        saveProductionWorkflow(spaceKey, stored, null);
    }

    /**
     * The active, valid production workflows of the page's space that apply to the page's labels,
     * the given label counted among them.
     */
    @Override
    public List<Workflow> getCachedProductionWorkflows(AbstractPage abstractPage, Label label) throws WorkflowException {
        List<Workflow> applying = new ArrayList<>();
        if (abstractPage == null || abstractPage.getSpaceKey() == null) {
            return applying;
        }
        List<Label> labels = new ArrayList<>();
        if (abstractPage.getLabels() != null) {
            labels.addAll(abstractPage.getLabels());
        }
        if (label != null) {
            labels.add(label);
        }
        for (Workflow workflow : getCachedWorkflows(abstractPage.getSpaceKey())) {
            if (workflow.isActive() && StringUtils.isEmpty(workflow.getErrorMessage()) && workflow.isActiveForLabels(labels)) {
                applying.add(workflow);
            }
        }
        return applying;
    }

    /**
     * Whether a space workflow applies to the page: a global template linked to its space, or an
     * active production workflow of the space where space workflows are allowed.
     */
    @Override
    public boolean hasProductionWorkflows(AbstractPage abstractPage) {
        if (abstractPage == null || abstractPage.getSpaceKey() == null) {
            return false;
        }
        String spaceKey = abstractPage.getSpaceKey();
        for (com.brineren.workflow.model.Workflow linked : getLinkedTemplates(spaceKey)) {
            if (linked instanceof Workflow && ((Workflow) linked).isActiveForAbstractPage(abstractPage)) {
                return true;
            }
        }
        if (!isSpaceWorkflowsAllowed(spaceKey)) {
            return false;
        }
        try {
            return !getCachedProductionWorkflows(abstractPage, null).isEmpty();
        } catch (WorkflowException e) {
            log.error("production workflows of space {} could not be read: {}", spaceKey, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean hasProductionWorkflows(Space space) {
        if (space == null) {
            return false;
        }
        if (!getLinkedTemplates(space.getKey()).isEmpty()) {
            return true;
        }
        return isSpaceWorkflowsAllowed(space.getKey())
                && getCachedWorkflows(space.getKey()).stream().anyMatch(w -> w.isActive() && StringUtils.isEmpty(w.getErrorMessage()));
    }

    @Override
    public List<Workflow> getAllProductionWorkflows(String spaceKey) {
        return new ArrayList<>(getCachedWorkflows(spaceKey));
    }

    /**
     * The number of production workflows in all spaces, counted again only after a change.
     */
    @Override
    public int getCachedNumberOfProductionWorkflows() {
        int version = adhocWorkflowDao.getProductionWorkflowsVersion(null);
        if (cachedNumberOfProductionWorkflows < 0 || cachedNumberVersion != version) {
            int count = 0;
            for (Space space : spaceManager.getAllSpaces()) {
                count += adhocWorkflowDao.getProductionWorkflowNames(space.getKey()).size();
            }
            cachedNumberOfProductionWorkflows = count;
            cachedNumberVersion = version;
        }
        return cachedNumberOfProductionWorkflows;
    }

    /**
     * Copies the production workflow within its space as "Copy of ...", switched off.
     */
    @Override
    public void copyProductionWorkflow(String spaceKey, Workflow workflow) {
        Workflow copy = copyOf(workflow);
        if (copy == null) {
            return;
        }
        copy.setName(freeName(workflow.getName(), name -> isProductionWorkflowExists(spaceKey, name)));
        copy.setActive(false);
        saveProductionWorkflow(spaceKey, copy, null);
    }

    /**
     * The parsed production workflows of the space, read again when its version changed. A
     * workflow whose markup cannot be rendered is left out (logged).
     */
    private List<Workflow> getCachedWorkflows(String spaceKey) {
        if (StringUtils.isBlank(spaceKey)) {
            return Collections.emptyList();
        }
        int version = adhocWorkflowDao.getProductionWorkflowsVersion(spaceKey);
        CachedWorkflows cached = productionWorkflowCache.get(spaceKey);
        if (cached != null && cached.version == version) {
            return cached.workflows;
        }
        List<Workflow> workflows = new ArrayList<>();
        for (String name : adhocWorkflowDao.getProductionWorkflowNames(spaceKey)) {
            try {
                Workflow workflow = getProductionWorkflow(spaceKey, name);
                if (workflow != null) {
                    workflows.add(workflow);
                }
            } catch (WorkflowException e) {
                log.error("production workflow '{}' of space {} could not be read: {}", name, spaceKey, e.getMessage());
            }
        }
        List<Workflow> loaded = Collections.unmodifiableList(workflows);
        productionWorkflowCache.put(spaceKey, new CachedWorkflows(version, loaded));
        return loaded;
    }

    // ---------------------------------------------------------------- remote repository

    @Override
    public RemoteWorkflowsRepository getRemoteWorkflows(boolean refresh) {
        return remoteRepositoryProxy.getRemoteRepository(refresh);
    }

    /**
     * The REST view of the remote repository. The callers pass a category id as the second
     * argument and the space key as the third: the workflows are those of the category (all for
     * none), marked as installed when the space has a production workflow of the same name (for
     * no space: a global template).
     */
    @Override
    public RestRemoteWorkflowsRepository getRestRemoteWorkflows(boolean refresh, String categoryId, String spaceKey) {
        RemoteWorkflowsRepository repository = getRemoteWorkflows(refresh);
        String trimmedSpaceKey = StringUtils.trimToNull(spaceKey);
        return new RestRemoteWorkflowsRepository(repository, StringUtils.trimToNull(categoryId),
                name -> trimmedSpaceKey != null ? isProductionWorkflowExists(trimmedSpaceKey, name) : isWorkflowTemplateExists(null, name));
    }

    // ---------------------------------------------------------------- default and sample workflows

    /**
     * The markup of the space's default approval workflow (the configured name, else the global
     * one): the space's template of that name, else the enabled global template, else the sample
     * workflow. Null when none is configured or found.
     */
    @Override
    public String getDefaultApprovalWorkflowMarkup(String spaceKey) {
        String name = workflowConfigurationManager.getDefaultApprovalWorkflow(spaceKey, true);
        if (StringUtils.isBlank(name)) {
            return null;
        }
        if (StringUtils.isNotBlank(spaceKey)) {
            String markup = adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, name);
            if (markup != null) {
                return markup;
            }
        }
        String markup = adhocWorkflowDao.getWorkflowTemplateBody(null, name);
        if (markup != null && adhocWorkflowDao.isGlobalTemplateActive(null, name)
                && (StringUtils.isBlank(spaceKey) || adhocWorkflowDao.isGlobalTemplateActive(spaceKey, name))) {
            return markup;
        }
        return markup == null ? getSampleWorkflowMarkup(name) : null;
    }

    /**
     * Installs the sample workflows as global templates once per plugin build: those removed by an
     * administrator stay removed, those disabled stay disabled. When no default approval workflow
     * is configured, the first sample becomes it.
     */
    @Override
    public synchronized void registerSampleWorkflowsIfRequired() {
        String build = Integer.toString(workflowConfigurationManager.getPluginVersionNumber());
        if (build.equals(adhocWorkflowDao.getSampleWorkflowsRegistration())) {
            return;
        }
        for (Map.Entry<String, String> sample : SAMPLE_WORKFLOWS.entrySet()) {
            String name = sample.getKey();
            SampleWorkflowStatusEnum status = getSampleWorkflowStatus(name);
            if (status == SampleWorkflowStatusEnum.REMOVED && adhocWorkflowDao.getSampleWorkflowStatus(name) != null) {
                continue;
            }
            if (!isWorkflowTemplateExists(null, name)) {
                try {
                    adhocWorkflowDao.setWorkflowTemplateBody(null, name, loadSystemWorkflow(sample.getValue()));
                    adhocWorkflowDao.incrementProductionWorkflowsVersion(null);
                } catch (WorkflowException e) {
                    log.error("sample workflow '{}' could not be installed: {}", name, e.getMessage());
                    continue;
                }
            }
            boolean enabled = status != SampleWorkflowStatusEnum.DISABLED;
            adhocWorkflowDao.setGlobalTemplateActive(null, name, enabled);
            adhocWorkflowDao.setSampleWorkflowStatus(name, (enabled ? SampleWorkflowStatusEnum.ENABLED : SampleWorkflowStatusEnum.DISABLED).name());
            log.info("sample workflow '{}' registered ({})", name, enabled ? "enabled" : "disabled");
        }
        String defaultSample = SAMPLE_WORKFLOWS.keySet().iterator().next();
        if (StringUtils.isBlank(workflowConfigurationManager.getDefaultApprovalWorkflow(null, true))
                && getSampleWorkflowStatus(defaultSample) == SampleWorkflowStatusEnum.ENABLED) {
            workflowConfigurationManager.setDefaultApprovalWorkflow(null, defaultSample);
        }
        adhocWorkflowDao.setSampleWorkflowsRegistration(build);
    }

    @Override
    public boolean isSampleWorkflow(String workflowName) {
        return SAMPLE_WORKFLOWS.containsKey(workflowName);
    }

    @Override
    public ArrayList<String> getSampleWorkflowNames() {
        return new ArrayList<>(SAMPLE_WORKFLOWS.keySet());
    }

    @Override
    public void setSampleWorkflowEnabled(Workflow sampleWorkflow) {
        adhocWorkflowDao.setSampleWorkflowStatus(sampleWorkflow.getName(), SampleWorkflowStatusEnum.ENABLED.name());
    }

    @Override
    public void setSampleWorkflowDisabled(Workflow sampleWorkflow) {
        adhocWorkflowDao.setSampleWorkflowStatus(sampleWorkflow.getName(), SampleWorkflowStatusEnum.DISABLED.name());
    }

    @Override
    public void setSampleWorkflowRemoved(Workflow sampleWorkflow) {
        adhocWorkflowDao.setSampleWorkflowStatus(sampleWorkflow.getName(), SampleWorkflowStatusEnum.REMOVED.name());
    }

    @Override
    public SampleWorkflowStatusEnum getSampleWorkflowStatus(Workflow sampleWorkflow) {
        return getSampleWorkflowStatus(sampleWorkflow.getName());
    }

    /**
     * The stored status; without one, as the global template stands: missing (removed), disabled
     * or enabled.
     */
    private SampleWorkflowStatusEnum getSampleWorkflowStatus(String name) {
        String stored = adhocWorkflowDao.getSampleWorkflowStatus(name);
        if (stored != null) {
            try {
                return SampleWorkflowStatusEnum.valueOf(stored);
            } catch (IllegalArgumentException e) {
                log.warn("unknown status '{}' of sample workflow '{}'", stored, name);
            }
        }
        if (!isWorkflowTemplateExists(null, name)) {
            return SampleWorkflowStatusEnum.REMOVED;
        }
        return adhocWorkflowDao.isGlobalTemplateActive(null, name) ? SampleWorkflowStatusEnum.ENABLED : SampleWorkflowStatusEnum.DISABLED;
    }

    /**
     * The markup of the global template of that name, else of the sample workflow; null if neither.
     */
    @Override
    public String getWorkflowMarkup(String workflowName) {
        String markup = adhocWorkflowDao.getWorkflowTemplateBody(null, workflowName);
        return markup != null ? markup : getSampleWorkflowMarkup(workflowName);
    }

    /**
     * The markup of the sample workflow of that name; null if there is none or it cannot be read (logged).
     */
    private String getSampleWorkflowMarkup(String workflowName) {
        String resource = SAMPLE_WORKFLOWS.get(workflowName);
        if (resource != null) {
            try {
                return loadSystemWorkflow(resource);
            } catch (WorkflowException e) {
                log.error("sample workflow '{}' could not be read: {}", workflowName, e.getMessage());
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private boolean isSpaceWorkflowsAllowed(String spaceKey) {
        return workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(spaceKey);
    }

    private List<com.brineren.workflow.model.Workflow> getLinkedTemplates(String spaceKey) {
        LinkedTemplateManager linkedTemplateManager = applicationContext == null ? null
                : applicationContext.getBeanProvider(LinkedTemplateManager.class).getIfAvailable();
        if (linkedTemplateManager == null) {
            return Collections.emptyList();
        }
        return linkedTemplateManager.getLinkedTemplates(spaceKey);
    }

    private void registerWorkflowParameters(String spaceKey, Workflow workflow) {
        InternalWorkflowParameterManager parameterManager = applicationContext == null ? null
                : applicationContext.getBeanProvider(InternalWorkflowParameterManager.class).getIfAvailable();
        if (parameterManager != null && workflow.getWorkflowParameters() != null) {
            parameterManager.registerWorkflowParameters(spaceKey, workflow.getWorkflowParameters());
        }
    }

    /**
     * A separate workflow read from the workflow's markup, or null (logged).
     */
    private Workflow copyOf(Workflow workflow) {
        try {
            Workflow copy = renderWorkflow(workflow.toMacro().toString());
            copy.setActive(workflow.isActive());
            return copy;
        } catch (WorkflowException e) {
            log.error("workflow '{}' could not be copied: {}", workflow.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * "Copy of name", or "Copy (n) of name" when that is taken too.
     */
    private static String freeName(String name, java.util.function.Predicate<String> taken) {
        String candidate = "Copy of " + name;
        for (int n = 2; taken.test(candidate); n++) {
            candidate = "Copy (" + n + ") of " + name;
        }
        return candidate;
    }

    private static Workflow bareWorkflow(String name) {
        Workflow workflow = new Workflow();
        workflow.setName(name);
        return workflow;
    }

    private static String scope(String spaceKey) {
        return StringUtils.isBlank(spaceKey) ? "the global templates" : "space " + spaceKey;
    }

    private static final class CachedWorkflows {
        final int version;
        final List<Workflow> workflows;

        CachedWorkflows(int version, List<Workflow> workflows) {
            this.version = version;
            this.workflows = workflows;
        }
    }

    /**
     * The global template events this manager publishes.
     */
    private abstract static class TemplateEvent {
        private final Workflow workflow;

        TemplateEvent(Workflow workflow) {
            this.workflow = workflow;
        }

        public com.brineren.workflow.model.Workflow getWorkflow() {
            return workflow;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + workflow.getName() + "}";
        }
    }

    private static final class TemplateEditedEvent extends TemplateEvent implements WorkflowTemplateEditedEvent {
        TemplateEditedEvent(Workflow workflow) {
            super(workflow);
        }
    }

    private static final class TemplateDeletedEvent extends TemplateEvent implements WorkflowTemplateDeletedEvent {
        TemplateDeletedEvent(Workflow workflow) {
            super(workflow);
        }
    }

    private static final class TemplateEnabledEvent extends TemplateEvent implements WorkflowTemplateEnabledEvent {
        TemplateEnabledEvent(Workflow workflow) {
            super(workflow);
        }
    }

    private static final class TemplateDisabledEvent extends TemplateEvent implements WorkflowTemplateDisabledEvent {
        TemplateDisabledEvent(Workflow workflow) {
            super(workflow);
        }
    }
}
