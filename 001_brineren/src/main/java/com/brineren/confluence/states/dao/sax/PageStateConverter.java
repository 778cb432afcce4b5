/*
 * Turns page state histories into XML text and back, with user names written as user keys. On the
 * writing side, static methods walk a state or list of states: appendState calls appendTask,
 * appendAssignment and appendDueDates, and attribute, element and escape emit the markup. On the
 * reading side, extractFromXml runs a SAX parse with this object as handler. startElement builds
 * model objects, endElement attaches finished tasks and states and closes them, and characters
 * collects element text. A stack of open activities decides which object a comment element belongs
 * to, so element nesting, not position, links comments to their owners.
 */
package com.brineren.confluence.states.dao.sax;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.dao.DaoHelper;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts page states to XML and back. A history is a {@code states} element holding one
 * {@code state} element per state; a single state is a {@code state} element of its own.
 * <pre>
 * &lt;state id="2" name="Review" performer="KEY" date="..." version="3" final="final" reason="ADMIN_OVERRIDE"
 *        colour="#ff0000" taskable="true" assignable="true" versionscompleted="false"&gt;
 *   &lt;description&gt;..&lt;/description&gt; &lt;comment&gt;..&lt;/comment&gt;
 *   &lt;assignment performer=".." date=".." assignee=".." role=".." groups=".." duedate=".."&gt;&lt;comment/&gt;&lt;/assignment&gt;
 *   &lt;timer name=".." duedate=".." fired=".." active="true"/&gt;
 *   &lt;currentduedate performer=".." date=".." duedate=".." expirytriggered="false"/&gt; &lt;duedate .../&gt;
 *   &lt;attachment id=".." version=".."/&gt;
 *   &lt;tasks&gt;&lt;task id="1" name=".." type="default" performer=".." date=".."&gt;
 *     &lt;comment/&gt; &lt;assignment/&gt; &lt;completion performer=".." date=".." outcome=".."/&gt;
 *     &lt;deletion performer=".." date=".."/&gt; &lt;currentduedate/&gt; &lt;duedate/&gt;
 *   &lt;/task&gt;&lt;/tasks&gt;
 *   &lt;deletedtasks&gt;...&lt;/deletedtasks&gt;
 * &lt;/state&gt;
 * </pre>
 * Users are stored by user key and read back as user names. The handler keeps state in fields, so
 * use one instance per document.
 */
public class PageStateConverter extends DefaultHandler {
    private static final Logger log = LoggerFactory.getLogger(PageStateConverter.class);

    /**
     * The same pattern is used by formatDate and getDate, so milliseconds and the zone offset
     * survive a round trip; both create a new SimpleDateFormat per call, so no formatter instance
     * is shared between threads.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private final UserAccessor userAccessor;
    /**
     * Cache from stored user key to user name, filled by userName; extractFromXml does not clear
     * it, so lookups carry over to later documents read with the same instance.
     */
    private final Map<String, String> userNames = new HashMap<>();

    private final List<PageState> pageStates = new ArrayList<>();
    /**
     * Open elements that can own a comment (state, task, assignment, completion, deletion, due
     * date records), innermost on top; every case that pushes in startElement has a matching pop
     * in endElement.
     */
    private final Deque<Activity> activities = new ArrayDeque<>();
    /**
     * Text of the element being read, reset at each start tag, so it holds only the text since the
     * latest opened element.
     */
    private StringBuilder value = new StringBuilder();
    private PageState pageState;
    private PageTask task;
    /**
     * True between the deletedtasks start and end tags, so a closing task goes to the deleted list
     * instead of the live one.
     */
    private boolean inDeletedTasks;

    public PageStateConverter(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * Parses the XML; a document that cannot be parsed is logged and gives no states.
     */
    public void extractFromXml(String xml) {
        // Every piece of parse state is reset so an earlier call, including one that failed
        // halfway, leaves nothing behind.
        pageStates.clear();
        activities.clear();
        pageState = null;
        task = null;
        inDeletedTasks = false;
        // A null document leaves an empty list, so getPageState returns null.
        if (xml == null) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            // The parser does not resolve external general or parameter entities, so stored text
            // cannot make it read outside content.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("Error reading page states: " + xml, e);
            } else {
                log.error("Error reading page states", e);
            }
            // A document that fails partway yields no states at all rather than a partial list.
            pageStates.clear();
        }
    }

    /**
     * The last state read, or null.
     */
    public PageState getPageState() {
        return pageStates.isEmpty() ? null : pageStates.get(pageStates.size() - 1);
    }

    /**
     * The states read, in document order.
     */
    public List<PageState> getPageStates() {
        // This is the handler's own list, so the next extractFromXml call clears what an earlier
        // caller holds.
        return pageStates;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        value = new StringBuilder();
        switch (qName) {
            case "state":
                // Missing id or version read as 0 through getInt, and missing boolean attributes
                // read as false, because Boolean.parseBoolean(null) is false.
                pageState = new PageState(attributes.getValue("name"), getUser(attributes.getValue("performer")),
                        getDate(attributes.getValue("date")));
                pageState.setId(getInt(attributes.getValue("id")));
                pageState.setVersion(getInt(attributes.getValue("version")));
                pageState.setFinalStatus(attributes.getValue("final"));
                pageState.setStateChangeReason(StateChangeReason.parse(attributes.getValue("reason")));
                pageState.setColour(attributes.getValue("colour"));
                pageState.setTaskable(Boolean.parseBoolean(attributes.getValue("taskable")));
                pageState.setAssignable(Boolean.parseBoolean(attributes.getValue("assignable")));
                pageState.setVersionsCompleted(Boolean.parseBoolean(attributes.getValue("versionscompleted")));
                // Pushed so a comment directly inside the state, outside any task or assignment,
                // is set on the state.
                activities.push(pageState);
                break;
            case "deletedtasks":
                inDeletedTasks = true;
                break;
            case "task":
                // When parse gives null for a missing or unknown type, the task falls back to
                // TaskType.DEFAULT.
                TaskType type = TaskType.parse(attributes.getValue("type"));
                task = new PageTask(getUser(attributes.getValue("performer")), attributes.getValue("name"),
                        type != null ? type : TaskType.DEFAULT, getDate(attributes.getValue("date")));
                task.setId(getInt(attributes.getValue("id")));
                activities.push(task);
                break;
            case "assignment":
                Assignment assignment = new Assignment(getUser(attributes.getValue("performer")), getDate(attributes.getValue("date")),
                        getUser(attributes.getValue("assignee")), attributes.getValue("role"), attributes.getValue("groups"),
                        getDate(attributes.getValue("duedate")));
                // An open task takes the assignment before the state does; with neither open, it
                // is only pushed, so its comment has somewhere to go and is then dropped.
                if (task != null) {
                    task.addAssignment(assignment);
                } else if (pageState != null) {
                    pageState.addAssignment(assignment);
                }
                activities.push(assignment);
                break;
            case "completion":
                TaskCompletion completion = new TaskCompletion(getUser(attributes.getValue("performer")),
                        getDate(attributes.getValue("date")), attributes.getValue("outcome"));
                // A completion or deletion outside a task is not kept; it is pushed only to
                // balance the pop in endElement.
                if (task != null) {
                    task.complete(completion);
                }
                activities.push(completion);
                break;
            case "deletion":
                DeletionActivity deletion = new DeletionActivity(getUser(attributes.getValue("performer")), getDate(attributes.getValue("date")));
                if (task != null) {
                    task.setDeletion(deletion);
                }
                activities.push(deletion);
                break;
            case "duedate":
            case "currentduedate":
                DueDateRecord record = new DueDateRecord(getUser(attributes.getValue("performer")), getDate(attributes.getValue("date")),
                        getDate(attributes.getValue("duedate")));
                record.setExpiryTriggered(Boolean.parseBoolean(attributes.getValue("expirytriggered")));
                // The element name alone decides whether the record becomes the current due date
                // or a history entry.
                addDueDateRecord(record, "currentduedate".equals(qName));
                activities.push(record);
                break;
            case "timer":
                // Timers and attachments are not pushed because endElement has no case for them
                // and would never pop them; their comments are not read.
                if (pageState != null) {
                    pageState.getTimers().add(new PageStateTimer(attributes.getValue("name"), getDate(attributes.getValue("duedate")),
                            getDate(attributes.getValue("fired")), Boolean.parseBoolean(attributes.getValue("active"))));
                }
                break;
            case "attachment":
                if (pageState != null) {
                    pageState.addAttachmentVersion(attributes.getValue("id"), getInt(attributes.getValue("version")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (qName) {
            case "state":
                // Popping the state returns the stack to empty for the next state element; the
                // state joins the result list only when its end tag is reached.
                activities.pop();
                pageStates.add(pageState);
                pageState = null;
                break;
            case "deletedtasks":
                inDeletedTasks = false;
                break;
            case "task":
                activities.pop();
                // A task outside any state is dropped; inside one it goes to the deleted list or,
                // through addWithoutSettingId, to the live list.
                if (pageState != null) {
                    if (inDeletedTasks) {
                        pageState.getPageTasks().addDeletedTask(task);
                    } else {
                        pageState.getPageTasks().addWithoutSettingId(task);
                    }
                }
                // Clearing the task makes later assignments and due date records in the same state
                // attach to the state.
                task = null;
                break;
            case "assignment":
            case "completion":
            case "deletion":
            case "duedate":
            case "currentduedate":
                activities.pop();
                break;
            case "comment":
                // For example, in
                // <task><assignment><comment>x</comment></assignment><comment>y</comment></task>,
                // x goes to the assignment on top of the stack, and after its pop, y goes to the
                // task.
                if (!activities.isEmpty()) {
                    activities.peek().setComment(value.toString());
                }
                break;
            case "description":
                if (pageState != null) {
                    pageState.setDescription(value.toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may deliver one text node in several chunks, so they are appended, not
        // assigned.
        value.append(ch, start, length);
    }

    /**
     * Due date records belong to the task being read, else to the state. A current record equal to
     * the last history record is the same object, as it was when written.
     */
    private void addDueDateRecord(DueDateRecord record, boolean current) {
        // The writer emits currentduedate before the duedate history, so by the time a history
        // record is read the current one is already set and sameAsCurrent can match it.
        if (task != null) {
            if (current) {
                task.setCurrentDueDate(record);
            } else {
                task.addDueDateHistory(sameAsCurrent(record, task.getCurrentDueDate()));
            }
        } else if (pageState != null) {
            if (current) {
                pageState.setCurrentDueDate(record);
            } else {
                pageState.addDueDateHistory(sameAsCurrent(record, pageState.getCurrentDueDate()));
            }
        }
    }

    private static DueDateRecord sameAsCurrent(DueDateRecord record, DueDateRecord current) {
        // The match uses equals, so a history entry equal to the current record is replaced by
        // that same object and shares later changes made through either one.
        return current != null && current.equals(record) ? current : record;
    }

    private String getUser(String stored) {
        return userName(userAccessor, userNames, stored);
    }

    /**
     * Stored keys are read back as user names; a value that is no user key (a workflows user, a
     * name) stays as it is. Each handler keeps the names it looked up in the given map.
     */
    public static String userName(UserAccessor userAccessor, Map<String, String> userNames, String stored) {
        // A null value gives null, and without an accessor the stored text is returned as it
        // stands.
        if (stored == null || userAccessor == null) {
            return stored;
        }
        // Keys with no matching user are cached too, mapped to themselves, so each stored value
        // reaches the accessor at most once per map.
        return userNames.computeIfAbsent(stored, key -> {
            ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(key));
            return user != null ? user.getName() : key;
        });
    }

    public static int getInt(String value) throws SAXException {
        // A missing value reads as 0 and " 3 " reads as 3 after trimming; "abc" becomes a
        // SAXException, which ends the parse and empties the result in extractFromXml.
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SAXException(e);
        }
    }

    public static Date getDate(String value) throws SAXException {
        // An empty or missing attribute reads as no date; text not in DATE_FORMAT aborts the whole
        // parse like a bad number.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new SAXException(e);
        }
    }

    /**
     * A state as a {@code state} element; null gives null.
     */
    public static String convertToXml(PageState pageState) {
        if (pageState == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // A single state gets its own key cache, which is discarded after the call.
        appendState(sb, pageState, new HashMap<>());
        return sb.toString();
    }

    /**
     * A history as a {@code states} element; null gives null.
     */
    public static String convertToXml(List<PageState> pageStates) {
        if (pageStates == null) {
            return null;
        }
        // One cache serves the whole history, so a user who appears in many states is converted
        // once.
        Map<String, String> userKeys = new HashMap<>();
        StringBuilder sb = new StringBuilder("<states>");
        for (PageState pageState : pageStates) {
            // Null entries are skipped, so the output can hold fewer state elements than the list
            // has entries.
            if (pageState != null) {
                appendState(sb, pageState, userKeys);
            }
        }
        return sb.append("</states>").toString();
    }

    private static void appendState(StringBuilder sb, PageState state, Map<String, String> userKeys) {
        sb.append("<state");
        // Each attribute with a null value is left out, and the reader turns an absent attribute
        // into null, 0 or false.
        attribute(sb, "id", Integer.toString(state.getId()));
        attribute(sb, "name", state.getState());
        attribute(sb, "performer", userKey(state.getPerformer(), userKeys));
        attribute(sb, "date", formatDate(state.getDate()));
        attribute(sb, "version", Integer.toString(state.getVersion()));
        attribute(sb, "final", state.getFinalStatus());
        // The reason is written by enum name; the reader turns it back with
        // StateChangeReason.parse.
        attribute(sb, "reason", state.getStateChangeReason() != null ? state.getStateChangeReason().name() : null);
        attribute(sb, "colour", state.getColour());
        attribute(sb, "taskable", Boolean.toString(state.isTaskable()));
        attribute(sb, "assignable", Boolean.toString(state.isAssignable()));
        attribute(sb, "versionscompleted", Boolean.toString(state.isVersionsCompleted()));
        // The start tag is closed before any child elements are written.
        sb.append('>');
        element(sb, "description", state.getDescription());
        element(sb, "comment", state.getComment());
        for (Assignment assignment : state.getAssignments()) {
            appendAssignment(sb, assignment, userKeys);
        }
        for (PageStateTimer timer : state.getTimers()) {
            sb.append("<timer");
            attribute(sb, "name", timer.getName());
            attribute(sb, "duedate", formatDate(timer.getDueDate()));
            attribute(sb, "fired", formatDate(timer.getFired()));
            attribute(sb, "active", Boolean.toString(timer.isActive()));
            sb.append("/>");
        }
        // The current due date must come before the history for the reader's identity match in
        // addDueDateRecord to work.
        appendDueDates(sb, state.getCurrentDueDate(), state.getDueDateHistory(), userKeys);
        for (PageState.PageStateAttachment attachment : state.getAttachmentVersions()) {
            sb.append("<attachment");
            attribute(sb, "id", attachment.getAttachmentId());
            attribute(sb, "version", Integer.toString(attachment.getVersion()));
            sb.append("/>");
        }
        // The tasks element is always written, even when it is empty; deletedtasks is written only
        // when there is at least one deleted task.
        sb.append("<tasks>");
        if (state.getPageTasks().getTasks() != null) {
            for (PageTask task : state.getPageTasks().getTasks()) {
                appendTask(sb, task, userKeys);
            }
        }
        sb.append("</tasks>");
        if (state.getPageTasks().getDeletedTasks() != null && !state.getPageTasks().getDeletedTasks().isEmpty()) {
            sb.append("<deletedtasks>");
            for (PageTask task : state.getPageTasks().getDeletedTasks()) {
                appendTask(sb, task, userKeys);
            }
            sb.append("</deletedtasks>");
        }
        sb.append("</state>");
    }

    private static void appendTask(StringBuilder sb, PageTask task, Map<String, String> userKeys) {
        sb.append("<task");
        attribute(sb, "id", Integer.toString(task.getId()));
        attribute(sb, "name", task.getName());
        // The type is written by getName and read back by TaskType.parse; a null type is omitted
        // and later reads as TaskType.DEFAULT.
        attribute(sb, "type", task.getType() != null ? task.getType().getName() : null);
        attribute(sb, "performer", userKey(task.getPerformer(), userKeys));
        attribute(sb, "date", formatDate(task.getDate()));
        sb.append('>');
        element(sb, "comment", task.getComment());
        for (Assignment assignment : task.getAssignments()) {
            appendAssignment(sb, assignment, userKeys);
        }
        if (task.getCompletions() != null) {
            for (TaskCompletion completion : task.getCompletions()) {
                sb.append("<completion");
                attribute(sb, "performer", userKey(completion.getPerformer(), userKeys));
                attribute(sb, "date", formatDate(completion.getDate()));
                attribute(sb, "outcome", completion.getOutcome());
                // Completions and deletions get a full end tag instead of self-closing, so a
                // nested comment can be read back onto them.
                sb.append('>');
                element(sb, "comment", completion.getComment());
                sb.append("</completion>");
            }
        }
        if (task.getDeletion() != null) {
            DeletionActivity deletion = task.getDeletion();
            sb.append("<deletion");
            attribute(sb, "performer", userKey(deletion.getPerformer(), userKeys));
            attribute(sb, "date", formatDate(deletion.getDate()));
            sb.append('>');
            element(sb, "comment", deletion.getComment());
            sb.append("</deletion>");
        }
        appendDueDates(sb, task.getCurrentDueDate(), task.getDueDateHistory(), userKeys);
        sb.append("</task>");
    }

    private static void appendAssignment(StringBuilder sb, Assignment assignment, Map<String, String> userKeys) {
        sb.append("<assignment");
        attribute(sb, "performer", userKey(assignment.getPerformer(), userKeys));
        attribute(sb, "date", formatDate(assignment.getDate()));
        attribute(sb, "assignee", userKey(assignment.getAssignee(), userKeys));
        attribute(sb, "role", assignment.getRolename());
        attribute(sb, "groups", assignment.getGroups());
        attribute(sb, "duedate", formatDate(assignment.getDueDate()));
        sb.append('>');
        element(sb, "comment", assignment.getComment());
        sb.append("</assignment>");
    }

    private static void appendDueDates(StringBuilder sb, DueDateRecord current, List<DueDateRecord> history, Map<String, String> userKeys) {
        // A missing current record writes nothing, and a null history writes no duedate elements.
        if (current != null) {
            appendDueDate(sb, "currentduedate", current, userKeys);
        }
        if (history != null) {
            for (DueDateRecord record : history) {
                appendDueDate(sb, "duedate", record, userKeys);
            }
        }
    }

    private static void appendDueDate(StringBuilder sb, String name, DueDateRecord record, Map<String, String> userKeys) {
        sb.append('<').append(name);
        attribute(sb, "performer", userKey(record.getPerformer(), userKeys));
        attribute(sb, "date", formatDate(record.getDate()));
        attribute(sb, "duedate", formatDate(record.getDueDate()));
        attribute(sb, "expirytriggered", Boolean.toString(record.isExpiryTriggered()));
        sb.append('>');
        element(sb, "comment", record.getComment());
        sb.append("</").append(name).append('>');
    }

    /**
     * User names are stored as user keys, when the host knows the user.
     */
    public static String userKey(String userName, Map<String, String> userKeys) {
        // When the container has no userAccessor component, names are stored as they are; reading
        // them back then also keeps them unchanged.
        if (userName == null || ContainerManager.getComponent("userAccessor") == null) {
            return userName;
        }
        // Otherwise, conversion to a key and its caching in userKeys are left to
        // DaoHelper.getUserNameOrKey.
        return DaoHelper.getUserNameOrKey(userName, userKeys);
    }

    public static String formatDate(Date date) {
        // A null date stays null, so attribute omits it instead of writing an empty value.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static void attribute(StringBuilder sb, String name, String value) {
        // Skipping nulls keeps a missing value distinct from an empty string: "" writes name=""
        // and is read back as "", but getDate treats "" as no date.
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    public static void element(StringBuilder sb, String name, String value) {
        if (value != null) {
            // A null value writes no element; an empty string writes an empty element, which
            // endElement reads back as "".
            sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    /**
     * Escapes the XML markup characters; line breaks and tabs are kept as character references so
     * attribute values keep them too. Characters XML cannot hold are dropped.
     */
    public static String escape(String text) {
        // The text must not be null; attribute and element check for null before calling this.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                // For example, "a\nb" becomes "a&#10;b", which a parser gives back as a line break
                // instead of the space a literal newline in an attribute would become.
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default:
                    if (c >= 0x20 || Character.isSurrogate(c)) {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
