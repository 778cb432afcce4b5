/*
 * Supports linking a global workflow to every space in a category, where a category is a team
 * label. getSpaceCategoryLabel resolves the label and getSpacesToBeLinkedToAGlobalWorkflow lists
 * its spaces that are neither already linked nor barred from space workflows.
 * startSpacesLinkedToWorkflowTask hands the chosen keys to a background task and returns the task
 * id for progress polling. The task repeats both checks, so a space whose state changes between
 * listing and linking is counted as an error rather than linked.
 */
package com.brineren.confluence.workflowcontainer.services;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Service class that handles the task to link a workflow to various spaces by category
 */

@Component
public class DefaultLinkWorkflowToSpaceCategoryService implements LinkWorkflowToSpaceCategoryService {

    private final LinkedTemplateManager linkedTemplateManager;
    private final TransactionTemplate transactionTemplate;
    private final WorkflowService workflowService;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final LongRunningTaskManager longRunningTaskManager;
    private final LabelManager labelManager;
    private final ComalaI18nBean comalaI18nBean;


    public DefaultLinkWorkflowToSpaceCategoryService(LinkedTemplateManager linkedTemplateManager,
                                                     @ComponentImport TransactionTemplate transactionTemplate,
                                                     WorkflowService workflowService,
                                                     WorkflowConfigurationManager workflowConfigurationManager,
                                                     @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                                     @ComponentImport LabelManager labelManager,
                                                     ComalaI18nBean comalaI18nBean) {
        this.linkedTemplateManager = linkedTemplateManager;
        this.transactionTemplate = transactionTemplate;
        this.workflowService = workflowService;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.longRunningTaskManager = longRunningTaskManager;
        this.labelManager = labelManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public LongRunningTaskId startSpacesLinkedToWorkflowTask(String workflowHandle, List<String> spaceKeys) {
        // The task is built from the same collaborators this service holds, and it keeps the key
        // list by reference and reads it only when it runs.
        LinkWorkflowToSpaceCategorySpacesTask task = new LinkWorkflowToSpaceCategorySpacesTask(workflowHandle, linkedTemplateManager, spaceKeys, transactionTemplate, workflowService, workflowConfigurationManager, comalaI18nBean);
        // The user is read from the request thread here, at start, and passed to the task manager
        // because the task itself runs outside this request.
        return longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
    }

    @Override
    public Label getSpaceCategoryLabel(String spaceCategoryLabelName) {
        // Callers pass only the bare category name; the team label prefix is added here, so a name
        // that already includes the prefix would get it twice.
        return labelManager.getLabel(LabelParser.TEAM_LABEL_PREFIX + spaceCategoryLabelName);
    }

    @Override
    public List<Space> getSpacesToBeLinkedToAGlobalWorkflow(String workflowHandle, Label spaceCategoryLabel) {

        // Can be null, which the Optional below turns into an empty list.
        List<Space> spacesFromCategory = labelManager.getSpacesWithLabel(spaceCategoryLabel);

        // Linked spaces are looked up by workflow name, so the handle is first resolved to a name;
        // the result is compared with space keys below.
        List<String> spacesAlreadyLinked = linkedTemplateManager.getLinkedSpaces(workflowService.getNameFromHandle(null, workflowHandle));

        // A null category list gives an empty list. Otherwise a space is dropped if its key is in
        // the linked list (a linear scan per space) or if space workflows are not allowed for it.
        // Example: category spaces A, B and C, with A already linked and C not allowed, yields
        // [B].
        return Optional.ofNullable(spacesFromCategory)
                .map(list -> list.stream()
                        .filter(space -> spacesAlreadyLinked.stream().noneMatch(l -> l.equals(space.getKey())))
                        .filter(space -> workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey()))
                        .collect(Collectors.toList())
                ).orElse(new ArrayList<>());
    }

}
