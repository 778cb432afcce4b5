/*
 * Long-running task that puts a chosen workflow state on pages and blog posts, taken either from a
 * whole space or from an explicit set of page IDs. runInternal runs as the user captured at
 * construction and gathers the IDs in one transaction. It then processes them through setState in
 * batches of 25, each batch in its own transaction, checking read-only mode before each batch and
 * sleeping 8 seconds after each. The updated and error counters persist across batches, and the
 * task stops once errors exceed a limit derived from the page count. Space-wide runs publish an
 * initialization event at the end.
 */
package com.brineren.confluence.ipc.task;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowStatesInitializationEventImpl;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetStateTask extends ConfluenceAbstractLongRunningTask {
    private static final Logger log = LoggerFactory.getLogger(SetStateTask.class);
    private final UserAccessor userAccessor;
    private final TransactionTemplate transactionTemplate;
    private final EventPublisher eventPublisher;
    private final StateManager stateManager;
    private final ApprovalManager approvalManager;
    private final PageManager pageManager;
    private final WorkflowAccessor workflowAccessor;
    private final StateAccessor stateAccessor;
    private final SpaceManager spaceManager;
    private final AccessModeService accessModeService;
    private final DarkFeatureManager darkFeatureManager;
    private final ComalaI18nBean comalaI18nBean;
    /**
     * When false, pages that already have any state are left untouched; when true, only pages
     * already in the target state are skipped.
     */
    private final boolean override;
    private final String stateName;
    private String errorMessage = null;
    /**
     * Captured from the authenticated user at construction and resolved to a user again at the
     * start of runInternal.
     */
    private String userName;
    private String spaceKey;
    /**
     * Null or blank accepts any workflow; otherwise only pages whose first workflow with states
     * has exactly this name are changed.
     */
    private String workflowName;
    /**
     * Consulted only when spaceKey is null.
     */
    private Set<Long> pageIds;
    /**
     * Pages actually changed, counted across all batches.
     */
    private int updated = 0;
    /**
     * Per-page failures across all batches, compared with maxErrorsAllowed after each page and
     * after each batch.
     */
    private int errors = 0;
    private int maxErrorsAllowed = 0;
    /**
     * Number of page IDs handled per transaction.
     */
    public static final int BATCH_SIZE = 25;


    /**
     * Space-wide variant in which override decides whether existing states are replaced.
     */
    public SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher, StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                        StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate, boolean override, String stateName, String spaceKey, AccessModeService accessModeService,
                        DarkFeatureManager darkFeatureManager, ComalaI18nBean comalaI18nBean) {
        this(pageManager,
                userAccessor,
                eventPublisher,
                stateManager,
                approvalManager,
                workflowAccessor,
                stateAccessor,
                spaceManager,
                transactionTemplate,
                override,
                stateName,
                accessModeService,
                darkFeatureManager,
                comalaI18nBean);
        this.spaceKey = spaceKey;
    }

    /**
     * Space-wide variant that only changes pages whose first workflow with states is named
     * workflowName.
     */
    public SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher, StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                        StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate, String workflowName, boolean override, String stateName, String spaceKey,
                        AccessModeService accessModeService, DarkFeatureManager darkFeatureManager, ComalaI18nBean comalaI18nBean) {
        this(pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor, spaceManager, transactionTemplate, override, stateName, accessModeService, darkFeatureManager, comalaI18nBean);
        this.spaceKey = spaceKey;
        this.workflowName = workflowName;
    }

    /**
     * Explicit-page variant: override is forced to true and spaceKey stays null, so getAllPages
     * looks up each given ID. Duplicate IDs collapse in the set.
     */
    public SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher, StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                        StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate, String stateName, AccessModeService accessModeService, DarkFeatureManager darkFeatureManager,
                        ComalaI18nBean comalaI18nBean, Long... pageIds) {
        this(pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor, spaceManager, transactionTemplate, true, stateName, accessModeService,
                darkFeatureManager, comalaI18nBean);
        this.pageIds = new HashSet<Long>();
        this.pageIds.addAll(Arrays.asList(pageIds));
    }

    /**
     * Shared initialization. It reads the current username here, so the run later acts as whoever
     * created the task.
     */
    private SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher, StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                         StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate, boolean override, String stateName, AccessModeService accessModeService,
                         DarkFeatureManager darkFeatureManager, ComalaI18nBean comalaI18nBean) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.stateManager = stateManager;
        this.approvalManager = approvalManager;
        this.workflowAccessor = workflowAccessor;
        this.stateAccessor = stateAccessor;
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
        this.override = override;
        this.stateName = stateName;
        this.userName = AuthenticatedUserThreadLocal.getUsername();
        this.accessModeService = accessModeService;
        this.darkFeatureManager = darkFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    protected void runInternal() {

        // Resolves the stored name, which setUserName may have replaced after construction.
        final ConfluenceUser user = userAccessor.getUserByName(userName);
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        try {
            // Switches the thread to the task's user for the whole run; the finally block restores
            // whatever user the thread had before.
            AuthenticatedUserThreadLocal.set(user);

            // Only IDs leave this transaction, and each batch reloads its pages by ID in its own
            // transaction.
            List<Long> pagesAndBlogs = transactionTemplate.execute(new GetPagesToInitialise( spaceKey, pageIds ));

            // Ceiling division: for example, 60 IDs give 60/25 = 2 plus 1 for the remainder of 10,
            // so 3 batches.
            int totalBatches = pagesAndBlogs.size()/BATCH_SIZE;
            totalBatches += pagesAndBlogs.size()%BATCH_SIZE > 0 ? 1 : 0;
            int currentBatch = 1;

            progress.setCurrentCount(0);
            progress.setTotalObjects(pagesAndBlogs.size());
            // Fixed once for the whole run from the total page count.
            maxErrorsAllowed = getMaxNumberOfErrors(pagesAndBlogs.size());

            for (List<Long> pagesSubList: Lists.partition(pagesAndBlogs, BATCH_SIZE)) {
                // Checked before every batch. The exception lands in the catch below and ends the
                // run as a failure, leaving earlier batches committed.
                if(accessModeService.isReadOnlyAccessModeEnabled()){
                    throw new ReadOnlyException(comalaI18nBean.getText("com.brineren.readonlymode.long.running.task.error"));
                }
                SetStateTransactionCallback tc = new SetStateTransactionCallback(pagesSubList);
                // Each batch commits separately, so the pages updated in earlier batches stay
                // changed even if a later batch fails.
                transactionTemplate.execute(tc);
                // setState has already set the failed status when the limit was passed. Returning
                // here skips the completion status and the space event.
                if (errors > maxErrorsAllowed) {
                    return;
                }
                progress.setPercentage(currentBatch, totalBatches);
                if(log.isDebugEnabled()){
                    log.debug("Batch " + currentBatch + " out of " + totalBatches + "successfully completed");
                }
                currentBatch++;
                // Also sleeps after the last batch. An interrupt during the sleep is caught below
                // and reported as a failed run.
                Thread.sleep(8000);
            }

            // Errors within the limit still finish the run as successful, with a status that
            // reports the error count instead of the updated count.
            if (errors ==0) {
                progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.state.init.completed.ok", new Object[] { pagesAndBlogs.size(), updated }));
            } else {
                progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.state.init.completed.error", new Object[] { pagesAndBlogs.size(), errors }));
            }

            if(log.isDebugEnabled()){
                log.debug("Workflow Content Properties population task successfully completed");
            }
            progress.setCurrentCount(pagesAndBlogs.size());
            progress.setCompletedSuccessfully(true);

            // Only space-wide runs publish the event, carrying the target state and the override
            // flag.
            if (spaceKey != null) {
                SpaceWorkflowStatesInitializationEvent event = new SpaceWorkflowStatesInitializationEventImpl(getSpace(), stateName, override);
                eventPublisher.publish(event);
            }
        } catch (Exception e) {
            // Any exception, including read-only mode, finishes the run at 100% and unsuccessful.
            // The status includes the exception message when there is one.
            progress.setPercentage(100);
            if(e.getMessage() != null){
                progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.state.init.initialize.error.exception", new Object[] {e.getMessage() }));
                if(log.isDebugEnabled()){
                    log.debug(comalaI18nBean.getText("com.brineren.workflow.state.init.initialize.error.exception", new Object[] {e.getMessage() }));
                }
            } else {
                progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.state.init.initialize.error"));
                if(log.isDebugEnabled()){
                    log.debug(comalaI18nBean.getText("com.brineren.workflow.state.init.initialize.error"));
                }
            }
            progress.setCompletedSuccessfully(false);
        } finally {
            // Runs on every exit path, including the early return after too many errors.
            AuthenticatedUserThreadLocal.set(currentUser);
        }
    }

    /**
     * Collects the IDs of the pages to process, drawn from the space or from the given IDs, inside
     * a single transaction.
     */
    private class GetPagesToInitialise implements TransactionCallback<List<Long>>{

        private final String spaceKey;
        private final Set<Long> pageIds;

        GetPagesToInitialise(String spaceKey, Set<Long> pageIds) {
            this.spaceKey = spaceKey;
            this.pageIds = pageIds;
        }

        @Override
        public List<Long> doInTransaction() {
            List<Long> allPageIds = new ArrayList<>();
            List<AbstractPage> allPages = getAllPages(pageIds, spaceKey);
            for (AbstractPage page : allPages) {
                allPageIds.add(page.getId());
            }
            return allPageIds;
        }
    }

    /**
     * Runs setState for one batch inside the transaction template; the callback's return value is
     * not used.
     */
    private class SetStateTransactionCallback implements TransactionCallback {
        private final List<Long> batchPageIds;

        SetStateTransactionCallback(List<Long> batchPageIds) {
            this.batchPageIds = batchPageIds;
        }

        @Override
        public Object doInTransaction() {
            setState(batchPageIds);
            return null;
        }
    }

    /**
     * Walks the IDs in order and adds one to the progress count for each, whether the page is
     * skipped, updated or fails. It skips pages whose existing state rules them out, pages with no
     * matching workflow, and workflows without the target state. It always returns true, so
     * callers read the counters to learn the outcome.
     */
    public boolean setState(List<Long> pageIds) {

        for (Long pageId : pageIds) {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            progress.setCurrentCount(progress.getCurrentCount() + 1);

            try {
                PageState pageState = stateAccessor.getLatestState(page);

                // Skip pages that already have a state, unless overriding, and pages already in the target state
                if (pageState != null && (!override || pageState.getState().equals(stateName))) {
                    continue;
                }

                PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
                // Only the first workflow that has states is considered, even when the page has
                // several.
                Workflow workflow = pageWorkflows != null ? pageWorkflows.getFirstWorkflowWithStates() : null;

                // Skip if no workflow, or workflow does not match our criteria or has no states
                if (workflow == null || (StringUtils.isNotBlank(workflowName) && !workflowName.equals(workflow.getName()))) {
                    continue;
                }
                final StatesContainer statesContainer = pageWorkflows.getStatesContainer();
                // A workflow that defines no state with this name skips the page without counting
                // it as an error.
                final State state = statesContainer.getState(stateName);

                if(state == null) {
                    continue;
                }

                ApprovalCheck check = null;

                // Space-wide runs record the change as a space initialisation, while explicit-page
                // runs pass no reason.
                StateChangeReason reason = spaceKey != null ? StateChangeReason.SPACE_INITIALISE : null;

                // A final state gets its preceding approval approved automatically
                if (state.isFinalState()) {
                    // The extra trailing true is passed only for space-wide runs when the flag is
                    // present and reported as disabled for all users, because an absent value
                    // defaults to true here.
                    if (reason != null && !darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.DOC_ACTIVITIES_LISTENER_DISABLED).orElse(true)) {
                        check = approvalManager.approvePage(page, stateManager.getOrCreatePreceedingApproval(state), true, "", AuthenticatedUserThreadLocal.get(), true, true, true, true, true);
                    } else {
                        check = approvalManager.approvePage(page, stateManager.getOrCreatePreceedingApproval(state), true, "", AuthenticatedUserThreadLocal.get(), true, true, true, true);
                    }
                }
                // The approval happens before the state is written, and it is marked final only
                // afterwards, when one was produced.
                stateManager.setState(pageWorkflows.getValueStore(), state, true, AuthenticatedUserThreadLocal.get(), "", null, pageWorkflows.getReadAck(), reason);
                if (check != null) {
                    approvalManager.markFinalApproval(page, check);
                }

                updated++;
            } catch (Exception e) {
                // A failure on one page is logged and counted, and the loop moves on to the next
                // page until the limit is passed.
                errors++;
                log.error("", e);
                // Stops the task at limit + 1 errors, marks progress failed, and records the
                // message.
                if(errors > maxErrorsAllowed){
                   String error = comalaI18nBean.getText("com.brineren.workflow.state.init.error", new Object[] { errors, updated });
                    log.error(error);
                    setErrorMessage(error);
                    progress.setStatus(errorMessage);
                    progress.setPercentage(100);
                    progress.setCompletedSuccessfully(false);
                    return true;
                }
            }
            // Reached only for updated pages and failures within the limit, because every skip
            // uses continue and jumps past this status update.
            progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.state.init.status", new Object[] {progress.getCurrentCount(), progress.getTotal(), updated, errors }));
        }
        return true;
    }


    /**
     * In space mode it returns every page and then every blog post of the space. Otherwise it
     * looks up each ID and drops IDs that resolve to no page.
     */
    private List<AbstractPage> getAllPages(Set<Long> pageIds, String spaceKey) {
        List<AbstractPage> pagesAndBlogs = new ArrayList<>();

        if (spaceKey != null) {
            List<Page> pages = pageManager.getPages(getSpace(), true);
            List<BlogPost> blogs = pageManager.getBlogPosts(getSpace(), true);
            pagesAndBlogs.addAll(pages);
            pagesAndBlogs.addAll(blogs);
        } else {
            for (Long pageId : pageIds) {
                AbstractPage page = pageManager.getAbstractPage(pageId);

                if (page != null) {
                    pagesAndBlogs.add(page);
                }
            }
        }
        return pagesAndBlogs;
    }

    /**
     * Looks the space up again on each call from spaceKey.
     */
    private Space getSpace() {
        return spaceManager.getSpace(spaceKey);
    }

    /**
     * Up to 50 pages allow 20 errors. Above 50 the limit is a tenth, capped at 100: 51 pages give
     * 5, 600 give 60, and 2000 give 100.
     */
    private int getMaxNumberOfErrors(int numberOfPages){
        int maxErrorsAllowed = numberOfPages > 50 ? (numberOfPages / 10) : 20;

        if(maxErrorsAllowed > 100){
            maxErrorsAllowed = 100;
        }
        return maxErrorsAllowed;
    }

    @Override
    public String getName() {
        return comalaI18nBean.getText("com.brineren.workflow.state.init.task-name");
    }

    /**
     * Has effect only if called before the run, since runInternal reads userName once at its
     * start.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stored for the final failure status that setState sets when the error limit is passed.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
