package com.brineren.confluence.workflow;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Space and global workflows through the workflow container. A space's workflows are its production
 * workflows (active or not); its templates are its own templates plus the global templates enabled for
 * it. A workflow is addressed by a handle that names its kind and its name ("space-template-" and the
 * name in URL-safe Base64), so it can travel in URL paths; a value that is no handle is taken as the
 * name itself.
 */
@Component
public class DefaultWorkflowService implements WorkflowService {
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowService.class);

    private final WorkflowContainerManager workflowContainerManager;
    private final SpaceManager spaceManager;

    public DefaultWorkflowService(WorkflowContainerManager workflowContainerManager, @ComponentImport SpaceManager spaceManager) {
        this.workflowContainerManager = workflowContainerManager;
        this.spaceManager = spaceManager;
    }

    /**
     * The handle of the workflow: its kind, then its name in URL-safe Base64 without padding.
     */
    public static String createHandle(Workflow.WorkflowType type, Workflow workflow) {
        return handlePrefix(type) + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(StringUtils.defaultString(workflow.getName()).getBytes(StandardCharsets.UTF_8));
    }

    private static String handlePrefix(Workflow.WorkflowType type) {
        return type.name().toLowerCase(Locale.ROOT).replace('_', '-') + "-";
    }

    @Override
    public String getNameFromHandle(String spaceKey, String workflowHandle) {
        if (workflowHandle == null) {
            return null;
        }
        for (Workflow.WorkflowType type : Workflow.WorkflowType.values()) {
            String prefix = handlePrefix(type);
            if (workflowHandle.startsWith(prefix)) {
                try {
                    return new String(Base64.getUrlDecoder().decode(workflowHandle.substring(prefix.length())), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    log.debug("{} looks like a handle but is none; taken as a name", workflowHandle);
                }
            }
        }
        return workflowHandle;
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getWorkflows(String spaceKey) {
        return withHandles(workflowContainerManager.getAllProductionWorkflows(spaceKey));
    }

    /**
     * The space's production workflow of that handle, else its template, else the global template.
     */
    @Override
    public com.brineren.workflow.model.Workflow getWorkflow(String spaceKey, String workflowName) throws WorkflowException {
        Workflow workflow = findWorkflow(spaceKey, getNameFromHandle(spaceKey, workflowName));
        if (workflow == null) {
            throw new WorkflowException("No workflow " + workflowName + (spaceKey == null ? "" : " in space " + spaceKey));
        }
        return withHandle(workflow);
    }

    @Override
    public String getGlobalWorkflowMarkup(String workflowName) throws WorkflowException {
        Workflow template = workflowContainerManager.getWorkflowTemplate(null, getNameFromHandle(null, workflowName));
        if (template == null) {
            throw new WorkflowException("No global workflow " + workflowName);
        }
        return template.getWorkflowMarkup();
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getAvailableWorkflowsTemplates(String spaceKey) {
        return withHandles(workflowContainerManager.getAvailableWorkflowTemplates(getSpace(spaceKey)));
    }

    /**
     * The space's own templates, which its page workflows are made from.
     */
    @Override
    public List<com.brineren.workflow.model.Workflow> getPageWorkflowTemplates(String spaceKey) {
        Space space = getSpace(spaceKey);
        return space == null ? new ArrayList<>() : withHandles(workflowContainerManager.getWorkflowTemplates(space));
    }

    /**
     * Switches the space's production workflow on; a template (the space's, else a global one) is first
     * put in place as a production workflow of the space.
     */
    @Override
    public void activateWorkflow(String spaceKey, String workflowName) throws WorkflowException {
        String name = getNameFromHandle(spaceKey, workflowName);
        Workflow production = workflowContainerManager.getProductionWorkflow(spaceKey, name);
        if (production != null) {
            workflowContainerManager.setActiveProductionWorkflow(spaceKey, production, true);
            return;
        }
        Workflow template = workflowContainerManager.getWorkflowTemplate(spaceKey, name);
        if (template == null) {
            template = workflowContainerManager.getWorkflowTemplate(null, name);
        }
        if (template == null) {
            throw new WorkflowException("No workflow " + name + " to activate in space " + spaceKey);
        }
        checkValid(template);
        template.setActive(true);
        workflowContainerManager.saveProductionWorkflow(spaceKey, template, null);
    }

    @Override
    public void deactivateWorkflow(String spaceKey, String workflowName) {
        String name = getNameFromHandle(spaceKey, workflowName);
        try {
            Workflow production = workflowContainerManager.getProductionWorkflow(spaceKey, name);
            if (production == null) {
                log.warn("No production workflow {} in space {} to deactivate", name, spaceKey);
                return;
            }
            workflowContainerManager.setActiveProductionWorkflow(spaceKey, production, false);
        } catch (WorkflowException e) {
            log.error("Workflow " + name + " of space " + spaceKey + " could not be read", e);
            throw new IllegalStateException("Workflow " + name + " of space " + spaceKey + " could not be read", e);
        }
    }

    /**
     * Stops offering the global template in the space.
     */
    @Override
    public void hideWorkflowTemplate(String spaceKey, String workflowName) {
        workflowContainerManager.setGlobalWorkflowActive(spaceKey, getNameFromHandle(spaceKey, workflowName), false);
    }

    @Override
    public void showWorkflowTemplate(String spaceKey, String workflowName) {
        workflowContainerManager.setGlobalWorkflowActive(spaceKey, getNameFromHandle(spaceKey, workflowName), true);
    }

    /**
     * Adds a production workflow to the space, switched off: from workflow markup when one is given
     * (the space admin REST sends the markup), else an empty workflow of that name.
     */
    @Override
    public com.brineren.workflow.model.Workflow addSpaceWorkflow(String spaceKey, String workflowName) throws WorkflowException {
        if (getSpace(spaceKey) == null) {
            throw new WorkflowException("No space " + spaceKey);
        }
        Workflow workflow = newWorkflow(workflowName);
        if (workflowContainerManager.isProductionWorkflowExists(spaceKey, workflow.getName())) {
            throw new WorkflowException("Space " + spaceKey + " already has a workflow " + workflow.getName());
        }
        workflow.setActive(false);
        // saved from the workflow (which keeps the markup it was read from), so that it is stored switched off
        workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, null);
        return withHandle(workflow);
    }

    /**
     * Adds a global template: from workflow markup when one is given, else an empty workflow of that name.
     */
    @Override
    public com.brineren.workflow.model.Workflow addGlobalWorkflow(String workflowName) throws WorkflowException {
        Workflow workflow = newWorkflow(workflowName);
        if (workflowContainerManager.isWorkflowTemplateExists(null, workflow.getName())) {
            throw new WorkflowException("There is already a global workflow " + workflow.getName());
        }
        workflowContainerManager.saveWorkflowTemplate(null, workflow, false, "added");
        return withHandle(workflow);
    }

    @Override
    public com.brineren.workflow.model.Workflow updateWorkflow(String spaceKey, String workflowName, String newName, String description,
                                                               String start, String markup, boolean active)
            throws com.brineren.workflow.WorkflowException {
        return updateWorkflow(spaceKey, workflowName, newName, description, start, markup, active, false, false);
    }

    /**
     * Replaces the space's production workflow (the global template without a space), keeping a backup
     * of it under its name. The new body is the workflow markup given in markup (as the space admin
     * REST sends it), else the stored markup; newName and description, when given, replace the ones of
     * the markup. start, allowChangeSpace and notifyStates change nothing here.
     */
    @Override
    public com.brineren.workflow.model.Workflow updateWorkflow(String spaceKey, String workflowName, String newName, String description,
                                                               String start, String markup, boolean active, boolean allowChangeSpace,
                                                               boolean notifyStates) throws com.brineren.workflow.WorkflowException {
        String name = getNameFromHandle(spaceKey, workflowName);
        boolean global = StringUtils.isBlank(spaceKey);
        Workflow existing = global ? workflowContainerManager.getWorkflowTemplate(null, name)
                : workflowContainerManager.getProductionWorkflow(spaceKey, name);
        if (existing == null) {
            throw new WorkflowException("No workflow " + name + (global ? "" : " in space " + spaceKey) + " to update");
        }
        Workflow updated = isMarkup(markup) ? render(markup) : existing;
        if (StringUtils.isNotBlank(newName)) {
            updated.setName(newName.trim());
        }
        if (description != null) {
            updated.getProperties().put(Workflow.PARAM_DESCRIPTION, description);
        }
        updated.setActive(active);
        checkValid(updated);
        if (!name.equals(updated.getName()) && (global ? workflowContainerManager.isWorkflowTemplateExists(null, updated.getName())
                : workflowContainerManager.isProductionWorkflowExists(spaceKey, updated.getName()))) {
            throw new WorkflowException("There is already a workflow " + updated.getName() + (global ? "" : " in space " + spaceKey));
        }

        if (global) {
            workflowContainerManager.createWorkflowTemplateBackup(null, name, name);
            if (!name.equals(updated.getName())) {
                workflowContainerManager.removeWorkflowTemplate(null, name);
            }
            workflowContainerManager.saveWorkflowTemplate(null, updated, true, "updated");
        } else {
            workflowContainerManager.createProductionWorkflowBackup(spaceKey, name, name);
            if (!name.equals(updated.getName())) {
                workflowContainerManager.removeProductionWorkflow(spaceKey, name);
            }
            workflowContainerManager.saveProductionWorkflow(spaceKey, updated, null);
        }
        return withHandle(updated);
    }

    @Override
    public com.brineren.workflow.model.Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowName) throws WorkflowException {
        return withHandle(workflowContainerManager.restoreWorkflowBackup(spaceKey, getNameFromHandle(spaceKey, workflowName)));
    }

    /**
     * Copies the workflow of that handle (a global template, or a production workflow or template of
     * any space) into the space as a production workflow, switched off. A workflow of the same name in
     * the space is replaced only when asked.
     */
    @Override
    public void copyWorkflowToSpace(String spaceKey, String existingSpaceWorkflowHandle, boolean overwriteSpaceWorkflowIfExists)
            throws WorkflowException {
        String name = getNameFromHandle(spaceKey, existingSpaceWorkflowHandle);
        Workflow source = workflowContainerManager.getWorkflowTemplate(null, name);
        if (source == null) {
            for (Space space : spaceManager.getAllSpaces()) {
                source = findSpaceWorkflow(space.getKey(), name);
                if (source != null) {
                    break;
                }
            }
        }
        if (source == null) {
            throw new WorkflowException("No workflow " + name + " to copy");
        }
        if (workflowContainerManager.isProductionWorkflowExists(spaceKey, source.getName()) && !overwriteSpaceWorkflowIfExists) {
            throw new WorkflowException("Space " + spaceKey + " already has a workflow " + source.getName());
        }
        source.setActive(false);
        workflowContainerManager.saveProductionWorkflow(spaceKey, source, null);
    }

    /**
     * Removes the space's production workflow of that handle, else its template (the global template
     * without a space).
     *
     * @return the removed workflow, or null when there was none
     */
    @Override
    public com.brineren.workflow.model.Workflow deleteWorkflow(String spaceKey, String workflowName) {
        String name = getNameFromHandle(spaceKey, workflowName);
        try {
            if (StringUtils.isNotBlank(spaceKey)) {
                Workflow production = workflowContainerManager.getProductionWorkflow(spaceKey, name);
                if (production != null) {
                    workflowContainerManager.removeProductionWorkflow(spaceKey, name);
                    return withHandle(production);
                }
            }
            Workflow template = workflowContainerManager.getWorkflowTemplate(spaceKey, name);
            if (template != null) {
                workflowContainerManager.removeWorkflowTemplate(spaceKey, name);
                return withHandle(template);
            }
        } catch (WorkflowException e) {
            log.error("Workflow " + name + " could not be read for removal", e);
        }
        return null;
    }

    /**
     * Leaves out the workflows whose markup gave an error.
     */
    @Override
    public List<com.brineren.workflow.model.Workflow> filterOnlyValidWorkflows(List<com.brineren.workflow.model.Workflow> workflows) {
        List<com.brineren.workflow.model.Workflow> valid = new ArrayList<>();
        if (workflows != null) {
            for (com.brineren.workflow.model.Workflow workflow : workflows) {
                if (workflow != null && StringUtils.isEmpty(workflow.getErrorMessage())) {
                    valid.add(workflow);
                }
            }
        }
        return valid;
    }

    // ----------------------------------------------------------------------------------------------

    private Space getSpace(String spaceKey) {
        return StringUtils.isBlank(spaceKey) ? null : spaceManager.getSpace(spaceKey);
    }

    private Workflow findWorkflow(String spaceKey, String name) throws WorkflowException {
        Workflow workflow = findSpaceWorkflow(spaceKey, name);
        return workflow != null ? workflow : workflowContainerManager.getWorkflowTemplate(null, name);
    }

    /**
     * The space's production workflow of that name, else its template; null without a space.
     */
    private Workflow findSpaceWorkflow(String spaceKey, String name) throws WorkflowException {
        if (StringUtils.isBlank(spaceKey)) {
            return null;
        }
        Workflow workflow = workflowContainerManager.getProductionWorkflow(spaceKey, name);
        return workflow != null ? workflow : workflowContainerManager.getWorkflowTemplate(spaceKey, name);
    }

    private static boolean isMarkup(String text) {
        return text != null && text.trim().startsWith("{" + Workflow.MACRO_NAME);
    }

    /**
     * The workflow of the markup, or a new empty workflow of that name.
     */
    private Workflow newWorkflow(String markupOrName) throws WorkflowException {
        if (StringUtils.isBlank(markupOrName)) {
            throw new WorkflowException("A workflow needs a name");
        }
        if (isMarkup(markupOrName)) {
            Workflow workflow = render(markupOrName);
            checkValid(workflow);
            if (StringUtils.isBlank(workflow.getName())) {
                throw new WorkflowException("The workflow markup gives no name");
            }
            return workflow;
        }
        Workflow workflow = new Workflow();
        workflow.setName(markupOrName.trim());
        return workflow;
    }

    private Workflow render(String markup) throws WorkflowException {
        Workflow workflow = workflowContainerManager.renderWorkflow(markup);
        if (workflow == null) {
            throw new WorkflowException("The workflow markup could not be read");
        }
        return workflow;
    }

    private static void checkValid(Workflow workflow) throws WorkflowException {
        if (StringUtils.isNotEmpty(workflow.getErrorMessage())) {
            throw new WorkflowException(workflow.getErrorMessage());
        }
    }

    private static Workflow withHandle(Workflow workflow) {
        if (workflow != null) {
            workflow.setKey(createHandle(Workflow.WorkflowType.SPACE_TEMPLATE, workflow));
        }
        return workflow;
    }

    private static List<com.brineren.workflow.model.Workflow> withHandles(List<Workflow> workflows) {
        List<com.brineren.workflow.model.Workflow> result = new ArrayList<>();
        if (workflows != null) {
            for (Workflow workflow : workflows) {
                result.add(withHandle(workflow));
            }
        }
        return result;
    }
}
