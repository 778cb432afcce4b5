/*
 * Routes Confluence content events into the document activity store. Removing a page or blog post
 * deletes its stored activities by content id. A move either updates the stored space or queues
 * the page for upgrade. Every other event is offered to a fixed list of mappers, in the order the
 * constructor registers them. The first mapper that returns an activity decides the outcome: the
 * activity is saved only when the page has already been upgraded or already has stored entries,
 * and no later mapper is tried. Any exception during handling is logged rather than rethrown.
 */
package com.brineren.confluence.documentActivity.manager;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalApprovedMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalAssignedMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalRejectedMapper;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalUnassignedMapper;
import com.brineren.confluence.documentActivity.mapper.readack.ReadAckCompletedMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateClosedMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateDueDateMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateExpiredMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateInitMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateOverrideMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateTransitionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskAssignmentMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskCompletionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskCreationMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDeletionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateDeletionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateExpiryMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskUnassignmentMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskUpdateMapper;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventHistoryManager {

    private static final Logger log = LoggerFactory.getLogger(EventHistoryManager.class);
    private final DocumentActivityService documentActivityService;

    private final DocumentActivityUpgradeService documentActivityUpgradeService;

    private final List<EventActivityMapper> mappers;

    private final WorkflowsActivityRecordAccessor workflowsActivityAccessor;

    /**
     * These lists are matched against the event's exact runtime class name, so a subclass of these
     * events falls through to the mapper path instead.
     */
    private static final List<String> REMOVAL_EVENTS = Arrays.asList(PageRemoveEvent.class.getName(), BlogPostRemoveEvent.class.getName());
    private static final List<String> MOVE_EVENTS = Arrays.asList(PageMoveEvent.class.getName(), BlogPostMovedEvent.class.getName());


    /**
     * Builds one ActorUtils from both user accessors and shares it with every mapper; the
     * accessors themselves are not kept as fields.
     */
    public EventHistoryManager(DocumentActivityService documentActivityService,
                               DocumentActivityUpgradeService documentActivityUpgradeService,
                               @ComponentImport UserAccessor userAccessor,
                               WorkflowUserAccessor workflowUserAccessor,
                               WorkflowsActivityRecordAccessor workflowsActivityAccessor) {
        this.documentActivityService = documentActivityService;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.workflowsActivityAccessor = workflowsActivityAccessor;

        ActorUtils actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
        // Order matters: processHistoryEvent stops at the first mapper whose map result is
        // non-null, so a mapper earlier in this list takes precedence over any later one that
        // would also accept the same event.
        mappers = new ArrayList<>();

        mappers.add(new ApprovalApprovedMapper(actorUtils));
        mappers.add(new ApprovalAssignedMapper(actorUtils));
        mappers.add(new ApprovalRejectedMapper(actorUtils));
        mappers.add(new ApprovalUnassignedMapper(actorUtils));
        mappers.add(new ReadAckCompletedMapper(actorUtils));
        mappers.add(new StateDueDateMapper(actorUtils));
        mappers.add(new StateExpiredMapper(actorUtils));
        mappers.add(new StateInitMapper(actorUtils));
        mappers.add(new StateOverrideMapper(actorUtils));
        mappers.add(new StateTransitionMapper(actorUtils));
        mappers.add(new StateClosedMapper(actorUtils));
        mappers.add(new TaskAssignmentMapper(actorUtils));
        mappers.add(new TaskCompletionMapper(actorUtils));
        mappers.add(new TaskCreationMapper(actorUtils));
        mappers.add(new TaskDeletionMapper(actorUtils));
        mappers.add(new TaskUnassignmentMapper(actorUtils));
        mappers.add(new TaskUpdateMapper(actorUtils));
        mappers.add(new TaskDueDateMapper(actorUtils));
        mappers.add(new TaskDueDateDeletionMapper(actorUtils));
        mappers.add(new TaskDueDateExpiryMapper(actorUtils));
    }

    /**
     * The removal and move checks run before the mappers, so removal and move events never produce
     * an activity.
     */
    public void processHistoryEvent(ContentEvent event) {
        try {
            if (REMOVAL_EVENTS.contains(event.getClass().getName())) {
                onContentRemove(event);
            }else if (MOVE_EVENTS.contains(event.getClass().getName())) {
                onContentMove(event);
            } else {
                for (EventActivityMapper mapper : mappers) {
                    Activity activity = mapper.map(event);
                    // A null result means this mapper does not handle the event, so the loop moves
                    // on to the next one.
                    if (activity == null) {
                        continue;
                    }
                    // The event content is assumed to be a page or blog post; any other content
                    // type makes this cast throw, and the catch below logs it.
                    AbstractPage page = (AbstractPage) event.getContent();
                    // The activity is stored only when the page was already upgraded or already
                    // has stored activities; for example, a page in a space that has not been
                    // upgraded, with no entries yet, gets nothing saved here.
                    if (documentActivityUpgradeService.hasAlreadyBeenUpgraded(page) || !documentActivityService.getById(page).isEmpty()) {
                        documentActivityService.create(activity);
                    }
                    // Stops after the first matching mapper, whether or not the activity was
                    // stored.
                    break;
                }
            }
        } catch (Exception e) {
            // Exceptions, including a WorkflowUserException from a mapper, are logged and
            // swallowed, so this method never throws to its caller.
            log.error("There was an error while processing event: " + event, e);
        }

    }

    /**
     * Deletes stored activities by the removed content's id; the content is not cast here, so any
     * content type is accepted.
     */
    protected void onContentRemove(ContentEvent event) {
        documentActivityService.delete(event.getContent().getId());
    }

    protected void onContentMove(ContentEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();

        // if the content is part of an upgraded space at this point it should already exist on our storage.
        if(!documentActivityService.getById(content).isEmpty()) {
            // we do not check if it's been upgraded, but we simply move it. This will be the case when a page will be
            // moved to a space supporting activities but does not contain them prior to this update.
            documentActivityService.update(content.getId(), content.getSpace().getId());
            documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(content);
        } else {
            // If the page does not currently exist in our records, then we need to know if the target space supports
            // activities already or not, if it does we must aim to trigger the upgrading of the content states for this
            // particular page as part of the upgrading process. However if it doesn't then we can just ignore it.
            boolean targetSpaceIsUpgraded = documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(content);

            // Both conditions are needed: a page without workflow activity has nothing to upgrade,
            // and a page moved into a space that is not upgraded is left alone.
            if(targetSpaceIsUpgraded && workflowsActivityAccessor.hasWorkflowActivity(content)) {
                documentActivityUpgradeService.markPageAsUpgradePending(content);
            }
        }
    }

}
