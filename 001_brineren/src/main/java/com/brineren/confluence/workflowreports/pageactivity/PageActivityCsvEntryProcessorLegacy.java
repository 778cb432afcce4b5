/*
 * Turns activity report entries into CSV rows, one row per activity, with eight cells in the same
 * order as the header row written by the parent class: date, performer, contributors, activity
 * key, description, page version, historic page id and user comment. processEntry walks each
 * entry's activities. For each one, getDescription picks a localized sentence by activity key,
 * while getVersion and addVersionContent work out which page version the activity belongs to.
 * Descriptions and comments pass through the shared HTML stripper before they are written. Every
 * localized text comes from the parent's getI18nText, so the parent's CSV config must be set
 * before processEntry runs.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.CommentActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates the Activity Report CSV for Workflow Reports (Legacy)
 */
public class PageActivityCsvEntryProcessorLegacy extends PageActivityCsvProcessor {
	
	/**
	 * Used only to look up the stored historic version of the page when the version cells are
	 * filled.
	 */
	protected final PageManager pageManager;
	/**
	 * Formats the precise timestamp in the first cell, and the shorter times and expiry dates
	 * placed inside descriptions.
	 */
	protected final ReportDateFormatter dateFormatter;
	
	/**
	 * The i18n resolver goes to the parent, which owns localization; the page manager and
	 * formatter stay here.
	 */
	public PageActivityCsvEntryProcessorLegacy(PageManager pageManager, ReportDateFormatter dateFormatter, I18nResolver i18nResolver) {
		super(i18nResolver);
		this.pageManager = pageManager;
		this.dateFormatter = dateFormatter;
	}

	@Override
	public <E> void processEntry(CSVBuilder csv, AbstractPage page, E entry) {
		// The cast assumes callers pass an ActivityReportEntry; any other type throws
		// ClassCastException here.
		final ActivityReportEntry activityReportEntry = (ActivityReportEntry) entry;
		
		final List<ActivityEntry> activityEntries = activityReportEntry.getActivityEntries();
		for (final ActivityEntry activityEntry : activityEntries) {
			final List<Activity> activities = activityEntry.getActivities();
			// Reverses the entry's own list in place, so rows are written in the opposite of the
			// stored order and the entry keeps the reversed order afterwards.
			Collections.reverse(activities); //reverse list
			for (final Activity activity : activities) {
				String formattedDate = dateFormatter.formatServerDateTimePrecise(activity.getDate());
				csv.addCell(formattedDate);
				
				String username = activity.getPerformer();
				// A null performer is written as the localized anonymous label rather than an
				// empty cell.
				csv.addCell((username == null) ? getI18nText("com.brineren.activity.report.csvexport.anonymous") : username);
				
				// Only modification activities fill the contributors cell, for example
				// contributors user1 and user2 give "user1,user2"; every other type, and a null or
				// empty list, give an empty cell.
				String contributorsCommaSeparated = "";
				if (activity instanceof ModificationActivity) {
					List<String> contributors = ((ModificationActivity) activity).getContributorsUsernames();
					if (contributors != null && !contributors.isEmpty()) {
						contributorsCommaSeparated = StringUtils.join(contributors, ",");
					}
				}
				csv.addCell(contributorsCommaSeparated);
				
				// The raw activity key fills the activity column, and the same key selects the
				// description in getDescription.
				csv.addCell(activity.getActivityKey());
				csv.addCell(getDescription(activity, activityEntry));
				
				// Adds two cells, version and historic page id, which are always written even when
				// empty so the comment cell stays in the last column.
				addVersionContent(csv, page, activityEntry, activity);
				
				// A null comment or one made only of whitespace gives an empty cell; otherwise
				// tags are stripped, so "<p>ok</p>" becomes "ok".
				if (activity.getComment() != null && activity.getComment().trim().length() > 0) {
					csv.addCell(PageActivityEntryProcessor.removeHtmlTags(activity.getComment()));
				} else {
					csv.addCell("");
				}
				// Ends the row after exactly eight cells, matching the header row.
				csv.newLine();
			}
		}
		
	}

	/**
	 * Version 3 becomes "v3", and unless the config skips other versions, the page manager is
	 * asked for version 3 of the page and its id fills the second cell. No version gives two empty
	 * cells, and a lookup that returns null leaves only the id empty.
	 */
	private void addVersionContent(CSVBuilder csv, AbstractPage page, ActivityEntry activityEntry, Activity activity) {
		Integer version = getVersion(activityEntry, activity);
		String versionStr = "";
		String oldPageId = "";
		
		if (version != null) {
			versionStr = "v" + version;
			// Skipping the lookup saves one page manager call per activity; the version label is
			// still written.
			if (!isSkipOtherVersion()) {
				ContentEntityObject oldPage = pageManager.getOtherVersion(page, version);
				if (oldPage != null) {
					oldPageId = String.valueOf(oldPage.getId());
				}	
			}
		}
		
		csv.addCell(versionStr);
		csv.addCell(oldPageId);
	}

	/**
	 * The instanceof checks run in order, so a class matching an earlier branch never reaches the
	 * later ones. Approvals take the version from the entry's approval check rather than from the
	 * activity. Other activity types fall back to the entry's page state content version, then to
	 * its approval check version, and return null when the entry has neither.
	 */
	private Integer getVersion(ActivityEntry activityEntry, Activity activity) {
		Integer version = null;
		if (activity instanceof ModificationActivity) {
			version = ((ModificationActivity) activity).getVersion();   
		} else if (activity instanceof ApprovalActivity) {
			version = activityEntry.getApprovalCheck().getVersion();          
		} else if (activity instanceof ReadAckActivity) {
			version = ((ReadAckActivity) activity).getVersion();
		} else if (activityEntry.getPageState() != null) {
			version = activityEntry.getPageState().getContentVersion();
		} else if (activityEntry.getApprovalCheck() != null) {
			version = activityEntry.getApprovalCheck().getVersion();
		}
		return version;
	}

	/**
	 * Dispatches on the activity key, and each branch casts the activity to the class that key
	 * implies, so a key paired with a different activity class throws ClassCastException. Unknown
	 * keys yield an empty description.
	 */
	private String getDescription(Activity activity, ActivityEntry activityEntry) {
		String description;
		
		switch (activity.getActivityKey()) {
		case "approval":
			description = getApprovalDescription(activity);
			break;
		case "approval-assignment":
			description = getApprovalAssignmentDescription(activity, activityEntry);
			break;
		case "approval-unassignment":
			description = getApprovalUnassignmentDescription(activity, activityEntry);
			break;
		case "assignment":
			description = getAssignmentDescription(activity, activityEntry);
			break;
		case "comment":
			description = getCommentDescription(activity);
			break;
		case "completion":
			description = getCompletionDescription(activity, activityEntry);
			break;
		case "deletion":
			description = getDeletionDescription(activity, activityEntry);
			break;
		case "duedaterecord":
			description = getDueDateRecordDescription(activity, activityEntry);
			break;
		case "duedaterecordexpiry":
			description = getDueDateRecordExpiryDescription(activityEntry);
			break;
		case "modification":
			description = getModificationDescription(activity);
			break;
		case "read-ack":
			description = getReadAckDescription(activity);
			break;
		case "state":
			description = getStateDescription(activity);
			break;
		case "task":
			description = getTaskDescription(activity, activityEntry);
			break;
		default:
			description = "";
			break;
		}
		
		// Tags inside localized patterns or inserted names are removed here before the text
		// reaches the CSV.
		return PageActivityEntryProcessor.removeHtmlTags(description);
	}
	
	/**
	 * Chooses one of four keys from two facts: whether the approver approved and whether a
	 * non-empty role is set. All four receive the approval check name, the time and the signature
	 * mode, and the role variants add the role as a fourth argument.
	 */
	private String getApprovalDescription(Activity activity) {
		final ApprovalActivity approvalActivity = (ApprovalActivity) activity;
		String roleName = approvalActivity.getApprover().getRole();
		
		if (!approvalActivity.getApprover().isApproved()) {
			if (roleName != null && roleName.length() > 0) {
				return getI18nText("com.brineren.activity.report.approval.rejected.role",
								   new String[] {approvalActivity.getApprovalCheck().getName(),
									   			 dateFormatter.formatServerTime(approvalActivity.getDate()),
									   			 getSignatureMode(approvalActivity),
									   			roleName});
			} else {
				return getI18nText("com.brineren.activity.report.approval.rejected",
								   new String[] {approvalActivity.getApprovalCheck().getName(),
										   		 dateFormatter.formatServerTime(approvalActivity.getDate()),
										   		 getSignatureMode(approvalActivity)});
			}
		} else {
			if (roleName != null && roleName.length() > 0) {
				return getI18nText("com.brineren.activity.report.approval.approved.role",
								   new String[] {approvalActivity.getApprovalCheck().getName(),
										   		 dateFormatter.formatServerTime(approvalActivity.getDate()),
										   		 getSignatureMode(approvalActivity),
										   		 roleName});
			} else {
				return getI18nText("com.brineren.activity.report.approval.approved",
								   new String[] {approvalActivity.getApprovalCheck().getName(),
									   			 dateFormatter.formatServerTime(approvalActivity.getDate()),
									   			 getSignatureMode(approvalActivity)});
			}
		}
	}
	
	/**
	 * Takes the name from the entry's approval check; a non-empty role name selects the role
	 * variant, with the role as the fourth argument.
	 */
	private String getApprovalAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
		final Assignment approvalAssignment = (Assignment) activity;
		if (approvalAssignment.getRolename() != null && approvalAssignment.getRolename().length() > 0) {
			return getI18nText("com.brineren.activity.report.approval.assigned.role",
							new String[] {activityEntry.getApprovalCheck().getName(),
										  approvalAssignment.getAssignee(),
			  		  					  dateFormatter.formatServerTime(approvalAssignment.getDate()),
										  approvalAssignment.getRolename()});
		} else {
			return getI18nText("com.brineren.activity.report.approval.assigned",
							new String[] {activityEntry.getApprovalCheck().getName(),
										  approvalAssignment.getAssignee(),
			  		  					  dateFormatter.formatServerTime(approvalAssignment.getDate())});
		}
	}
	
	private String getApprovalUnassignmentDescription(Activity activity, ActivityEntry activityEntry) {
		// Casts to the workflow model Assignment, a different class from the states model
		// Assignment used by the other assignment branches.
		final com.brineren.workflow.model.Assignment assignment = (com.brineren.workflow.model.Assignment) activity;
		return getI18nText("com.brineren.activity.report.approval.unassigned",
							new String[] {activityEntry.getApprovalCheck().getName(),
										  assignment.getAssignee(),
			  		  					  dateFormatter.formatServerTime(assignment.getDate())});
	}
	
	private String getAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
		// Task names are wrapped in single quotes, e.g. Review becomes 'Review', as in every
		// task-based description here.
		String name = "'" + activityEntry.getPageTask().getName() + "'";
		Assignment assignment = (Assignment) activity;
		// A null or empty assignee is reported as an unassignment, with only the name and time as
		// arguments.
		if (assignment.getAssignee()!=null && !assignment.getAssignee().isEmpty()) {
			return getI18nText("com.brineren.activity.report.task.assigned",
							new String[] {name,
										  assignment.getAssignee(),
			  		  					  dateFormatter.formatServerTime(assignment.getDate())});
		} else {
			return getI18nText("com.brineren.activity.report.task.unassigned",
							new String[] {name,
			  		  					  dateFormatter.formatServerTime(assignment.getDate())});
		}
	}
	
	/**
	 * The entry decides the target: a page task wins over an approval check, which wins over the
	 * page state. Within each target, a set due date gives the key with the formatted expiry date,
	 * and a null due date gives the ".remove" key without it.
	 */
	private String getDueDateRecordDescription(Activity activity, ActivityEntry activityEntry) {
		DueDateRecord dueDateRecord = (DueDateRecord) activity;
		if (activityEntry.getPageTask() != null) {
			String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
			if (dueDateRecord.getDueDate() != null) {
				return getI18nText("com.brineren.activity.report.dueDateRecord.task",
            					new String[] {pageTaskName,
                        			dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                        			dateFormatter.formatServerTime(dueDateRecord.getDate())});
			} else {
				return getI18nText("com.brineren.activity.report.dueDateRecord.task.remove",
            						new String[] {pageTaskName,
            							dateFormatter.formatServerTime(dueDateRecord.getDate())});
			}
		} else if (activityEntry.getApprovalCheck() != null) {
			if (dueDateRecord.getDueDate() != null) {
				return getI18nText("com.brineren.activity.report.dueDateRecord.approval",
									new String[] {activityEntry.getApprovalCheck().getName(),
										   	dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
											dateFormatter.formatServerTime(activity.getDate())});
			} else {
				return getI18nText("com.brineren.activity.report.dueDateRecord.approval.remove",
    									new String[] {activityEntry.getApprovalCheck().getName(),
            									dateFormatter.formatServerTime(dueDateRecord.getDate())});
			}
		} else {
			// Reached only when the entry has neither a page task nor an approval check, so the
			// page state name is used.
			if (dueDateRecord.getDueDate() != null) {
				return getI18nText("com.brineren.activity.report.dueDateRecord.state",
						new String[] {activityEntry.getPageState().getName(),
									dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
									dateFormatter.formatServerTime(activity.getDate())});
			} else {
				return getI18nText("com.brineren.activity.report.dueDateRecord.state.remove",
									new String[] {activityEntry.getPageState().getName(),
										dateFormatter.formatServerTime(dueDateRecord.getDate())});
			}
		}
	}
	
	/**
	 * Starts with the changed-state text, using the assigned variant when a last assignment
	 * exists, then appends the localized reason in parentheses when one is set, e.g. "... (Reason
	 * text)".
	 */
	private String getStateDescription(Activity activity) {
		final PageState pageState = (PageState) activity;
		StringBuilder description = new StringBuilder();
		if (pageState.getLastAssignment() != null) {
			description.append(getI18nText("com.brineren.activity.report.changed-state.assigned",
									new String[] {pageState.getState(),
										pageState.getLastAssignment().getAssignee(),
										dateFormatter.formatServerTime(activity.getDate())}));
		} else {
			description.append(getI18nText("com.brineren.activity.report.changed-state",
									new String[] {pageState.getState(),
										dateFormatter.formatServerTime(activity.getDate())}));
		}

		if (pageState.getStateChangeReason() != null) {
			// The reason's i18n name is itself treated as a message key and resolved without
			// arguments.
			description.append(" (")
					.append(getI18nText(pageState.getStateChangeReason().getI18nName()))
					.append(")");
		}

		return description.toString();
	}
	
	private String getModificationDescription(Activity activity) {
		final ModificationActivity modification = (ModificationActivity) activity;
		// A creation and a later edit differ only in key; both pass just the formatted time.
		if (modification.isCreation()) {
			return getI18nText("com.brineren.activity.report.created",
						new String[] {dateFormatter.formatServerTime(activity.getDate())});
		} else {
			return getI18nText("com.brineren.activity.report.modified",
						new String[] {dateFormatter.formatServerTime(activity.getDate())});
		}
	}
	
	private String getTaskDescription(Activity activity, ActivityEntry activityEntry) {
		final PageTask pageTask = (PageTask) activity;
		String taskName = "'" + pageTask.getName() + "'";
		
		// Question tasks list the entry's activity users separated by spaces, e.g. user1 and user2
		// give "user1 user2", and a null or empty list passes an empty string. Other task types
		// pass only the name and time.
		if (pageTask.getType().isQuestion()) {
			String activityUsers = "";
			List<String> users = activityEntry.getActivityUsers();
			if (users != null && !users.isEmpty()) {
				activityUsers = String.join(" ", users);
			}
			return getI18nText("com.brineren.activity.report.task.question-asked",
						new String[] {taskName,
									activityUsers,
									dateFormatter.formatServerTime(pageTask.getDate())});
		} else {
			return getI18nText("com.brineren.activity.report.task.created",
						new String[] {taskName,
									dateFormatter.formatServerTime(pageTask.getDate())});
		}
	}
	
	/**
	 * Only two targets are checked, a page task and otherwise the approval check, and only the
	 * name is passed, with no time.
	 */
	private String getDueDateRecordExpiryDescription(ActivityEntry activityEntry) {
		if (activityEntry.getPageTask() != null) {
			String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
			return getI18nText("com.brineren.activity.report.dueDateRecord.task.expired",
							new String[] {pageTaskName});
		} else {
			return getI18nText("com.brineren.activity.report.dueDateRecord.approval.expired",
							new String[] {activityEntry.getApprovalCheck().getName()});
		}
	}
	
	/**
	 * The task name comes from the entry, while the time comes from the completion activity.
	 */
	private String getCompletionDescription(Activity activity, ActivityEntry activityEntry) {
		final TaskCompletion taskCompletion = (TaskCompletion) activity;
		final PageTask pageTask = activityEntry.getPageTask();
		return getI18nText("com.brineren.activity.report.task.completed",
					new String[] {"'" + pageTask.getName() + "'",
								dateFormatter.formatServerTime(taskCompletion.getDate())});
	}
	
	private String getCommentDescription(Activity activity) {
		final CommentActivity commentActivity = (CommentActivity) activity;
		return getI18nText("com.brineren.activity.report.task.commented",
					new String[] {dateFormatter.formatServerTime(commentActivity.getDate())});
	}
	
	/**
	 * Uses a key outside the com.brineren prefix used by the other descriptions.
	 */
	private String getReadAckDescription(Activity activity) {
		return getI18nText("readack.activity.report.confirmed.description",
						new String[] {dateFormatter.formatServerTime(activity.getDate())});
	}
	
	/**
	 * As with completion, the deleted task's name is taken from the entry's page task.
	 */
	private String getDeletionDescription(Activity activity, ActivityEntry activityEntry) {
		return getI18nText("com.brineren.activity.report.task.deleted",
							new String[] {"'" + activityEntry.getPageTask().getName() + "'",
										dateFormatter.formatServerTime(activity.getDate())});
	}

	/**
	 * Returns an empty string for a null approver and for credentials other than Confluence or
	 * OTP; otherwise the signature type picks the localized mode text. It relies on the inherited
	 * localization, so the CSV config must already be set.
	 */
	public String getSignatureMode(ApprovalActivity approvalActivity) {
		Approver approver = approvalActivity.getApprover();
		String signatureMode = "";

		if(Objects.isNull(approver)) {
			return signatureMode;
		}

		if (ESignatureCredentials.Credentials.CONFLUENCE.equals(approver.getESignature())) {
			signatureMode = getConfluenceSignatureMode(approver.getSignatureType());
		} else if (ESignatureCredentials.Credentials.OTP.equals(approver.getESignature())) {
			signatureMode = getOTPSignatureMode(approver.getSignatureType());
		}

		return signatureMode;
	}
}
