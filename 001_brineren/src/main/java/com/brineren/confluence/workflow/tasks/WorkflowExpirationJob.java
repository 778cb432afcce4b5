/*
 * Runs as a scheduled job that finds pages whose workflow state timer or task due date has passed,
 * fires those timers and task expiry events, and reindexes the pages it changed. runJob fetches at
 * most one batch of expired pages, reloads each by id, and hands it to processExpiredPage, which
 * runs processStateTimers and processDueTasks while the expiry-job flag is set on the thread.
 * Pages that need reindexing are collected in one list shared across the loop and passed to
 * reindexPages only after the loop ends. A dark feature chooses between one transaction per page
 * and one for the whole batch.
 */
package com.brineren.confluence.workflow.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Job that is triggered for the pages which are going to expire. Both the state timer and Tasks which are due are checked in this job. It is also responsible for triggering tasks which are overdue.
 */
@Component
public class WorkflowExpirationJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(WorkflowExpirationJob.class);

    private final ApprovalsSearchService approvalsSearchService;
    private final ConfluenceIndexer indexer;
    private final WorkflowAccessor workflowAccessor;
    private final StateManager stateManager;
    private final EventPublisher eventPublisher;
    private final PageTaskManager pageTaskManager;
    private final TransactionTemplate txTemplate;
    private final PageManager pageManager;
    /**
     * Supplies the batch size that caps how many expired pages a single run handles.
     */
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    /**
     * Creates the separate transaction in which reindexPages runs.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * Its flag picks the transaction strategy used in runJob.
     */
    private final DarkFeatureManager darkFeatureManager;

    public WorkflowExpirationJob(ApprovalsSearchService approvalsSearchService, @ComponentImport ConfluenceIndexer indexer,
                                 WorkflowAccessor workflowAccessor, StateManager stateManager, @ComponentImport EventPublisher eventPublisher,
                                 @ComponentImport TransactionalExecutorFactory transactionalExecutorFactory, PageTaskManager pageTaskManager,
                                 @ComponentImport TransactionTemplate txTemplate, @ComponentImport PageManager pageManager,
                                 WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                 @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.approvalsSearchService = approvalsSearchService;
        this.indexer = indexer;
        this.workflowAccessor = workflowAccessor;
        this.stateManager = stateManager;
        this.eventPublisher = eventPublisher;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.pageTaskManager = pageTaskManager;
        this.txTemplate = txTemplate;
        this.pageManager = pageManager;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        log.debug("Workflow expiration job starting ...");
        // This read happens before the try block, so an exception here is not turned into a failed
        // response by the handler below.
        int batchSize = workflowAdvancedConfigurationManager.getExpirationJobBatchSize();
        try {
            PluginContainerManager.autowireComponent(this);
            // One timestamp serves both the search and every timer comparison, so all pages in a
            // run are judged against the same instant.
            Date now = new Date();
            List<AbstractPage> expiredPages = approvalsSearchService.getExpiredPages(now, batchSize);
            log.debug("Batch size {}. Number of expired pages {} found", batchSize, expiredPages.size());
            // An empty batch ends the run as a success without opening any transaction.
            if (expiredPages.isEmpty()) {
                log.debug("Nothing to process, Workflow expiration job finished!");
                return JobRunnerResponse.success("Job finished successfully.");
            }

            // Filled by processExpiredPage across all pages, even across separate transactions,
            // and read only once the loop is done.
            List<AbstractPage> pagesToReindex = new ArrayList<>();

            // This setting allows for changing the transactionality strategy used for processing the expired pages:
            // one transaction per page instead of one transaction for the whole batch.
            if(darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.expiration.job.transaction.page.enabled")){
                log.debug("Dark feature enabled, single transaction per page processed is going to be performed.");
                // Each page gets its own transaction; a failure on one page is logged by the inner
                // catch and the loop moves on to the next page.
                for (AbstractPage expiredPage : expiredPages) {
                    try {
                        JobRunnerResponse cancelled = txTemplate.execute(() -> {

                            // Cancellation is checked once per page, before any work is done on
                            // it.
                            if (request.isCancellationRequested()) {
                                return JobRunnerResponse.aborted("Job cancelled.");
                            }
                            // reload the page so a fresh copy is processed, and skip it if it no longer exists
                            AbstractPage _expiredPage = (AbstractPage) pageManager.getById(expiredPage.getId());
                            if (_expiredPage == null) {
                                log.warn("Page with id {} does not exist.", expiredPage.getIdAsString());
                            } else {
                                processExpiredPage(_expiredPage, now, pagesToReindex);
                            }
                            // Null means the page was handled and the loop continues; only the
                            // aborted response is non-null.
                            return null;
                        });
                        // Returning here also skips the reindex step for pages already processed
                        // in this run.
                        if (cancelled != null) {
                            return cancelled;
                        }
                    } catch (Exception ex) {
                        log.error("Error processing the page: " + expiredPage.getId(), ex);
                    }
                }
                log.debug("Reindexing {} pages", pagesToReindex.size());
                reindexPages(pagesToReindex);
                log.debug("Workflow expiration job finished!");
                return JobRunnerResponse.success("Job finished successfully.");
            }else{
                // The whole batch shares one transaction; an exception from any page leaves this
                // lambda and reaches the outer catch, which returns a failed response.
                return txTemplate.execute(() -> {
                    log.debug("Single transaction per batch processed is going to be performed.");
                    for (AbstractPage expiredPage : expiredPages) {
                        if (request.isCancellationRequested()) {
                            return JobRunnerResponse.aborted("Job cancelled.");
                        }
                        // reload the page so a fresh copy is processed, and skip it if it no longer exists
                        AbstractPage _expiredPage = (AbstractPage) pageManager.getById(expiredPage.getId());
                        if (_expiredPage == null) {
                            log.warn("Page with id {} does not exist.", expiredPage.getIdAsString());
                        } else {
                            processExpiredPage(_expiredPage, now, pagesToReindex);
                        }
                    }
                    log.debug("Reindexing {} pages", pagesToReindex.size());
                    reindexPages(pagesToReindex);
                    log.debug("Workflow expiration job finished!");
                    return JobRunnerResponse.success("Job finished successfully.");
                });
            }
        } catch (Exception | Error e) {
            log.error("Error in workflow expiration job", e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }

    /**
     * Skips the page if it has no workflows, no states container or no current state, or if
     * loading its workflows throws a WorkflowException, which is logged as a warning. Otherwise it
     * adds the page to pagesToReindex when timer or task processing reports a change.
     */
    private void processExpiredPage(AbstractPage expiredPage, Date date, List<AbstractPage> pagesToReindex) {
        log.debug("Processing expired page with id {} and title {}", expiredPage.getIdAsString(), expiredPage.getTitle());
        PageWorkflows workflows;
        try {
            workflows = workflowAccessor.getWorkflows(expiredPage);
            if (workflows == null || workflows.getStatesContainer() == null) return;        // not a workflow page
        } catch (WorkflowException e) {
            log.warn(e.getMessage());
            return;
        }

        PageState currentState = workflows.getValueStore().getPageState();
        if (currentState == null) return;       // no current state (page not active yet).

        boolean needsReindex;

        // Marks the thread as running inside the expiry job for the timer and task processing
        // below; the finally block resets the flag even if either call throws.
        WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(true);
        try { // protect against a feasible - but improbable scenario where one of the processing methods below throws and so the thread-local stuff would be stuck in ThreadLocal
                needsReindex = processStateTimers(currentState, workflows, date);
                // processDueTasks is placed before the ||, so tasks are still processed when the
                // timer step already returned true; with needsReindex first, short-circuiting
                // would skip them.
                needsReindex = processDueTasks(currentState) || needsReindex;
        } finally {
            WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(false);
        }

        // queue the page for reindexing if something changed
        if (needsReindex) {
            pagesToReindex.add(expiredPage);
        }
    }

    /**
     * Returns true when the page's index entry is out of date: either the active timer was already
     * fired in an earlier run, or it is due and gets fired now.
     */
    private boolean processStateTimers(PageState currentState, PageWorkflows pageWorkflows, Date date) {
        boolean needsReindex = false;
        PageStateTimer pageStateTimer;
        if (currentState != null) {
            pageStateTimer = currentState.getActiveTimer();

            // check for fired timers which were never noted by the index
            if (pageStateTimer != null && pageStateTimer.getFired() != null) {
                log.debug("The page {} has not been indexed properly as the page expired in {}", currentState.getPage(), date);
                // Returning here means a timer that already has a fired time is never fired a
                // second time.
                return true;
            }

            // check for timers which have just activated.
            if (pageStateTimer != null && pageStateTimer.isActive() && pageStateTimer.getDueDate().getTime() < date.getTime()) {
                // The due date must be strictly earlier than the run time: a timer due at 10:00
                // fires in a run at 10:05, but one due exactly at the run instant waits for the
                // next run.
                fireTimer(currentState, pageWorkflows, pageStateTimer, date);
                needsReindex = true;
            }
        }
        return needsReindex;
    }

    /**
     * Scans every task of the current state. The two checks cannot both hold for one task, because
     * the second needs expiry not yet triggered. Returns true if any task was triggered before or
     * is triggered now, and false for an empty task list.
     */
    private boolean processDueTasks(PageState pageState) {
        boolean needsReindex = false;
        List<PageTask> tasks = pageState.getTasks();
        for (PageTask pageTask : tasks) {
            DueDateRecord dueDate = pageTask.getCurrentDueDate();
            // check if the task is already triggered => raise the necessity to reindex to remove the task from expiration job as we are done with it
            if (dueDate != null && dueDate.isExpiryTriggered()) {
                log.debug("The task {} has not been indexed properly as the task already expired", pageTask.getName());
                needsReindex = true;
            }

            // checked for due tasks to mark them as expired.
            if (dueDate != null && dueDate.isExpired() && !dueDate.isExpiryTriggered()) {
                // The event is published before the due date is marked, and the change is then
                // written back through the task manager with the task's performer.
                eventPublisher.publish(new DefaultTaskDueDateExpiredEvent(this, pageTask, pageState.getPage(), pageState));
                // Once marked, a later run takes the first branch for this task and only asks for
                // a reindex instead of publishing again.
                dueDate.setExpiryTriggered(true);
                pageTask.setCurrentDueDate(dueDate);
                pageTaskManager.updateTask(pageState.getPage(), pageState, pageTask, null, pageTask.getPerformer());
                needsReindex = true;
            }
        }
        return needsReindex;
    }

    /**
     * Finishes the job by reindexing the given pages in a single transaction, out of the main loop.
     */
    private void reindexPages(List<AbstractPage> pages) {
        // All collected pages are reindexed in one new transaction that starts after page
        // processing has finished.
        transactionalExecutorFactory.create().execute(connection -> {
            // The try wraps the whole loop, so an exception on one page stops reindexing of the
            // pages after it; it is logged and not rethrown, so the job still reports success.
            try {
                for (AbstractPage page : pages) {
                    log.debug("Reindexing page with id {} and title {}", page.getIdAsString(), page.getTitle());
                    indexer.reIndex(page);
                }
            } catch (Exception e) {
                log.error("Exception during page reindexing process", e);
            }
            return null;
        });
    }

    /**
     * Marks the state's timer as fired at fireTime, persists the timer, and publishes a
     * StateExpireEvent only when the workflow still defines the page's current state.
     */
    private void fireTimer(PageState pageState, PageWorkflows pageWorkflows, PageStateTimer timer, Date fireTime) {
        //mark timer fired
        pageState.fireTimer(fireTime, null);
        AbstractPage page = pageWorkflows.getPage();
        // The timer is persisted before the state lookup, so it stays fired even when no event
        // follows.
        stateManager.updateTimer(page, timer);

        // the current state may no longer be defined, in which case no expire event is published
        State state = pageWorkflows.getStatesContainer().getState(pageState);
        if (state == null) {
            if (log.isDebugEnabled())
                log.info("fired timer " + timer.getName() + " on " + page + " with no current state");
            return;
        }

        if (log.isDebugEnabled())
            log.info("firing timer " + timer.getName() + " on " + page);

        // Catching here keeps a failing listener from propagating out of processExpiredPage into
        // the surrounding transaction.
        try {
            eventPublisher.publish(new StateExpireEvent(this, page, pageState, timer));
        } catch (Error | Exception e) {
            // publishing errors are only logged
            log.error("error publishing expired event on " + page, e);
        }
    }
}
