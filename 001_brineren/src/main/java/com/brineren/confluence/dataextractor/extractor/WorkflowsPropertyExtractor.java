/*
 * Builds a JSON-ready snapshot of a Confluence page's workflow: its current state, each approval
 * with its approved, rejected and pending approvers, and the last published (final) version and
 * who approved it. getFullWorkflowsContentPropertyModel is the entry point: it takes the page's
 * first workflow with states, fills a WorkflowsContentPropertyModel from the current state, and
 * fills a FullWorklfowsContentPropertyModel from the decorated approval checks and the published
 * state. User names are turned into user keys through UserAccessor, and names with no matching
 * user are dropped. The ObjectMapper configured in the constructor is shared by serialize and the
 * two version-JSON getters.
 */
package com.brineren.confluence.dataextractor.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.model.ApprovalContentPropertyModel;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModelBuilder;
import com.brineren.confluence.dataextractor.model.UserKeyListContentProperty;
import com.brineren.confluence.dataextractor.model.WorkflowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.version.GlobalContentPropertyModelVersion;
import com.brineren.confluence.dataextractor.model.version.WorkflowsContentPropertyModelVersion;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Completion;
import com.brineren.workflow.model.Workflow;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowsPropertyExtractor {

  private static final Logger log = LoggerFactory.getLogger(WorkflowsPropertyExtractor.class);

  private final WorkflowAccessor workflowAccessor;

  private final StateService stateService;

  private final ApprovalManager approvalManager;

  private final ApprovalAccessor approvalAccessor;

  private final PageManager pageManager;

  private final UserAccessor userAccessor;

  private final BootstrapManager bootstrapManager;

  private final WorkflowUserAccessor workflowUserAccessor;

  private final StateAccessor stateAccessor;

  /**
   * Configured once in the constructor and then only read, so every serialize call uses the same
   * null-skipping, string-date settings.
   */
  private final ObjectMapper mapper;

  public WorkflowsPropertyExtractor(
          final WorkflowAccessor workflowAccessor,
          final StateService stateService,
          final ApprovalManager approvalManager,
          @ComponentImport final PageManager pageManager,
          @ComponentImport final UserAccessor userAccessor,
          @ComponentImport final BootstrapManager bootstrapManager,
          final WorkflowUserAccessor workflowUserAccessor,
          final ApprovalAccessor approvalAccessor,
          final StateAccessor stateAccessor
  ) {
    this.workflowAccessor = workflowAccessor;
    this.stateService = stateService;
    this.approvalManager = approvalManager;
    this.pageManager = pageManager;
    this.userAccessor = userAccessor;
    this.bootstrapManager = bootstrapManager;
    this.workflowUserAccessor = workflowUserAccessor;
    this.approvalAccessor = approvalAccessor;
    this.stateAccessor = stateAccessor;
    mapper = new ObjectMapper();
    // Null fields are left out of the JSON, so unset model fields such as dueDate or
    // lastFinalVersionId disappear rather than appearing as null.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    // With timestamps disabled, java.util.Date values are written through the pattern below, e.g.
    // "2020-01-31 14:05:00", instead of epoch millis; the millisecond fields set elsewhere are
    // plain numbers and are not affected.
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    mapper.setDateFormat(df);
  }

  /**
   * Returns null, not an empty model, when the page has no workflow with states, so callers must
   * check for null. The summary model is filled along the way and attached to the full model only
   * at the end.
   */
  public FullWorklfowsContentPropertyModel getFullWorkflowsContentPropertyModel(final AbstractPage page) {
    final WorkflowsContentPropertyModel wcpModel = new WorkflowsContentPropertyModel();
    final FullWorklfowsContentPropertyModel fwcpModel = new FullWorklfowsContentPropertyModel();
    final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
    // Only the first workflow that has states is reported; other workflows on the page are
    // ignored.
    final Workflow workflow = pageWorkflows != null ? pageWorkflows.getFirstWorkflowWithStates() : null;
    if (workflow == null) {
      return null;
    }
    wcpModel.workflowName = workflow.getName();
    // Flags are stored as the strings "true" and "false", not as booleans.
    wcpModel.hasWorkflow = Boolean.toString(true);

    // With no current state, the approval and final-state steps are skipped entirely, so no
    // approvals are added and hasTasks is "false".
    final PageState pageCurrentState = (PageState) stateService.getCurrentState(page);
    if (Objects.nonNull(pageCurrentState)) {
      extractPageStateData(wcpModel, pageCurrentState);

      for (final DecoratedApprovalCheck approvalCheck : approvalManager.getDecoratedApprovalChecks(pageWorkflows, false, false)) {
        extractApprovalData(fwcpModel, approvalCheck);
      }

      extractFinalStateData(fwcpModel, wcpModel, page, pageCurrentState);
    }

    wcpModel.hasApprovals = Boolean.toString(!fwcpModel.approvals.isEmpty());
    // The nonNull check must come first: it stops getAllTasks from being called on a missing
    // state.
    wcpModel.hasTasks = Boolean.toString(Objects.nonNull(pageCurrentState) && !pageCurrentState.getAllTasks().isEmpty());

    fwcpModel.workflowsContentPropertyModel = wcpModel;

    return fwcpModel;
  }

  /**
   * Copies the current state into the summary model; times are stored as epoch milliseconds and
   * isFinal mirrors whether the state is published.
   */
  private void extractPageStateData(WorkflowsContentPropertyModel wcpModel, PageState pageState) {
    // current state data
    wcpModel.currentState = pageState.getState();
    wcpModel.currentStateColour = pageState.getColour();
    wcpModel.currentStateStartedBy = pageState.getPerformer();
    wcpModel.currentStateStartedByInfo = createUserObject(pageState.getPerformer());
    wcpModel.currentStateStart = pageState.getDate().getTime();
    wcpModel.isFinal = Boolean.toString(pageState.isPublished());
    // dueDate stays null when the state has no expiration, and the mapper then omits it.
    wcpModel.dueDate = pageState.getExpirationDate() != null ? pageState.getExpirationDate().getTime() : null;

    // The user key is copied only when the performer resolved to a user object; otherwise
    // currentStateStartedByUserKey is left unset.
    if (wcpModel.currentStateStartedByInfo != null) {
      wcpModel.currentStateStartedByUserKey = wcpModel.currentStateStartedByInfo.userKeyProperty;
    }
  }


  /**
   * Puts each check into exactly one of the approved, rejected or pending name lists, and adds its
   * approvers to the page-wide finished and pending lists. Because isApproved is tested before
   * isRejected, a check that reports both counts as approved. For example, a rejected check
   * "Review" adds "Review" to rejectedApprovals, and adds the keys of the users who rejected it to
   * finishedApprovers.
   */
  private void extractApprovalData(final FullWorklfowsContentPropertyModel fwcpModel, final DecoratedApprovalCheck approvalCheck) {
    final ApprovalContentPropertyModel approvalObj = new ApprovalContentPropertyModel(approvalCheck.getName());

    UserKeyListContentProperty approvalPendingApprovers = UserKeyListContentProperty.empty();
    if (approvalCheck.isApproved()) {
      fwcpModel.approvedApprovals.getApprovalNameList().add(approvalCheck.getName());
      fwcpModel.finishedApprovers.getUserKeyList().addAll(getFinishedApprovers(approvalCheck, true));
      approvalObj.status = "approved";
    } else if (approvalCheck.isRejected()) {
      fwcpModel.rejectedApprovals.getApprovalNameList().add(approvalCheck.getName());
      fwcpModel.finishedApprovers.getUserKeyList().addAll(getFinishedApprovers(approvalCheck, false));
      approvalObj.status = "rejected";
    } else {
      fwcpModel.pendingApprovals.getApprovalNameList().add(approvalCheck.getName());
      approvalObj.status = "pending";
      // pending approvers
      final Set<String> pendingApprovers = approvalCheck.getPendingAssignments().stream()
              .map(pendingAssignment -> getUserContentIdFromName(pendingAssignment.getAssignee())).filter(Objects::nonNull)
              .collect(Collectors.toSet());
      fwcpModel.pendingApprovers.getUserKeyList().addAll(pendingApprovers);
      approvalPendingApprovers = UserKeyListContentProperty.fromKeys(pendingApprovers);
      // finished approvers
      fwcpModel.finishedApprovers.getUserKeyList().addAll(getFinishedApprovers(approvalCheck, true));
      fwcpModel.finishedApprovers.getUserKeyList().addAll(getFinishedApprovers(approvalCheck, false));
    }

    // individual approval detailed info
    // completed approvals
    final List<ApprovalContentPropertyModel.CompletedContentPropertyModel> completed = new ArrayList<>();
    // Completions are listed only for an up-to-date check with an underlying ApprovalCheck;
    // otherwise the list stays empty. Unlike elsewhere, an unknown performer here is kept as a
    // null key, and the date is stored as a string of epoch milliseconds.
    if (approvalCheck.isUpToDate() && approvalCheck.getApprovalCheck() != null) {
      for (Completion completion : approvalCheck.getApprovalCheck().getCompletions()) {
        completed.add(new ApprovalContentPropertyModel.CompletedContentPropertyModel(
                getUserContentIdFromName(completion.getPerformer()), completion.getOutcome(), Long.toString(completion.getDate().getTime())
        ));
      }
    }

    approvalObj.pendingApprovers = approvalPendingApprovers;
    approvalObj.completed = completed;
    approvalObj.hasCondition = hasApprovalConditions(approvalCheck);
    fwcpModel.approvals.add(approvalObj);
  }

  @NotNull
  private Set<String> getFinishedApprovers(final DecoratedApprovalCheck approvalCheck, final boolean approved) {
    return approvalCheck.getUpdatedFinishedApprovers(approved).stream()
            .map(approval -> getUserContentIdFromName(approval.getUserName())).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  private void extractFinalStateData(final FullWorklfowsContentPropertyModel fwcpModel, final WorkflowsContentPropertyModel wcpModel, final AbstractPage page,
                                     final PageState pageCurrentState) {
    // A published current state is its own final state, which saves the extra lookup made in the
    // else branch.
    final boolean isFinal = pageCurrentState.isPublished();
    PageState publishedState;
    if (isFinal) {
      publishedState = pageCurrentState;
    } else {
      // needs an additional call
      publishedState = (PageState) stateService.getPublishedState(page);
    }

    if (publishedState != null) {
      fillLastFinalVersion(wcpModel, publishedState);
      wcpModel.lastFinalVersionDate = publishedState.getDate().getTime();
      // Takes the approval checks recorded before the last final state, starting from the state
      // that preceded it.
      final PageState previousStateToFinalState = stateAccessor.getPreviousStateToFinalState(page, publishedState);
      List<ApprovalCheck> approvalchecks = approvalAccessor.getApprovalChecksBeforeLastFinalState(page, previousStateToFinalState);

      // verify that the list of approvals is not empty
      if (!approvalchecks.isEmpty()) {
        for (ApprovalCheck approvalCheck : approvalchecks) {
          // check if the approval belongs to the state right before the final state
          if (approvalCheck.getStateId() == publishedState.getId() - 1) {
            for (Approval approver : approvalCheck.getApprovals()) {
              // check if the approval is approved by this approver
              if (approver.isApproved()) {
                // getting the user key of this approver and add it to the list of approvers
                String userContent = getUserContentIdFromName(approver.getPerformer());
                if (userContent != null) {
                  fwcpModel.lastFinalVersionApprovers.getUserKeyList().add(userContent);
                }
              }
            }
          }
        }
      } else { // the list of approvals is empty
        // When no checks are found, the list is replaced with a fresh empty one. In the other
        // branch, keys are appended to the existing list.
        fwcpModel.lastFinalVersionApprovers = UserKeyListContentProperty.empty();
      }
    } else {
      // the page has not been final yet
      wcpModel.lastFinalVersionId = null;
      wcpModel.lastFinalVersionNumber = null;
      wcpModel.lastFinalVersionDate = null;
      fwcpModel.lastFinalVersionApprovers = UserKeyListContentProperty.empty();
    }
  }

  /**
   * Loads the page as it was at the version recorded in the state. If the state has no page, or
   * that version no longer loads, both fields are cleared.
   */
  private void fillLastFinalVersion(final WorkflowsContentPropertyModel cpModel,
                                    final PageState publishedState) {
    if (publishedState != null && publishedState.getPage() != null) {
      final AbstractPage finalVersionPage = pageManager.getPageByVersion(publishedState.getPage(), publishedState.getVersion());
      if (finalVersionPage != null) {
        // The long page id is narrowed to int, so only its low 32 bits are kept.
        cpModel.lastFinalVersionId = (int) finalVersionPage.getId();
        // For example, version 7 becomes "v7".
        cpModel.lastFinalVersionNumber = "v" + finalVersionPage.getVersion();
        return;
      }
    }
    cpModel.lastFinalVersionId = null;
    cpModel.lastFinalVersionNumber = null;
  }

  /**
   * Returns a display model for a user name, or null when the name is null or matches no user and
   * is not the fixed system name handled below.
   */
  private UserContentPropertyModel createUserObject(final String username) {
    if (username != null) {
      final ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
      if (confluenceUser != null) {
        final String userKey = confluenceUser.getKey().getStringValue();
        if (log.isDebugEnabled()) {
          log.debug("creating UserContent for user: " + confluenceUser.getName());
        }
        final ProfilePictureInfo picture = userAccessor.getUserProfilePicture(confluenceUser);
        if (picture != null) {
          // The avatar URL is the web app context path followed by the picture's download path.
          // For example, "/confluence" plus "/download/attachments/..." gives one root-relative
          // URL.
          final String path = bootstrapManager.getWebAppContextPath() + picture.getDownloadPath();
          return new UserContentPropertyModelBuilder().withUserName(confluenceUser.getName()).withDisplayName(confluenceUser.getFullName()).withPath(path)
                  .withUserKey(userKey).withShowAsLink(true).build();
        } else {
          // With no profile picture, the user key takes the place of the path, and withUserKey is
          // not called on this branch.
          return new UserContentPropertyModelBuilder().withUserName(confluenceUser.getName()).withDisplayName(confluenceUser.getFullName()).withPath(userKey)
                  .withShowAsLink(true).build();
        }
      } else {
        // This fixed name has no Confluence account, so it gets a fixed display name, the avatar
        // path from workflowUserAccessor, and is not shown as a link.
        if ("com.brineren.workflow".equals(username)) {
          if (log.isDebugEnabled()) {
            log.debug("creating UserContent for user: com.brineren.workflow");
          }
          return new UserContentPropertyModelBuilder().withUserName("com.brineren.workflow").withDisplayName("Comala Document Management")
                  .withPath(workflowUserAccessor.getWorkflowUserAvatarPath()).withShowAsLink(false).build();
        } else {
          if (log.isDebugEnabled()) {
            log.debug("can not create UserContent, user not found: " + username);
          }
        }
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("can not create UserContent from a null username");
      }
    }

    return null;
  }

  /**
   * return null if the user key cannot be found from the user name
   */
  private String getUserContentIdFromName(final String name) {
    // The result is the string form of the user's key, used throughout as the identifier in all
    // approver lists.
    final ConfluenceUser userByName = userAccessor.getUserByName(name);
    if (userByName != null) {
      return userByName.getKey().getStringValue();
    }
    return null;
  }

  public <T> String serialize(final T data) {
    // Any exception is logged with the data's simple class name (empty when data is null), and
    // null is returned instead of being thrown.
    try {
      return mapper.writeValueAsString(data);
    } catch (Exception e) {
      final String className = data == null ? "" : data.getClass().getSimpleName();
      log.error(className + " could not be serialized", e);
      return null;
    }
  }

  public String getCurrentWorkflowsModelVersionJson() {
    final String serializedWorkflowsVersion = serialize(WorkflowsContentPropertyModelVersion.getCurrentVersion());
    // A failed serialization becomes an empty string, so callers always receive a non-null value.
    return serializedWorkflowsVersion == null ? "" : serializedWorkflowsVersion;
  }

  public String getCurrentGlobalModelVersionJson() {
    final String serializedGlobalVersion = serialize(GlobalContentPropertyModelVersion.getCurrentVersion());
    return serializedGlobalVersion == null ? "" : serializedGlobalVersion;
  }

  /**
   * Returns true only when at least one condition is none of the four kinds tested: user,
   * approver, group or view-permission. Conditions of those kinds alone give false, and so does a
   * missing Approval.
   */
  private boolean hasApprovalConditions(DecoratedApprovalCheck approvalCheck) {
    com.brineren.confluence.workflow.model.Approval approval = approvalCheck.getApproval();
    if (approval != null) {
      List<Condition> conditions = approval.getConditions();
      return conditions.stream().anyMatch(
              approval.hasUserCondition().negate().and(
                      approval.hasApproverCondition().negate()).and(
                      approval.hasGroupCondition().negate()).and(
                      approval.hasViewPermissionCondition().negate()
              )
      );
    }
    return false;
  }

}
