/*
 * Starts the document activity upgrade of one space in the background. The constructor fills a
 * SpaceUpgradeTask builder once with every collaborator the task needs. Each startUpgrade call
 * then adds the space key and the current user's name, builds a fresh task and submits it to the
 * LongRunningTaskManager under the current user. It finally passes the resulting id back into the
 * task. The builder is state shared across calls, which is why startUpgrade is synchronized.
 */
package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.task.SpaceUpgradeTask;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityApprovals;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityReadAcks;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityStates;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityTasks;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;

import org.springframework.stereotype.Component;

/**
 * Starts the document activity upgrade of a space (SpaceUpgradeTask) as a long running task of
 * the current user.
 */
@Component
public class SpaceUpgradeLauncher {

    /**
     * Lombok builder preloaded with the task's dependencies; it is mutable, and spaceKey and
     * userName are overwritten on every start.
     */
    private final SpaceUpgradeTask.SpaceUpgradeTaskBuilder taskTemplate;
    private final LongRunningTaskManager longRunningTaskManager;

    /**
     * These collaborators are injected only to be placed into the builder; none is used directly
     * except the long running task manager.
     */
    public SpaceUpgradeLauncher(@ComponentImport SpaceManager spaceManager,
                                @ComponentImport PageManager pageManager,
                                @ComponentImport UserAccessor userAccessor,
                                @ComponentImport TransactionTemplate transactionTemplate,
                                @ComponentImport BandanaManager bandanaManager,
                                @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                DocumentActivityService documentActivityService,
                                DocumentActivityUpgradeService documentActivityUpgradeService,
                                WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor,
                                StateAccessor stateAccessor,
                                ApprovalAccessor approvalAccessor,
                                ReadAckActivityManager readAckActivityManager,
                                GenerateDocumentActivityStates generateStates,
                                GenerateDocumentActivityApprovals generateApprovals,
                                GenerateDocumentActivityTasks generateTasks,
                                GenerateDocumentActivityReadAcks generateReadAcks) {
        this.longRunningTaskManager = longRunningTaskManager;
        this.taskTemplate = SpaceUpgradeTask.builder()
                .spaceManager(spaceManager)
                .pageManager(pageManager)
                .userAccessor(userAccessor)
                .transactionTemplate(transactionTemplate)
                .bandanaManager(bandanaManager)
                .documentActivityService(documentActivityService)
                .documentActivityUpgradeService(documentActivityUpgradeService)
                .workflowsActivityRecordAccessor(workflowsActivityRecordAccessor)
                .stateAccessor(stateAccessor)
                .approvalAccessor(approvalAccessor)
                .readAckActivityManager(readAckActivityManager)
                .generateStates(generateStates)
                .generateApprovals(generateApprovals)
                .generateTasks(generateTasks)
                .generateReadAcks(generateReadAcks);
    }

    /**
     * @return the id of the long running task that upgrades the space
     */
    public synchronized LongRunningTaskId startUpgrade(Space space) {
        // Without synchronized, two concurrent starts could interleave their spaceKey and userName
        // calls on the shared builder and build a task for one space under the other caller's
        // name. The user name is captured here because the task runs on another thread, where
        // runInternal resolves it and binds that user for the run.
        SpaceUpgradeTask task = taskTemplate.spaceKey(space.getKey()).userName(AuthenticatedUserThreadLocal.getUsername()).build();
        LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
        // The id exists only once the task is submitted, so it may arrive after the task began.
        // The field is volatile, and the task copies it onto the upgrade record both at its start
        // and at its end, so the final record carries it.
        task.setLongRunningTaskId(taskId.toString());
        return taskId;
    }
}
