package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who may decide on an approval of a page, worked out from the approval's user and group
 * conditions (value references resolved for the page), together with the approval's current check.
 * Users and groups named in negated conditions ("user=!ann") and users named in an "exclude"
 * condition are excluded. An approval without user or group conditions may be decided by anyone
 * not excluded; once approvers are assigned on the check, only they may decide.
 */
public class ApprovalStatus {

    private static final Logger log = LoggerFactory.getLogger(ApprovalStatus.class);

    /**
     * The type of a condition naming users who may not approve ("exclude=ann,bob").
     */
    public static final String EXCLUDE_TYPE = "exclude";

    private final Approval approval;
    private final ApprovalCheck approvalCheck;
    private final Collection<ConfluenceUser> possibleUserApprovers;
    private final Collection<Group> possibleGroupApprovers;
    private final Collection<ConfluenceUser> excludedUserApprovers;
    private final UserAccessor userAccessor;

    public ApprovalStatus(Approval approval, ApprovalCheck approvalCheck, Collection<ConfluenceUser> possibleUserApprovers,
                          Collection<Group> possibleGroupApprovers, Collection<ConfluenceUser> excludedUserApprovers,
                          UserAccessor userAccessor) {
        this.approval = approval;
        this.approvalCheck = approvalCheck;
        this.possibleUserApprovers = Collections.unmodifiableCollection(new ArrayList<>(possibleUserApprovers));
        this.possibleGroupApprovers = Collections.unmodifiableCollection(new ArrayList<>(possibleGroupApprovers));
        this.excludedUserApprovers = Collections.unmodifiableCollection(new ArrayList<>(excludedUserApprovers));
        this.userAccessor = userAccessor;
    }

    /**
     * Works out the status of the approval for the page of the value store.
     *
     * @param valueStore    resolves value references such as "@creator@" in the conditions; may be
     *                      null, then the conditions are read as written
     * @param approvalCheck the approval's current check, or null when there is none
     * @throws WorkflowException when a value reference cannot be resolved
     */
    static ApprovalStatus create(Approval approval, ValueStore valueStore, ApprovalCheck approvalCheck) throws WorkflowException {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        if (userAccessor == null) {
            throw new WorkflowException("No user accessor to work out the approvers of " + approval.getName());
        }
        Set<ConfluenceUser> possibleUsers = new LinkedHashSet<>();
        Set<Group> possibleGroups = new LinkedHashSet<>();
        Set<ConfluenceUser> excludedUsers = new LinkedHashSet<>();
        for (Condition condition : approval.getConditions()) {
            if (UserCondition.TYPE.equals(condition.getType())) {
                for (String name : resolveNames(valueStore, condition.getValue())) {
                    ConfluenceUser user = userAccessor.getUserByName(name);
                    if (user == null) {
                        log.debug("approval {}: no user named {}", approval.getName(), name);
                    } else if (condition.isNegate()) {
                        excludedUsers.add(user);
                    } else {
                        possibleUsers.add(user);
                    }
                }
            } else if (EXCLUDE_TYPE.equals(condition.getType())) {
                for (String name : resolveNames(valueStore, condition.getValue())) {
                    ConfluenceUser user = userAccessor.getUserByName(name);
                    if (user != null) {
                        excludedUsers.add(user);
                    }
                }
            } else if (GroupCondition.TYPE.equals(condition.getType())) {
                for (String name : resolveNames(valueStore, condition.getValue())) {
                    Group group = userAccessor.getGroup(name);
                    if (group == null) {
                        log.debug("approval {}: no group named {}", approval.getName(), name);
                    } else if (condition.isNegate()) {
                        for (String member : userAccessor.getMemberNamesAsList(group)) {
                            ConfluenceUser user = userAccessor.getUserByName(member);
                            if (user != null) {
                                excludedUsers.add(user);
                            }
                        }
                    } else {
                        possibleGroups.add(group);
                    }
                }
            }
        }
        possibleUsers.removeAll(excludedUsers);
        return new ApprovalStatus(approval, approvalCheck, possibleUsers, possibleGroups, excludedUsers, userAccessor);
    }

    /**
     * The comma separated names of a condition value; references are resolved through the value
     * store, and may themselves give several names.
     */
    private static List<String> resolveNames(ValueStore valueStore, String value) throws WorkflowException {
        List<String> names = new ArrayList<>();
        for (String name : MiscUtils.splitAndTrim(value)) {
            if (valueStore != null && ValueReference.isValueReference(name)) {
                String resolved = valueStore.getValue(name);
                if (resolved == null || resolved.trim().equals(name)) {
                    log.debug("reference {} has no value", name);
                    continue;
                }
                names.addAll(Arrays.asList(MiscUtils.splitAndTrim(resolved)));
            } else {
                names.add(name);
            }
        }
        return names;
    }

    public Approval getApproval() {
        return approval;
    }

    /**
     * The approval's current check, or null.
     */
    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    /**
     * The users the approval names as approvers (excluded users left out); empty when it names
     * none.
     */
    public Collection<ConfluenceUser> getPossibleUserApprovers() {
        return possibleUserApprovers;
    }

    /**
     * The groups whose members may approve; empty when the approval names none.
     */
    public Collection<Group> getPossibleGroupApprovers() {
        return possibleGroupApprovers;
    }

    /**
     * The users who may not approve.
     */
    public Collection<ConfluenceUser> getExcludedUserApprovers() {
        return excludedUserApprovers;
    }

    /**
     * True when the approval names its approvers by user or group, even when none of them exists.
     */
    public boolean isRestricted() {
        return approval.getConditions().stream().anyMatch(approval.hasUserCondition().or(approval.hasGroupCondition())
                .and(condition -> !condition.isNegate()));
    }

    public boolean isExcluded(ConfluenceUser user) {
        return user != null && excludedUserApprovers.stream().anyMatch(excluded -> sameUser(excluded, user));
    }

    /**
     * Whether the user is one of the approvers the approval names (by user or group); true for
     * anyone not excluded when it names none.
     */
    public boolean isPossibleApprover(ConfluenceUser user) {
        if (user == null || isExcluded(user)) {
            return false;
        }
        if (!isRestricted()) {
            return true;
        }
        if (possibleUserApprovers.stream().anyMatch(possible -> sameUser(possible, user))) {
            return true;
        }
        for (Group group : possibleGroupApprovers) {
            if (userAccessor.hasMembership(group, user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user may decide on the approval now: when approvers are assigned on the check, one
     * of them; otherwise a possible approver.
     */
    public boolean canDecide(ConfluenceUser user) {
        if (user == null || isExcluded(user)) {
            return false;
        }
        if (approvalCheck != null && approvalCheck.getRequiredApprovers().length > 0) {
            return approvalCheck.isRequiredApprover(user.getName());
        }
        return isPossibleApprover(user);
    }

    /**
     * The names of the possible user approvers, comma separated, or null when there are none.
     */
    public String getPossibleUserNames() {
        return joinUserNames(possibleUserApprovers);
    }

    /**
     * The names of the possible group approvers, comma separated, or null when there are none.
     */
    public String getPossibleGroupNames() {
        return possibleGroupApprovers.isEmpty() ? null
                : possibleGroupApprovers.stream().map(Group::getName).collect(Collectors.joining(","));
    }

    /**
     * The names of the excluded users, comma separated, or null when there are none.
     */
    public String getExcludedUserNames() {
        return joinUserNames(excludedUserApprovers);
    }

    private static String joinUserNames(Collection<ConfluenceUser> users) {
        return users.isEmpty() ? null : users.stream().map(ConfluenceUser::getName).collect(Collectors.joining(","));
    }

    private static boolean sameUser(ConfluenceUser a, ConfluenceUser b) {
        return a.getName() != null && a.getName().equalsIgnoreCase(b.getName());
    }

    @Override
    public String toString() {
        return "ApprovalStatus{" + approval.getName() + ", users=" + getPossibleUserNames() + ", groups=" + getPossibleGroupNames()
                + ", excluded=" + getExcludedUserNames() + ", check=" + approvalCheck + "}";
    }
}
