/*
 * Turns one activity record into one CSV row of the page activity report. processEntry casts the
 * generic entry to Activity and writes cells in a fixed order: a precise timestamp, the first
 * actor, all actors for page actions, an action category and description, the version and the id
 * of that version's page, and the joined comments, then ends the line. Descriptions come from
 * localized message keys filled with names, roles and formatted dates, with HTML tags stripped.
 * The page manager is used only to look up another version of the page, and that lookup is skipped
 * when the inherited skip flag is set.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings({"findbugs:NS_DANGEROUS_NON_SHORT_CIRCUIT"})
public class PageActivityCsvEntryProcessorAO extends PageActivityCsvProcessor {
    // Used only by the version column, to find the page object for the activity's target version.
    private final PageManager pageManager;
    // Three formats are in play: a precise server date-time for the first column, server time
    // inside the description texts, and an expiry format for due dates.
    private final ReportDateFormatter dateFormatter;

    // The resolver goes to the parent class, which supplies getI18nText and the signature-mode
    // formatters used below.
    public PageActivityCsvEntryProcessorAO(final PageManager pageManager, ReportDateFormatter dateFormatter, I18nResolver i18nResolver) {
        super(i18nResolver);

        this.pageManager = pageManager;
        this.dateFormatter = dateFormatter;
    }

    // The entry must be an Activity, or the cast throws ClassCastException. Cell order is
    // timestamp, first user, page users, action category and description, version, old page id,
    // comments; processEntry is the only method here that calls newLine.
    @Override
    @SuppressWarnings("findbugs:IS2_INCONSISTENT_SYNC")
    public <E> void processEntry(CSVBuilder csv, AbstractPage page, E entry) {
        Activity activity = (Activity)entry;

        // The moment is passed to new Date(long), so it is read as epoch milliseconds.
        final String formattedDate = dateFormatter.formatServerDateTimePrecise(new Date(activity.getMoment()));

        csv.addCell(formattedDate);

        final List<Actor> actors = activity.getAction().getActors();
        
        // If any actor carries the anonymous marker, the whole list collapses to the single
        // localized anonymous label and the other names are dropped; for example actors [alice,
        // com.brineren.anonymous] give just the label, while [alice, bob] give both names.
        final List<String> usernames = actors.stream().anyMatch(s -> "com.brineren.anonymous".equals(s.getName())) ?
        	Collections.singletonList(getI18nText("com.brineren.activity.report.csvexport.anonymous")) :
        		actors.stream().map(Actor::getName).collect(Collectors.toList());

        
        // The anonymous branch always yields one element, but the name branch yields none for an
        // empty actor list, and get(0) then throws IndexOutOfBoundsException.
        csv.addCell(usernames.get(0));
        
        // Only PAGE actions list every user, joined by commas; other action types keep the column
        // with an empty cell.
        if (ActionType.Type.PAGE.equals(activity.getAction().getActionType().getType())) {
            csv.addCell(String.join(",", usernames));
        } else {
            csv.addCell("");
        }

        // The order of these three calls fixes the column order of the remaining cells.
        addActionContent(csv, activity);
        addVersionContent(csv, page, activity);
        addActionDetailsContent(csv, activity);

        csv.newLine();
    }

    /**
     * Adds version content column
     */
    private void addVersionContent(CSVBuilder csv, AbstractPage page, Activity activity) {
        // Both cells are always written. A null target or a version of -1 leaves the version
        // blank, so the cell is just "v"; version 4 gives "v4".
        String versionStr = "";
        String oldPageId = "";
        if (activity.getTarget() != null) {
            int version = activity.getTarget().getTargetVersion();
            if (version != -1) {
                versionStr = String.valueOf(version);

                // When the inherited skip flag is set, no page lookup happens and the old page id
                // cell stays empty even though the version is known.
                if (!isSkipOtherVersion()) {
                    // If no such version exists, the old page id stays empty.
                    final ContentEntityObject oldPage = pageManager.getOtherVersion(page, version);

                    if (oldPage != null) {
                        // The id of the page object that stores that version, not the id of the
                        // page being reported.
                        oldPageId = String.valueOf(oldPage.getId());
                    }
                }
            }
        }
        csv.addCell("v" + versionStr);
        csv.addCell(oldPageId);
    }

    /**
     * Adds action details content column
     */
    private void addActionDetailsContent(CSVBuilder csv, Activity activity) {
        // Only comment-like detail types are collected; any other detail type is ignored. A null
        // action or null details produce an empty cell.
        final List<String> comments = new ArrayList<>();

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null) {
            for (ActionDetail actionDetail : activity.getAction().getActionDetails()) {
                switch (actionDetail.getType()) {
                    case STATE_COMMENT:
                    case APPROVAL_COMMENT:
                    case TASK_COMMENT:
                    case TASK_DESCRIPTION:
                    case PAGE_COMMENT:
                    case PAGE_VERSION_COMMENT:
                        comments.add(PageActivityEntryProcessor.removeHtmlTags(actionDetail.getValue()));
                        break;
                    default:
                        break;
                }
            }
        }

        // Each value has its HTML tags stripped before joining; for example details "<p>ok</p>"
        // and "fine" give the cell "ok,fine".
        csv.addCell(comments.stream().collect(Collectors.joining(",")));
    }

    /**
     * Adds action column.
     */
    private void addActionContent(CSVBuilder csv, Activity activity) {
        // PAGE and COMMENT share one handler. A type not listed here writes no cells at all, so
        // this step may add zero cells as well as two.
        ActionType actionType = activity.getAction().getActionType();
        switch (actionType.getType()) {
            case PAGE:
            case COMMENT:
                addPageFileContent(csv, activity);
                break;
            case APPROVAL:
                addApprovalFileContent(csv, activity);
                break;
            case STATE:
                addStateFileContent(csv, activity);
                break;
            case TASK:
                addTaskFileContent(csv, activity);
                break;
            case READ_CONFIRMATION:
                addReadAckFileContent(csv, activity);
                break;
            default:
                break;
        }
    }

    /**
     * Adds page/comment action column
     */
    private void addPageFileContent(CSVBuilder csv, Activity activity) {
        ActionType actionType = activity.getAction().getActionType();
        // COMMENT is tested first because it shares the handler with PAGE; its subtype is not
        // looked at.
        if (actionType.getType() == ActionType.Type.COMMENT) {
            csv.addCell("comment");

            csv.addCell(
                    PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.task.commented", getFormattedDate(activity))));
        } else {
            // Only the created and updated subtypes write cells; any other page subtype writes
            // none.
            switch (actionType.getSubtype()) {
                case PAGE_CREATED:
                    csv.addCell("modification");

                    csv.addCell(
                            PageActivityEntryProcessor.removeHtmlTags(
                                    getI18nText("com.brineren.activity.report.created", getFormattedDate(activity))));
                    break;
                case PAGE_UPDATED:
                    csv.addCell("modification");

                    csv.addCell(
                            PageActivityEntryProcessor.removeHtmlTags(
                                    getI18nText("com.brineren.activity.report.modified", getFormattedDate(activity))));
                    break;
                default:
                    //nothing needed
            }
        }
    }

    /**
     * Adds approval related action column
     */
    private void addApprovalFileContent(CSVBuilder csv, Activity activity) {
        ActionDetails details = activity.getAction().getActionDetails();
        // The role is read once and chooses between the keys with and without a role argument for
        // the approved, rejected and assigned cases.
        String role = details.getDetail(ActionDetailType.APPROVAL_ROLE).getValue();
        ActionType actionType = activity.getAction().getActionType();
        switch (actionType.getSubtype()) {
            case APPROVAL_APPROVED:
                csv.addCell("approval");
                if (role != null) {
                    // The role key takes the role as a fourth argument after approval name, date
                    // and signature mode.
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.approval.approved.role",
                                    details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                                    getFormattedDate(activity), getSignatureMode(details), role)));
                } else {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.approval.approved",
                                    details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                                    getFormattedDate(activity), getSignatureMode(details))));
                }
                break;
            case APPROVAL_REJECTED:
                csv.addCell("approval");
                if (role != null) {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.approval.rejected.role",
                                    details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                                    getFormattedDate(activity), getSignatureMode(details), role)));
                } else {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.approval.rejected",
                            details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                            getFormattedDate(activity), getSignatureMode(details))));
                }
                break;
            case APPROVAL_ASSIGNED:

                // The assigned participants are joined by commas before the anonymous marker is
                // replaced.
                List<Actor> approvalAssignedUsers = details.getDetailParticipants(ActionDetailType.APPROVAL_USER_ASSIGNED);
                String approvalAssignedUserNames = approvalAssignedUsers.stream()
                    .map(Actor::getName)
                    .collect(Collectors.joining(","));
                
                // replace swaps every occurrence of the marker, so "bob,com.brineren.anonymous"
                // becomes "bob," followed by the localized anonymous label.
                if(approvalAssignedUserNames.contains("com.brineren.anonymous")) {
                	approvalAssignedUserNames = approvalAssignedUserNames.replace("com.brineren.anonymous",getI18nText("com.brineren.activity.report.csvexport.anonymous"));
                }
                
                csv.addCell("approval-assignment");
                if (role != null) {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.approval.assigned.role",
                                    details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                                    approvalAssignedUserNames,
                                    getFormattedDate(activity), role)));
                } else {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("com.brineren.activity.report.approval.assigned",
                            details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                            approvalAssignedUserNames,
                            getFormattedDate(activity))));
                }
                break;
            case APPROVAL_UNASSIGNED:
                // Unlike the other approval subtypes, unassignment has a single message key, so
                // the role is not shown even when present.
                List<Actor> unassignedUsers = details.getDetailParticipants(ActionDetailType.APPROVAL_USER_UNASSIGNED);
                String unassignedUserNames = unassignedUsers.stream()
                    .map(Actor::getName)
                    .collect(Collectors.joining(","));
                
                if(unassignedUserNames.contains("com.brineren.anonymous")) {
                	unassignedUserNames = unassignedUserNames.replace("com.brineren.anonymous",getI18nText("com.brineren.activity.report.csvexport.anonymous"));
                }
                
                csv.addCell("approval-unassignment");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.approval.unassigned",
                                details.getDetailValue(ActionDetailType.APPROVAL_NAME),
                                unassignedUserNames,
                                getFormattedDate(activity))));
                break;
            default:
                //no default
        }
    }

    /**
     * Adds state related action column
     */
    private void addStateFileContent(CSVBuilder csv, Activity activity) {
        ActionDetails details = activity.getAction().getActionDetails();
        ActionType actionType = activity.getAction().getActionType();
        switch (actionType.getSubtype()) {
            // Every state subtype reads STATE_NAME; the category is "state" for transitions,
            // overrides and initialisation, and a due-date category for expiry events.
            case STATE_TRANSITION:
                csv.addCell("state");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.changed-state",
                        details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity))));
                break;
            case STATE_OVERRIDE:
                csv.addCell("state");
                // Override and initialisation reuse the changed-state text and append the
                // localized reason in parentheses; tag stripping runs over the combined string.
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.changed-state",
                        details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity)) + " ("
                                + getI18nText(StateChangeReason.ADMIN_OVERRIDE.getI18nName()) + ")"));
                break;
            case STATE_INIT:
                csv.addCell("state");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.changed-state",
                        details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity)) + " ("
                                + getI18nText(StateChangeReason.SPACE_INITIALISE.getI18nName()) + ")"));
                break;
            case STATE_EXPIRED:
                csv.addCell("duedaterecordexpiry");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.state-expired",
                        details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity))));
                break;
            case STATE_EXPIRY_UPDATE:
                csv.addCell("duedaterecord");
                // NEW_EXPIRY_DATE is parsed as epoch milliseconds with Long.parseLong; a null or
                // non-numeric value throws NumberFormatException and the row is not finished.
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.dueDateRecord.state",
                        details.getDetailValue(ActionDetailType.STATE_NAME),
                        getFormattedDueDate(new Date(Long.parseLong(details.getDetailValue(
                                ActionDetailType.NEW_EXPIRY_DATE)))), getFormattedDate(activity))));
                break;
            case STATE_EXPIRY_REMOVED:
                csv.addCell("duedaterecord");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.dueDateRecord.state.remove",
                        details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity))));
                break;
            default:
                //no default
        }
    }

    /**
     * Adds task related action column
     */
    private void addTaskFileContent(CSVBuilder csv, Activity activity) {
        ActionDetails details = activity.getAction().getActionDetails();
        // The name is always wrapped in single quotes; a null value becomes the text 'null'.
        String taskName = "'" + details.getDetailValue(ActionDetailType.TASK_NAME) + "'";
        ActionType actionType = activity.getAction().getActionType();
        switch (actionType.getSubtype()) {
            case TASK_ASSIGNMENT:
                // Assigned task users are joined by commas and passed as the second message
                // argument after the quoted task name.
                List<Actor> assignedUsers = details.getDetailParticipants(ActionDetailType.TASK_USER_ASSIGNED);
                String assignedUserNames = assignedUsers.stream()
                    .map(Actor::getName)
                    .collect(Collectors.joining(","));
                csv.addCell("assignment");

                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.task.assigned",
                                taskName,
                                assignedUserNames,
                        getFormattedDate(activity))));
                break;
            case TASK_UNASSIGNMENT:
                csv.addCell("assignment");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.task.unassigned", taskName,
                        getFormattedDate(activity))));
                break;
            case TASK_COMPLETION:
                csv.addCell("completion");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.task.completed", taskName,
                        getFormattedDate(activity))));
                break;
            case TASK_CREATION:
                csv.addCell("task");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.task.created", taskName,
                        getFormattedDate(activity))));
                break;
            case TASK_UPDATE:
                csv.addCell("taskupdate");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.task.updated", taskName,
                        getFormattedDate(activity))));
                break;
            case TASK_DELETION:
                csv.addCell("deletion");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.task.deleted", taskName,
                        getFormattedDate(activity))));
                break;
            case TASK_DUE_DATE:
                csv.addCell("duedaterecord");
                // TASK_DUE_DATE is parsed as epoch milliseconds like the state expiry date, with
                // the same NumberFormatException on null or non-numeric values.
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.dueDateRecord.task", taskName,
                        getFormattedDueDate(new Date(Long.parseLong(details.getDetailValue(ActionDetailType.TASK_DUE_DATE)))),
                        getFormattedDate(activity))));
                break;
            case TASK_DUE_DATE_DELETED:
                csv.addCell("duedaterecord");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.dueDateRecord.task.remove", taskName,
                        getFormattedDate(activity))));
                break;
            case TASK_DUE_DATE_EXPIRED:
                csv.addCell("duedaterecordexpiry");
                // The expired-task message takes only the task name, with no activity date.
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(
                        getI18nText("com.brineren.activity.report.dueDateRecord.task.expired", taskName)));
                break;
            default:
                //no default
        }
    }

    /**
     * Adds read acknowledge related action column
     */
    private void addReadAckFileContent(CSVBuilder csv, Activity activity) {
        ActionType actionType = activity.getAction().getActionType();
        // Only completed read confirmations write cells; any other subtype writes none.
        if (actionType.getSubtype() == ActionType.Subtype.READACK_COMPLETED) {
            csv.addCell("read-ack");
            csv.addCell(
                    PageActivityEntryProcessor.removeHtmlTags(
                            getI18nText("readack.activity.report.confirmed.description", getFormattedDate(activity))));
        }
    }

    private String getFormattedDate(Activity activity) {
        // Uses the server time format for the description texts, not the precise format of the
        // first column.
        return dateFormatter.formatServerTime(new Date(activity.getMoment()));
    }

    private String getFormattedDueDate(Date duedate) {
        return  dateFormatter.formatExpiryDateTime(duedate);
    }

    /**
     * Get the signature mode as it appears on the activity report.
     */
    private String getSignatureMode(ActionDetails details) {
        // The type stays NONE when the stored value is null, empty or not a SignatureType constant
        // name, because the exception from valueOf is swallowed.
        SignatureType signatureType = SignatureType.NONE;
        String signatureTypeStr = details.getDetailValue(ActionDetailType.APPROVAL_SIGNATURE_TYPE);
        if (signatureTypeStr != null && !signatureTypeStr.isEmpty()) {
            try {
                signatureType = SignatureType.valueOf(signatureTypeStr);
            } catch (Exception e) {
                //nothing
            }
        }

        // CONFLUENCE and OTP modes hand the type to the parent's formatters; any other mode yields
        // an empty string, which is passed on as the signature-mode argument of the approval
        // message.
        ESignatureCredentials.Credentials signatureMode = ESignatureCredentials.Credentials.fromString(
                details.getDetailValue(ActionDetailType.APPROVAL_SIGNATURE_MODE));
        if (signatureMode == ESignatureCredentials.Credentials.CONFLUENCE) {
            return getConfluenceSignatureMode(signatureType);
        } else if (signatureMode == ESignatureCredentials.Credentials.OTP) {
            return getOTPSignatureMode(signatureType);
        }

        return "";
    }
}
