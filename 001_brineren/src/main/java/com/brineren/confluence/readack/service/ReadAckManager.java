/*
 * Serves and changes a page's read confirmation for the current user and for editors. Each public
 * operation first loads the page's read-ack config through ReadAckConfigManager. It then reads the
 * records of the current round and stores changes either on those records, through
 * ReadAckRecordAccessor, or on the config, through saveReadAckConfig. Most operations end by
 * rebuilding the page status with getPageStatus. The current user comes from
 * AuthenticatedUserThreadLocal, so acknowledge and the per-user part of the status depend on the
 * calling thread. completeIfNonePending is the shared step that turns the page status to
 * ACKNOWLEDGED and publishes the completion event.
 */
package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.readack.events.ReadAckDueDateChangedEventImpl;
import com.brineren.confluence.readack.events.ReadAcknowledgedEventImpl;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.readack.model.ReadAckAssignmentType;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.model.ReadAckRecordImpl;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.model.ReadAckUserStatus;
import com.brineren.confluence.readack.resources.ReadAckResource.UserUpdateCommand;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A page's read confirmation as readers and editors use it: its status, confirming, changing the
 * readers and the due date, requesting it again, and closing or removing it. It publishes the
 * read-ack events.
 */
@Component
public class ReadAckManager {
    private static final Logger log = LoggerFactory.getLogger(ReadAckManager.class);

    /**
     * Loads and saves the config, reads the round's records, adds readers, and starts and closes
     * rounds; most reads in this class go through it.
     */
    private final ReadAckConfigManager readAckConfigManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final UserAccessor userAccessor;
    private final EventPublisher eventPublisher;

    public ReadAckManager(ReadAckConfigManager readAckConfigManager,
                          ReadAckRecordAccessor readAckRecordAccessor,
                          WorkflowAccessor workflowAccessor,
                          @ComponentImport UserAccessor userAccessor,
                          @ComponentImport EventPublisher eventPublisher) {
        this.readAckConfigManager = readAckConfigManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.workflowAccessor = workflowAccessor;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The page's read confirmation status, or null when the page has none. The readers' records are
     * listed only when expanded for a user who can view workflows.
     */
    public ReadAckPageStatus getPageStatus(AbstractPage page, boolean canViewWorkflows, boolean expand) throws ReadAckException {
        ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);
        // A page without a config yields null here, while acknowledge and the update methods throw
        // ReadAckException instead.
        if (config == null) {
            return null;
        }
        // This one list feeds the counts, the current user's status and the expanded reader list.
        List<BaseReadAckRecord> records = readAckConfigManager.getRoundRecords(page.getId());
        ReadAckPageStatus status = new ReadAckPageStatus();
        status.setPageId(page.getId());
        status.setPageStatus(config.status);
        // Only exact status matches are counted, so DELETED records fall in neither count:
        // PENDING, ACKNOWLEDGED and DELETED records give 1 pending and 1 acknowledged.
        status.setPendingUsers(count(records, ReadAckStatusType.UserStatusType.PENDING));
        status.setAckUsers(count(records, ReadAckStatusType.UserStatusType.ACKNOWLEDGED));
        status.setDueDate(config.dueDate);
        status.setCreationDate(config.creationDate);
        status.setChangeDueDate(config.changeDueDate);
        ReadAck readAck = getReadAck(page);
        // False when the page has no workflows or its workflows have no read-ack.
        status.setApproverRequestOption(readAck != null && readAck.getApproverRequestOption());

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Without an authenticated user the status simply has no user part.
        if (user != null) {
            String userKey = user.getKey().getStringValue();
            // Only the user's first non-deleted record is used.
            records.stream()
                    .filter(record -> userKey.equals(record.getUserKey()) && record.getStatus() != ReadAckStatusType.UserStatusType.DELETED)
                    .findFirst().ifPresent(record -> {
                        // A missing page state id is reported as 0.
                        ReadAckUserStatus userStatus = new ReadAckUserStatus(page.getId(), config.pageStateId != null ? config.pageStateId : 0);
                        userStatus.setUserStatus(record.getStatus());
                        userStatus.setAckTimestamp(record.getAcknowledgedTimestamp());
                        status.setUserStatus(userStatus);
                    });
        }
        // Records are listed only when both flags are set; DELETED ones are left out.
        if (expand && canViewWorkflows) {
            status.setUsers(records.stream()
                    .filter(record -> record.getStatus() != ReadAckStatusType.UserStatusType.DELETED)
                    .map(ReadAckManager::toImpl).collect(Collectors.toList()));
        }
        return status;
    }

    /**
     * The current user confirms that they have read the page. A confirmation given before is kept.
     * When no reader is left pending, the read confirmation is complete.
     */
    public ReadAckPageStatus acknowledge(AbstractPage page, boolean canViewWorkflows) throws ReadAckException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);
        // A missing config and a missing user raise the same exception.
        if (config == null || user == null) {
            throw new ReadAckException("Page " + page.getId() + " has no read confirmation to confirm");
        }
        String userKey = user.getKey().getStringValue();
        List<BaseReadAckRecord> records = readAckConfigManager.getRoundRecords(page.getId());
        // The user must have a non-deleted record in the current round, else the call throws.
        BaseReadAckRecord record = records.stream()
                .filter(r -> userKey.equals(r.getUserKey()) && r.getStatus() != ReadAckStatusType.UserStatusType.DELETED)
                .findFirst().orElseThrow(() -> new ReadAckException("User " + user.getName() + " is not a reader of page " + page.getId()));
        // Only a pending record changes, so a repeated confirmation keeps the first timestamp,
        // publishes no second event and cannot complete the page twice.
        if (record.getStatus() == ReadAckStatusType.UserStatusType.PENDING) {
            long now = System.currentTimeMillis();
            record.setStatus(ReadAckStatusType.UserStatusType.ACKNOWLEDGED);
            record.setAcknowledgedTimestamp(now);
            // Stored before completeIfNonePending, which reads the round's records anew rather
            // than using this list.
            readAckRecordAccessor.update(record);
            eventPublisher.publish(new ReadAcknowledgedEventImpl(this, page, user));
            // With three readers, two already acknowledged, this last confirmation leaves 0
            // pending and 3 acknowledged, so the page becomes ACKNOWLEDGED.
            completeIfNonePending(page, config, now);
        }
        // Not expanded, so the returned status never lists the readers.
        return getPageStatus(page, canViewWorkflows, false);
    }

    /**
     * Adds the readers named under "addedUsers" and removes those under "removedUsers" (user names).
     */
    public ReadAckPageStatus updateReadAckReaders(AbstractPage page, Map<UserUpdateCommand, List<String>> users, boolean canViewWorkflows) throws ReadAckException {
        ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);
        if (config == null) {
            throw new ReadAckException("Page " + page.getId() + " has no read confirmation");
        }
        // Added names are all resolved before anything is removed, so an unknown added name throws
        // with nothing changed. An unknown removed name throws after the removals before it are
        // already stored.
        Map<ConfluenceUser, ReadAckAssignmentType> added = new LinkedHashMap<>();
        for (String name : users.getOrDefault(UserUpdateCommand.ADDED_USERS, Collections.emptyList())) {
            added.put(findUser(name), ReadAckAssignmentType.ADDED);
        }
        long now = System.currentTimeMillis();
        // A missing key counts as an empty list, so a request may carry only additions or only
        // removals.
        for (String name : users.getOrDefault(UserUpdateCommand.REMOVED_USERS, Collections.emptyList())) {
            String userKey = findUser(name).getKey().getStringValue();
            // Every record of the user in the round becomes DELETED with closed time now, whatever
            // its status, including one already acknowledged.
            for (BaseReadAckRecord record : readAckConfigManager.getRoundRecords(page.getId())) {
                if (userKey.equals(record.getUserKey())) {
                    record.setStatus(ReadAckStatusType.UserStatusType.DELETED);
                    record.setClosedTimestamp(now);
                    readAckRecordAccessor.update(record);
                }
            }
        }
        // A page that was ACKNOWLEDGED goes back to PENDING only when addReaders returns a
        // non-empty result. Removals run before additions.
        if (!readAckConfigManager.addReaders(page, config, added).isEmpty()
                && config.status == ReadAckStatusType.PageStatusType.ACKNOWLEDGED) {
            config.status = ReadAckStatusType.PageStatusType.PENDING;
            readAckConfigManager.saveReadAckConfig(page, config);
        }
        // Removing the last pending reader can complete the page: with one reader acknowledged and
        // the other removed, there are 0 pending and 1 acknowledged.
        completeIfNonePending(page, config, now);
        return getPageStatus(page, canViewWorkflows, false);
    }

    /**
     * Sets the due date (epoch milliseconds; null clears it) of the read confirmation and of its
     * pending readers. An overdue read confirmation given a later due date is pending again.
     */
    public ReadAckPageStatus createOrUpdateReadAckDueDate(AbstractPage page, Long dueDate, boolean canViewWorkflows) throws ReadAckException {
        ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);
        if (config == null) {
            throw new ReadAckException("Page " + page.getId() + " has no read confirmation");
        }
        // Only an explicit FALSE blocks the change; a null flag allows it.
        if (Boolean.FALSE.equals(config.changeDueDate)) {
            throw new ReadAckException("The due date of the read confirmation of page " + page.getId() + " cannot be changed");
        }
        config.dueDate = dueDate;
        // An OVERDUE page given tomorrow's date, or no date, becomes PENDING; given a past date it
        // stays OVERDUE. Other statuses are not changed here.
        if (config.status == ReadAckStatusType.PageStatusType.OVERDUE && (dueDate == null || dueDate > System.currentTimeMillis())) {
            config.status = ReadAckStatusType.PageStatusType.PENDING;
        }
        readAckConfigManager.saveReadAckConfig(page, config);
        // Only pending readers get the new date; acknowledged and deleted records keep theirs.
        for (BaseReadAckRecord record : readAckConfigManager.getRoundRecords(page.getId())) {
            if (record.getStatus() == ReadAckStatusType.UserStatusType.PENDING) {
                record.setDueDateTimestamp(dueDate);
                readAckRecordAccessor.update(record);
            }
        }
        // The event is published on every call, even when the date is unchanged.
        eventPublisher.publish(new ReadAckDueDateChangedEventImpl(this, page, dueDate));
        return getPageStatus(page, canViewWorkflows, false);
    }

    /**
     * Asks the readers of the current round to confirm again: the round is closed and a new one
     * started for the same readers, with the read-ack's due date. Null when the page has no read
     * confirmation.
     */
    public ReadAckPageStatus resetReadConfirmation(AbstractPage page) throws ReadAckException {
        ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);
        if (config == null) {
            return null;
        }
        // The insertion order of the readers is kept for the new round.
        Map<ConfluenceUser, ReadAckAssignmentType> readers = new LinkedHashMap<>();
        for (BaseReadAckRecord record : readAckConfigManager.getRoundRecords(page.getId())) {
            ConfluenceUser user = readAckConfigManager.getUser(record.getUserKey());
            // Records of deleted readers, and of users that can no longer be found, are not
            // carried over.
            if (user != null && record.getStatus() != ReadAckStatusType.UserStatusType.DELETED) {
                // putIfAbsent keeps the assignment type of a user's first record. valueOf throws
                // if the stored text is not a constant name of ReadAckAssignmentType.
                readers.putIfAbsent(user, ReadAckAssignmentType.valueOf(record.getAssignmentType()));
            }
        }
        // Readers are gathered before the round is closed, and the new round starts only after it.
        readAckConfigManager.closeRound(page.getId());
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // Without page workflows, null is passed for both the read-ack and the value store.
        readAckConfigManager.startRound(page, config.pageStateId,
                pageWorkflows != null ? pageWorkflows.getReadAck() : null, pageWorkflows != null ? pageWorkflows.getValueStore() : null, readers);
        // The status is built as for a user who can view workflows, but without expansion.
        return getPageStatus(page, true, false);
    }

    /**
     * Ends the round of the read confirmation: its pending readers are closed.
     */
    public void closePendingReadAcks(ReadAckConfig config) {
        // A null config is ignored.
        if (config != null) {
            readAckConfigManager.closeRound(config.pageId);
        }
    }

    /**
     * Deletes every read confirmation record of the page.
     */
    public void removeReadAckUserRecords(AbstractPage page) {
        readAckRecordAccessor.deleteByPage(page.getId());
        log.debug("Read confirmation records of {} removed", page);
    }

    private void completeIfNonePending(AbstractPage page, ReadAckConfig config, long now) throws ReadAckException {
        List<BaseReadAckRecord> records = readAckConfigManager.getRoundRecords(page.getId());
        // There must be no pending reader and at least one acknowledged one. A round whose readers
        // were all removed therefore never completes, and an already ACKNOWLEDGED page does not
        // publish the event again.
        if (config.status != ReadAckStatusType.PageStatusType.ACKNOWLEDGED
                && count(records, ReadAckStatusType.UserStatusType.PENDING) == 0
                && count(records, ReadAckStatusType.UserStatusType.ACKNOWLEDGED) > 0) {
            config.status = ReadAckStatusType.PageStatusType.ACKNOWLEDGED;
            readAckConfigManager.saveReadAckConfig(page, config);
            eventPublisher.publish(new ReadAckCompletedEventImpl(this, page, now));
        }
    }

    private ReadAck getReadAck(AbstractPage page) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        return pageWorkflows == null ? null : pageWorkflows.getReadAck();
    }

    private ConfluenceUser findUser(String name) throws ReadAckException {
        ConfluenceUser user = userAccessor.getUserByName(name);
        if (user == null) {
            throw new ReadAckException("Unknown user " + name);
        }
        return user;
    }

    private static int count(List<BaseReadAckRecord> records, ReadAckStatusType.UserStatusType status) {
        return (int) records.stream().filter(record -> record.getStatus() == status).count();
    }

    /**
     * Copies the entity's fields into the model object that the status lists.
     */
    private static ReadAckRecordImpl toImpl(BaseReadAckRecord record) {
        ReadAckRecordImpl impl = new ReadAckRecordImpl();
        impl.setUserKey(record.getUserKey());
        impl.setPageId(record.getPageId());
        impl.setPageVersion(record.getPageVersion());
        impl.setPageStateId(record.getPageStateId());
        impl.setStatus(record.getStatus());
        impl.setDueDateTimestamp(record.getDueDateTimestamp());
        impl.setCreationTimestamp(record.getCreationTimestamp());
        impl.setAcknowledgedTimestamp(record.getAcknowledgedTimestamp());
        impl.setClosedTimestamp(record.getClosedTimestamp());
        impl.setAssignmentType(record.getAssignmentType());
        return impl;
    }
}
