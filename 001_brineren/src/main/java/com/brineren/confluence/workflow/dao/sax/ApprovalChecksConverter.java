/*
 * Reads and writes approval checks as XML. Parsing runs through SAX callbacks that build one check
 * at a time in fields; writing is static and keeps no state. While a check element is open, each
 * approver and assignment element becomes an object added to that check at once. Required and
 * attachment entries gather in lists that are copied onto the check when it closes, and only then
 * does the check join the result. Text is collected by characters, restarted at every start tag
 * and read when a comment element ends. User keys in the XML and user names in the objects are
 * mapped through PageStateConverter.
 */
package com.brineren.confluence.workflow.dao.sax;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.states.dao.sax.PageStateConverter;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalCheck.AssigneeHistory;
import com.brineren.confluence.workflow.model.ApprovalCheck.AssigneeHistoryType;
import com.brineren.confluence.workflow.model.ApprovalCheck.CheckedAttachment;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts approval checks to XML and back. A history (or any list of checks) is a {@code checks}
 * element holding one {@code check} element per check, oldest first; a single check is a
 * {@code check} element of its own.
 * <pre>
 * &lt;check id="3" name="Review" version="4" stateid="2" approved="true" rejected="false"&gt;
 *   &lt;required user="KEY"/&gt;
 *   &lt;approver user="KEY" date="..." approved="true" role=".." signaturetype="PASSWORD" esignature="otp"&gt;
 *     &lt;comment&gt;..&lt;/comment&gt;
 *   &lt;/approver&gt;
 *   &lt;assignment type="ASSIGNMENT" performer="KEY" date=".." assignee="KEY" role=".." groups=".."&gt;
 *     &lt;comment&gt;..&lt;/comment&gt;
 *   &lt;/assignment&gt;
 *   &lt;attachment id="12345" version="2"/&gt;
 * &lt;/check&gt;
 * </pre>
 * Comments are {@code comment} elements (the DAO repairs unescaped comment text by them). Users are
 * stored by user key and read back as user names. The handler keeps state in fields, so use one
 * instance per document.
 */
public class ApprovalChecksConverter extends DefaultHandler {
    private final UserAccessor userAccessor;
    /**
     * Map handed to PageStateConverter.userName on every user lookup of this instance. reset
     * leaves it alone, so it lasts across all documents read by one handler.
     */
    private final Map<String, String> userNames = new HashMap<>();

    private final List<ApprovalCheck> approvalChecks = new ArrayList<>();
    /**
     * Text of the element being read. It is replaced at each start tag, so after a comment tag it
     * holds only that comment's text.
     */
    private StringBuilder value = new StringBuilder();
    /**
     * The open check, non-null only between its start and end tags; the required approvers and
     * attachments lists follow the same span.
     */
    private ApprovalCheck approvalCheck;
    private List<String> requiredApprovers;
    private List<CheckedAttachment> attachments;
    /**
     * The open approver or assignment, cleared on its own end tag so that a later comment is not
     * given to it.
     */
    private Approver approver;
    private AssigneeHistory assigneeHistory;

    public ApprovalChecksConverter(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * The last check read, or null.
     */
    public ApprovalCheck getApprovalCheck() {
        // For a document holding a single check element this is that check; for a checks list it
        // is the last check closed.
        return approvalChecks.isEmpty() ? null : approvalChecks.get(approvalChecks.size() - 1);
    }

    /**
     * The checks read, in document order; never null.
     */
    public ApprovalCheck[] getApprovalChecks() {
        // Empty when no check element was closed, as with an empty checks element.
        return approvalChecks.toArray(ApprovalCheck.EMPTY_ARRAY);
    }

    /**
     * Clears the parse state but not userNames. startDocument calls it, so one handler can parse
     * several documents in turn without checks from an earlier one leaking in.
     */
    private void reset() {
        approvalChecks.clear();
        value = new StringBuilder();
        approvalCheck = null;
        requiredApprovers = null;
        attachments = null;
        approver = null;
        assigneeHistory = null;
    }

    @Override
    public void startDocument() {
        reset();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Restarting here drops any text of an enclosing element that came before a child tag, so
        // only a comment's own text reaches endElement.
        value = new StringBuilder();
        switch (qName) {
            case "check":
                approvalCheck = new ApprovalCheck(PageStateConverter.getInt(attributes.getValue("id")), attributes.getValue("name"),
                        PageStateConverter.getInt(attributes.getValue("version")), PageStateConverter.getInt(attributes.getValue("stateid")));
                // Boolean.parseBoolean gives false for a missing attribute and for any value other
                // than true in any case, so absent flags read as not approved and not rejected.
                approvalCheck.setApproved(Boolean.parseBoolean(attributes.getValue("approved")));
                approvalCheck.setRejected(Boolean.parseBoolean(attributes.getValue("rejected")));
                // Fresh lists for this check. Outside a check they are null, so stray required or
                // attachment elements are ignored.
                requiredApprovers = new ArrayList<>();
                attachments = new ArrayList<>();
                break;
            case "required":
                // A required element without a user attribute adds nothing.
                if (requiredApprovers != null && attributes.getValue("user") != null) {
                    requiredApprovers.add(getUser(attributes.getValue("user")));
                }
                break;
            case "approver":
                // The comment starts as null and is set when the nested comment element ends. The
                // approver is added to the check now, so that later setting still reaches the same
                // object. An approver outside any check is parsed but kept nowhere.
                approver = new Approver(getUser(attributes.getValue("user")), PageStateConverter.getDate(attributes.getValue("date")), null,
                        Boolean.parseBoolean(attributes.getValue("approved")));
                approver.setRole(attributes.getValue("role"));
                approver.setSignatureType(getSignatureType(attributes.getValue("signaturetype")));
                approver.setESignature(ESignatureCredentials.Credentials.fromString(attributes.getValue("esignature")));
                if (approvalCheck != null) {
                    approvalCheck.addApprover(approver);
                }
                // only written when it differs from the name of the check
                if (attributes.getValue("name") != null) {
                    approver.setName(attributes.getValue("name"));
                }
                break;
            case "assignment":
                // As with approvers, the comment is filled in later and the entry is attached to
                // the open check at once.
                assigneeHistory = new AssigneeHistory(getAssigneeHistoryType(attributes.getValue("type")),
                        getUser(attributes.getValue("performer")), PageStateConverter.getDate(attributes.getValue("date")),
                        getUser(attributes.getValue("assignee")), attributes.getValue("role"), null);
                assigneeHistory.setGroups(attributes.getValue("groups"));
                if (approvalCheck != null) {
                    approvalCheck.addAssigneeHistory(assigneeHistory);
                }
                break;
            case "attachment":
                if (attachments != null) {
                    // A missing id becomes 0, and a malformed one aborts parsing with a
                    // SAXException.
                    attachments.add(new CheckedAttachment(getLong(attributes.getValue("id")), PageStateConverter.getInt(attributes.getValue("version"))));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (qName) {
            case "check":
                if (approvalCheck != null) {
                    // Required approvers and attachments are set only here, so their place among
                    // the check's children does not matter. The check is added to the result only
                    // after this.
                    approvalCheck.setRequiredApprovers(requiredApprovers.toArray(new String[0]));
                    approvalCheck.setCheckedAttachments(attachments);
                    approvalChecks.add(approvalCheck);
                }
                // Clearing the span means elements that come after this check's end tag, before
                // the next check, are not attached to it.
                approvalCheck = null;
                requiredApprovers = null;
                attachments = null;
                break;
            case "approver":
                approver = null;
                break;
            case "assignment":
                assigneeHistory = null;
                break;
            case "comment":
                // The writer nests each comment inside an approver or an assignment, and each is
                // cleared on its own end tag, so at most one is open here. A comment directly
                // under a check is dropped.
                if (assigneeHistory != null) {
                    assigneeHistory.setComment(value.toString());
                } else if (approver != null) {
                    approver.setComment(value.toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several calls, so text is appended rather than
        // replaced.
        value.append(ch, start, length);
    }

    private String getUser(String stored) {
        return PageStateConverter.userName(userAccessor, userNames, stored);
    }

    /**
     * An unknown name is read as no signature.
     */
    private static SignatureType getSignatureType(String value) {
        // EnumUtils.getEnum matches the constant name exactly, case included, and returns the
        // default for null or any other value.
        return EnumUtils.getEnum(SignatureType.class, value, SignatureType.NONE);
    }

    /**
     * An unknown name is read as an assignment.
     */
    private static AssigneeHistoryType getAssigneeHistoryType(String value) {
        return EnumUtils.getEnum(AssigneeHistoryType.class, value, AssigneeHistoryType.ASSIGNMENT);
    }

    private static long getLong(String value) throws SAXException {
        if (value == null) {
            return 0L;
        }
        try {
            // Surrounding spaces are trimmed, so an id of " 12345 " reads as 12345.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new SAXException(e);
        }
    }

    /**
     * A check as a {@code check} element; null gives null.
     */
    public static String convertToXml(ApprovalCheck approvalCheck) {
        if (approvalCheck == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // A fresh user key map for this single check.
        appendCheck(sb, approvalCheck, new HashMap<>());
        return sb.toString();
    }

    /**
     * Checks as a {@code checks} element, in the order given; null gives null.
     */
    public static String convertToXml(ApprovalCheck[] approvalChecks) {
        if (approvalChecks == null) {
            return null;
        }
        // One user key map for the whole call, passed to every PageStateConverter.userKey lookup,
        // so a user appearing in several checks goes through the same map.
        Map<String, String> userKeys = new HashMap<>();
        StringBuilder sb = new StringBuilder("<checks>");
        for (ApprovalCheck approvalCheck : approvalChecks) {
            // Null entries are skipped, so reading the result back can give fewer checks than the
            // array held.
            if (approvalCheck != null) {
                appendCheck(sb, approvalCheck, userKeys);
            }
        }
        return sb.append("</checks>").toString();
    }

    private static void appendCheck(StringBuilder sb, ApprovalCheck check, Map<String, String> userKeys) {
        sb.append("<check");
        PageStateConverter.attribute(sb, "id", Integer.toString(check.getId()));
        PageStateConverter.attribute(sb, "name", check.getName());
        PageStateConverter.attribute(sb, "version", Integer.toString(check.getVersion()));
        PageStateConverter.attribute(sb, "stateid", Integer.toString(check.getStateId()));
        PageStateConverter.attribute(sb, "approved", Boolean.toString(check.isApproved()));
        PageStateConverter.attribute(sb, "rejected", Boolean.toString(check.isRejected()));
        sb.append('>');
        // Null names are skipped, and when reading back, required elements without a user are
        // ignored as well.
        for (String required : check.getRequiredApprovers()) {
            if (required != null) {
                sb.append("<required");
                PageStateConverter.attribute(sb, "user", PageStateConverter.userKey(required, userKeys));
                sb.append("/>");
            }
        }
        // Children are always written in the order required, approver, assignment, attachment,
        // though the reader accepts them in any order.
        for (Approver approver : check.getApprovers()) {
            sb.append("<approver");
            PageStateConverter.attribute(sb, "user", PageStateConverter.userKey(approver.getUser(), userKeys));
            PageStateConverter.attribute(sb, "date", PageStateConverter.formatDate(approver.getDate()));
            PageStateConverter.attribute(sb, "approved", Boolean.toString(approver.isApproved()));
            PageStateConverter.attribute(sb, "role", approver.getRole());
            // When reading back, an absent or unrecognised signature type becomes NONE.
            PageStateConverter.attribute(sb, "signaturetype", approver.getSignatureType() != null ? approver.getSignatureType().name() : null);
            PageStateConverter.attribute(sb, "esignature", approver.getESignature() != null ? approver.getESignature().getValue() : null);
            // Objects.equals treats two nulls as equal, so when both names are null no name
            // attribute is written.
            if (!Objects.equals(approver.getName(), check.getName())) {
                PageStateConverter.attribute(sb, "name", approver.getName());
            }
            sb.append('>');
            PageStateConverter.element(sb, "comment", approver.getComment());
            sb.append("</approver>");
        }
        for (AssigneeHistory history : check.getAssigneeHistory()) {
            sb.append("<assignment");
            // The type must be non-null here. When reading back, an unknown type name becomes
            // ASSIGNMENT.
            PageStateConverter.attribute(sb, "type", history.getType().name());
            PageStateConverter.attribute(sb, "performer", PageStateConverter.userKey(history.getPerformer(), userKeys));
            PageStateConverter.attribute(sb, "date", PageStateConverter.formatDate(history.getDate()));
            PageStateConverter.attribute(sb, "assignee", PageStateConverter.userKey(history.getAssignee(), userKeys));
            PageStateConverter.attribute(sb, "role", history.getRolename());
            PageStateConverter.attribute(sb, "groups", history.getGroups());
            sb.append('>');
            PageStateConverter.element(sb, "comment", history.getComment());
            sb.append("</assignment>");
        }
        for (CheckedAttachment attachment : check.getAttachments()) {
            sb.append("<attachment");
            PageStateConverter.attribute(sb, "id", Long.toString(attachment.getId()));
            PageStateConverter.attribute(sb, "version", Integer.toString(attachment.getVersion()));
            sb.append("/>");
        }
        sb.append("</check>");
    }
}
