package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.events.ReadAckCreatedEventImpl;
import com.brineren.confluence.readack.events.ReadAckOverdueNotificationEvent;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.readack.model.ReadAckAssignmentType;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckRecordImpl;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.UserCondition;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps a page's read confirmation: its configuration (an XML text property of the page) and the
 * readers' records of the current round. A round starts when the read-ack of the page's workflow
 * applies (a workflow without states: at once; with states: when the page enters the final state)
 * and ends when the page leaves that state, the confirmation is requested again or removed. The
 * records of a round are those whose closed timestamp is not set.
 */
@Component
public class ReadAckConfigManager {
    private static final Logger log = LoggerFactory.getLogger(ReadAckConfigManager.class);

    public static final String READ_ACK_CONFIG_KEY = "com.brineren.workflow.read-ack";
    public static final String READ_ACK_SUPPRESS_KEY = "com.brineren.workflow.read-ack.suppress";

    private final ComalaPropertiesSetManager propertiesSetManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final StateAccessor stateAccessor;
    private final UsersListResolver usersListResolver;
    private final UserAccessor userAccessor;
    private final EventPublisher eventPublisher;

    public ReadAckConfigManager(ComalaPropertiesSetManager propertiesSetManager,
                                ReadAckRecordAccessor readAckRecordAccessor,
                                WorkflowAccessor workflowAccessor,
                                StateAccessor stateAccessor,
                                UsersListResolver usersListResolver,
                                @ComponentImport UserAccessor userAccessor,
                                @ComponentImport EventPublisher eventPublisher) {
        this.propertiesSetManager = propertiesSetManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.workflowAccessor = workflowAccessor;
        this.stateAccessor = stateAccessor;
        this.usersListResolver = usersListResolver;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The stored configuration of the page, or null.
     */
    public ReadAckConfig loadReadAckConfig(AbstractPage page) throws ReadAckException {
        return loadReadAckConfig(page, false);
    }

    /**
     * The configuration of the page. With create, the read confirmation is first brought in line
     * with the page's workflow and state: a round is started when the read-ack applies and the
     * stored configuration is not of the current state, and a round of a state the page has left
     * is closed. Without create, the stored configuration as it is.
     */
    public ReadAckConfig loadReadAckConfig(AbstractPage page, boolean create) throws ReadAckException {
        if (!create) {
            return readConfig(page);
        }
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null) {
            return readConfig(page);
        }
        boolean hasStates = pageWorkflows.getStatesContainer() != null;
        return updateReadAck(page, hasStates, hasStates ? stateAccessor.getLatestState(page) : null,
                pageWorkflows.getReadAck(), pageWorkflows.getValueStore());
    }

    /**
     * Called when the page has been put into a state: starts the read confirmation of the final
     * state, or closes the one of the state the page has left.
     */
    public void updateReadAck(AbstractPage page, PageState pageState, ReadAck readAck, ValueStore valueStore) {
        try {
            updateReadAck(page, true, pageState, readAck, valueStore);
        } catch (ReadAckException e) {
            log.error("Cannot update the read confirmation of " + page, e);
        }
    }

    private ReadAckConfig updateReadAck(AbstractPage page, boolean hasStates, PageState pageState, ReadAck readAck,
                                        ValueStore valueStore) throws ReadAckException {
        ReadAckConfig config = readConfig(page);
        boolean applies = readAck != null && (!hasStates || (pageState != null && pageState.isPublished()));
        Integer stateId = hasStates && pageState != null ? pageState.getId() : null;
        if (!applies) {
            // a round of a final state ends when the page leaves it
            if (hasStates && config != null && config.pageStateId != null && !Objects.equals(config.pageStateId, stateId)) {
                closeRound(config.pageId);
                removeReadAckConfig(page);
                return null;
            }
            return config;
        }
        if (config != null && Objects.equals(config.pageStateId, stateId)) {
            return config;
        }
        if (config != null) {
            closeRound(config.pageId);
        }
        return startRound(page, stateId, readAck, valueStore, resolveReaders(page, readAck, valueStore));
    }

    /**
     * Starts a new round for the readers: a configuration with the read-ack's due date, a pending
     * record for each reader, and the created event for them.
     */
    ReadAckConfig startRound(AbstractPage page, Integer stateId, ReadAck readAck, ValueStore valueStore,
                             Map<ConfluenceUser, ReadAckAssignmentType> readers) throws ReadAckException {
        Date dueDate = null;
        if (readAck != null && readAck.getDueDateTimer() != null) {
            dueDate = readAck.getDueDateTimer().getDueDate(valueStore != null ? valueStore::getParameterValue : (p, name) -> null, page);
        }
        ReadAckConfig config = new ReadAckConfig(page.getId(), page.getVersion(), stateId, System.currentTimeMillis(),
                dueDate != null ? dueDate.getTime() : null, readAck != null ? readAck.isChangeDueDate() : null);
        saveReadAckConfig(page, config);
        addReaders(page, config, readers);
        return config;
    }

    /**
     * Asks the users to confirm in the current round: a pending record for each user who is not a
     * reader of it yet, then the created event for them, unless notifications are suppressed.
     *
     * @return the users added
     */
    Set<ConfluenceUser> addReaders(AbstractPage page, ReadAckConfig config, Map<ConfluenceUser, ReadAckAssignmentType> readers) {
        Set<String> current = getRoundRecords(page.getId()).stream()
                .filter(record -> record.getStatus() != ReadAckStatusType.UserStatusType.DELETED)
                .map(BaseReadAckRecord::getUserKey).collect(Collectors.toSet());
        Set<ConfluenceUser> added = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<ConfluenceUser, ReadAckAssignmentType> reader : readers.entrySet()) {
            String userKey = reader.getKey().getKey().getStringValue();
            if (current.add(userKey)) {
                readAckRecordAccessor.save(new ReadAckRecordImpl(userKey, page.getId(), config.pageVersion, config.pageStateId,
                        ReadAckStatusType.UserStatusType.PENDING, config.dueDate, now, reader.getValue()));
                added.add(reader.getKey());
            }
        }
        if (!added.isEmpty() && !Boolean.TRUE.equals(getSuppressNotificationValue(page))) {
            eventPublisher.publish(new ReadAckCreatedEventImpl(this, page, added));
        }
        return added;
    }

    /**
     * The records of the page's current round, oldest first.
     */
    List<BaseReadAckRecord> getRoundRecords(long pageId) {
        ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
        criteria.setPageId(pageId);
        return readAckRecordAccessor.search(criteria).stream()
                .filter(record -> record.getClosedTimestamp() == null).collect(Collectors.toList());
    }

    /**
     * Ends the page's current round: pending readers are closed, and every record of the round
     * gets its closed timestamp.
     */
    void closeRound(long pageId) {
        long now = System.currentTimeMillis();
        for (BaseReadAckRecord record : getRoundRecords(pageId)) {
            if (record.getStatus() == ReadAckStatusType.UserStatusType.PENDING) {
                record.setStatus(ReadAckStatusType.UserStatusType.CLOSED);
            }
            record.setClosedTimestamp(now);
            readAckRecordAccessor.update(record);
        }
    }

    /**
     * The readers the read-ack names: its users, and the members of its groups.
     */
    Map<ConfluenceUser, ReadAckAssignmentType> resolveReaders(AbstractPage page, ReadAck readAck, ValueStore valueStore) throws ReadAckException {
        Map<ConfluenceUser, ReadAckAssignmentType> readers = new LinkedHashMap<>();
        if (readAck == null) {
            return readers;
        }
        try {
            for (Condition condition : readAck.getConditions()) {
                if (condition.isNegate() || StringUtils.isBlank(condition.getValue())) {
                    continue;
                }
                if (UserCondition.TYPE.equals(condition.getType())) {
                    for (ConfluenceUser user : usersListResolver.getValueAsUsers(valueStore, page, condition.getValue())) {
                        readers.putIfAbsent(user, ReadAckAssignmentType.USER);
                    }
                } else if (GroupCondition.TYPE.equals(condition.getType())) {
                    for (String group : StringUtils.split(condition.getValue(), ',')) {
                        for (String name : usersListResolver.getUsersFromGroup(group.trim(), null)) {
                            ConfluenceUser user = userAccessor.getUserByName(name);
                            if (user != null) {
                                readers.putIfAbsent(user, ReadAckAssignmentType.GROUP);
                            }
                        }
                    }
                }
            }
        } catch (WorkflowUserException e) {
            throw new ReadAckException(e.getMessage());
        }
        return readers;
    }

    public void saveReadAckConfig(AbstractPage page, ReadAckConfig config) throws ReadAckException {
        StringWriter xml = new StringWriter();
        try {
            JAXB.marshal(config, xml);
        } catch (DataBindingException e) {
            throw new ReadAckException("Cannot store the read confirmation of page " + page.getId() + ": " + e.getMessage());
        }
        propertiesSetManager.setTextProperty(page, READ_ACK_CONFIG_KEY, xml.toString());
    }

    public void removeReadAckConfig(AbstractPage page) {
        propertiesSetManager.removeProperty(page, READ_ACK_CONFIG_KEY);
    }

    /**
     * Marks the read confirmation as overdue.
     */
    public void setReadAckAsOverdue(AbstractPage page, ReadAckConfig config) throws ReadAckException {
        config.status = ReadAckStatusType.PageStatusType.OVERDUE;
        saveReadAckConfig(page, config);
    }

    /**
     * Reminds the readers still pending, unless notifications are suppressed for the page.
     */
    public void sendNotificationOverdue(AbstractPage page) {
        if (!Boolean.TRUE.equals(getSuppressNotificationValue(page))) {
            eventPublisher.publish(new ReadAckOverdueNotificationEvent(this, page));
        }
    }

    /**
     * Whether read confirmation notifications are suppressed for the page; null when never set.
     */
    public Boolean getSuppressNotificationValue(AbstractPage page) {
        String value = propertiesSetManager.getStringProperty(page, READ_ACK_SUPPRESS_KEY);
        return value == null ? null : Boolean.valueOf(value);
    }

    public void setSuppressNotificationValue(AbstractPage page, boolean suppress) {
        propertiesSetManager.setStringProperty(page, READ_ACK_SUPPRESS_KEY, Boolean.toString(suppress));
    }

    /**
     * The user of a record's user key, or null when there is no such user.
     */
    ConfluenceUser getUser(String userKey) {
        return userKey == null ? null : userAccessor.getUserByKey(new UserKey(userKey));
    }

    private ReadAckConfig readConfig(AbstractPage page) throws ReadAckException {
        String xml = propertiesSetManager.getTextProperty(page, READ_ACK_CONFIG_KEY);
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        try {
            return JAXB.unmarshal(new StringReader(xml), ReadAckConfig.class);
        } catch (DataBindingException e) {
            throw new ReadAckException("Cannot read the read confirmation of page " + page.getId() + ": " + e.getMessage());
        }
    }
}
