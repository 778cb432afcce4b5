/*
 * Supplies the app's pre-migration checks to the Atlassian app migration framework: one for
 * content restrictions and one for content missing its activity CSV attachment. getAvailableChecks
 * describes both checks with localized titles and steps-to-resolve templates, and executeCheck
 * later dispatches on the same check id to run one of them against the plan's containers. Each
 * check collects the container ids as space keys, asks ValidatePreFlightCheck for matching
 * records, and returns SUCCESS when none are found, WARNING with a CSV report when some are, or
 * CHECK_EXECUTION_ERROR when anything throws. The steps-to-resolve key set on a result is one of
 * the keys in the template map registered with the matching CheckSpec.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckResultBuilder;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.CsvFileContent;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DocumentManagementPreCheckRepository implements PreMigrationCheckRepository {

    private static final Logger log = LoggerFactory.getLogger(DocumentManagementPreCheckRepository.class);

    /**
     * Prefix for every i18n key built below, e.g.
     * "brineren.migration.preflight.restrictions.check.title".
     */
    private static final String COMALA_CHECK_KEY = "brineren.migration.preflight.";

    /**
     * Serves both as the check id matched in executeCheck and as an i18n key segment, giving for
     * example "brineren.migration.preflight.restrictions.check.title".
     */
    private static final String RESTRICTIONS_CHECK = "restrictions";

    /**
     * Check id of the CSV attachment check, also used as its i18n key segment, so its keys start
     * with "brineren.migration.preflight.activity.".
     */
    private static final String ATTACH_CSV_CHECK = "activity";

    /**
     * The steps-to-resolve keys are used twice: as keys in a CheckSpec's template map and as the
     * key set on a CheckResult, so both uses must stay identical.
     */
    private static final String RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_WARNING =
            "steps-to-resolve-restrictions-found";

    private static final String RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_ERROR =
            "steps-to-resolve-restrictions-error";

    private static final String RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_WARNING =
            "steps-to-resolve-csv-attachments-found";

    private static final String RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_ERROR =
            "steps-to-resolve-csv-attachments-error";

    private final ValidatePreFlightCheck validatePreFlightCheck;

    private final ComalaI18nBean comalaI18nBean;

    /**
     * Constructs a new DocumentManagementPreCheckRepository with the specified
     * dependencies.
     * 
     * @param validatePreFlightCheck
     *                               - The validate pre-flight check.
     * @param comalaI18nBean
     *                               - The i18n bean.
     */
    public DocumentManagementPreCheckRepository(
            ValidatePreFlightCheck validatePreFlightCheck,
            ComalaI18nBean comalaI18nBean) {

        this.validatePreFlightCheck = validatePreFlightCheck;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public Set<CheckSpec> getAvailableChecks() {
        // If building either spec throws IllegalArgumentException, the error is logged and the
        // returned set holds only the specs added before it, possibly none.
        final HashSet<CheckSpec> checks = new HashSet<>();
        try {
            checks.add(createRestrictionsCheck());
            checks.add(createCSVAttachmentsCheck());
        } catch (IllegalArgumentException e) {
            log.error("Error during the execution of the pre-checks {}",
                    e.getMessage());
        }

        return checks;
    }

    @Override
    public CheckResult executeCheck(String checkId,
            MigrationPlanContext migrationPlanContext) {

        log.info("Running checks for plan {}",
                migrationPlanContext.getPlanName());

        log.info("Context of the migration: {}",
                Arrays.toString(migrationPlanContext.getContainers().toArray()));
        // The ids accepted here must match the ids given to the CheckSpecs in getAvailableChecks;
        // any other id is rejected with IllegalStateException.
        switch (checkId) {

        case RESTRICTIONS_CHECK:
            return checkContentRestrictions(migrationPlanContext.getContainers());
        case ATTACH_CSV_CHECK:
            return checkCSVAttachments(migrationPlanContext.getContainers());
        default:
            throw new IllegalStateException("Unknown check: " + checkId);
        }
    }

    private CheckSpec createRestrictionsCheck() {

        // The title comes from the "restrictions.check.title" key, and the template map carries
        // both the warning and the error steps that this check's results can refer to.
        final CheckSpec restrictionsCheck = new CheckSpec(RESTRICTIONS_CHECK,
                comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.title"),
                buildStepsToResolveRestrictionsTemplates());

        // Validation errors are only logged; the spec is still returned and offered to the
        // framework.
        List<String> validationErrors = restrictionsCheck.validate();

        if (!validationErrors.isEmpty()) {
            log.warn("Validation errors found: " + validationErrors);
        }

        return restrictionsCheck;
    }

    private CheckSpec createCSVAttachmentsCheck() {

        final CheckSpec activityAttachmentCheck = new CheckSpec(ATTACH_CSV_CHECK,
                comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.title"),
                buildStepsToResolveCSVAttachmentsTemplates());

        List<String> validationErrors = activityAttachmentCheck.validate();
        if (!validationErrors.isEmpty()) {
            log.warn("Validation errors found: " + validationErrors);
        }

        return activityAttachmentCheck;
    }

    private CheckResult checkContentRestrictions(Set<Container> containers) {

        try {
            CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);

            // Container ids are passed on as space keys, in the set's iteration order.
            List<String> spaceKeys = containers.stream()
                    .map(Container::getId)
                    .collect(Collectors.toList());

            List<ContentRestrictionWorkflowRecord> records = validatePreFlightCheck.getContentWithRestrictions(spaceKeys);

            // The result starts as SUCCESS and is replaced by a WARNING builder with the CSV and
            // warning steps only when records exist; an empty record list keeps SUCCESS with no
            // CSV.
            if (!records.isEmpty()) {
                CsvFileContent csvFile = generateRestrictionsCSVFile(records);
                builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
                builder.withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_WARNING);
                builder.withCsvFileContent(csvFile);
            }

            return builder.build();
        } catch (Exception e) {
            // Any exception, including one raised while building the CSV, becomes
            // CHECK_EXECUTION_ERROR with the error steps key instead of reaching the framework.
            log.error("checkContentRestrictions - Exception: {}", e.getMessage(), e);

            return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR)
                    .withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_ERROR)
                    .build();
        }
    }

    private CheckResult checkCSVAttachments(Set<Container> containers) {

        try {
            CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);

            List<String> spaceKeys = containers.stream()
                    .map(Container::getId)
                    .collect(Collectors.toList());

            // Same flow as the restrictions check, but the records are content without a CSV
            // attachment and the report has one row per record.
            List<ContentActivityCSVWorkflowRecord> recordsWithNoCsv = validatePreFlightCheck.getContentWithNoCSVAttachment(spaceKeys);
            if (!recordsWithNoCsv.isEmpty()) {
                CsvFileContent csvFile = generateActivityCSVFile(recordsWithNoCsv);
                builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
                builder.withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_WARNING);
                builder.withCsvFileContent(csvFile);
            }

            return builder.build();
        } catch (Exception e) {
            log.error("checkCSVAttachments - Exception: {}", e.getMessage(), e);

            return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR)
                    .withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_ERROR)
                    .build();
        }
    }

    private Map<String, String> buildStepsToResolveRestrictionsTemplates() {
        Map<String, String> stepsToResolve = new HashMap<>();

        // Each warning template is a paragraph followed by four ordered items, localized under
        // "<checkId>.check.warning"; the error template is a single paragraph under
        // "<checkId>.check.error.paragraph".
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_WARNING,
                "<paragraph>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.paragraph") +
                        "</> " +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                                + ".check.warning.orderedItem1")
                        +
                        "</>" +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                                + ".check.warning.orderedItem2")
                        +
                        "</>" +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                                + ".check.warning.orderedItem3")
                        +
                        "</>" +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                                + ".check.warning.orderedItem4")
                        +
                        "</>");
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_ERROR,
                "<paragraph>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.error.paragraph") +
                        "</>");

        return stepsToResolve;
    }

    private Map<String, String> buildStepsToResolveCSVAttachmentsTemplates() {
        Map<String, String> stepsToResolve = new HashMap<>();

        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_WARNING,
                "<paragraph>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.warning.paragraph") +
                        "</> " +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK
                                + ".check.warning.orderedItem1")
                        +
                        "</>" +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK
                                + ".check.warning.orderedItem2")
                        +
                        "</>" +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK
                                + ".check.warning.orderedItem3")
                        +
                        "</>" +
                        "<ordered-item>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK
                                + ".check.warning.orderedItem4")
                        +
                        "</>");
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_ERROR,
                "<paragraph>" +
                        comalaI18nBean.getText(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.error.paragraph") +
                        "</>");

        return stepsToResolve;
    }

    /**
     * Header texts come from keys numbered 1 to elements, so key "activity" with 3 elements reads
     * "activity.check.csv.header1" through "header3" under the prefix; an elements value of 0 or
     * less gives no headers.
     */
    private CsvFileContent generateCSVHeaders(String key, int elements) {

        List<String> headers = new ArrayList<>();

        for (int i = 1; i <= elements; i++) {
            headers.add(comalaI18nBean.getText(
                    COMALA_CHECK_KEY + key + ".check.csv.header" + i));
        }
        return new CsvFileContent(headers);
    }

    private CsvFileContent generateRestrictionsCSVContent(CsvFileContent csvFileContent,
            List<ContentRestrictionWorkflowRecord> records) {

        // Records are nested by space key, content id, title and state. The state is wrapped in
        // Optional because groupingBy rejects null keys, so a null state forms its own group,
        // while a null space key, content id or title makes groupingBy throw and the check report
        // an execution error. The grouping maps are HashMaps, so row order does not follow record
        // order.
        Map<String, Map<Long, Map<String, Map<Optional<String>, List<ContentRestrictionWorkflowRecord>>>>> groupByContent = records
                .stream()
                .collect(Collectors.groupingBy(ContentRestrictionWorkflowRecord::getSpaceKey,
                        Collectors.groupingBy(ContentRestrictionWorkflowRecord::getContentId,
                                Collectors.groupingBy(ContentRestrictionWorkflowRecord::getTitle,
                                        Collectors.groupingBy(
                                                content -> Optional
                                                        .ofNullable(
                                                                content.getState()))))));

        groupByContent.forEach((spaceKey, contents) -> {

            contents.forEach((contentId, titles) -> {

                titles.forEach((titleKey, states) -> {

                    states.forEach((stateName, restrictions) -> {

                        // Each group yields one row; the sets drop duplicate users and groups, and
                        // the joined names follow HashSet iteration order.
                        Set<String> viewUsers = new HashSet<>();
                        Set<String> viewGroups = new HashSet<>();
                        Set<String> editUsers = new HashSet<>();
                        Set<String> editGroups = new HashSet<>();
                        boolean inheritedRestrictions = false;

                        for (ContentRestrictionWorkflowRecord restriction : restrictions) {
                            // Each record overwrites the flag, so the row shows the value from the
                            // last record in the group.
                            inheritedRestrictions = restriction.isInheritedRestrictions();

                            if (restriction.getPermissionType() != null) {
                                // Permission types are matched exactly as "View" or "Edit"; a
                                // record with any other or a null type adds no names but still
                                // sets the inherited flag.
                                switch (restriction.getPermissionType()) {
                                case "View":
                                    if (restriction.getUsername() != null) {
                                        viewUsers.add(restriction.getUsername());
                                    }
                                    if (restriction.getGroupName() != null) {
                                        viewGroups.add(restriction.getGroupName());
                                    }

                                    break;
                                case "Edit":
                                    if (restriction.getUsername() != null) {
                                        editUsers.add(restriction.getUsername());
                                    }
                                    if (restriction.getGroupName() != null) {
                                        editGroups.add(restriction.getGroupName());
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        }

                        // Nine columns in header order: content id, space key, title, state (empty
                        // when none), edit groups, edit users, view groups, view users and the
                        // inherited flag. For example, two records for content 42 in space DOC
                        // titled Spec in state Draft, one granting View to user1 and one granting
                        // Edit to group devs, give 42, DOC, Spec, Draft, devs, empty, empty, user1
                        // and the last record's flag.
                        csvFileContent.addRow(Arrays.asList(
                                contentId.toString(),
                                spaceKey,
                                titleKey,
                                stateName.isPresent() ? stateName.get() : "",
                                String.join(", ", editGroups),
                                String.join(", ", editUsers),
                                String.join(", ", viewGroups),
                                String.join(", ", viewUsers),
                                String.valueOf(inheritedRestrictions)));
                    });
                });
            });
        });

        return csvFileContent;
    }

    private CsvFileContent generateActivityCSVContent(CsvFileContent csvFileContent,
            List<ContentActivityCSVWorkflowRecord> records) {

        // One row per record in list order: space name, space key and status value, matching the
        // three activity headers, with no grouping or deduplication.
        records.stream()
                .forEach(record -> {
                    csvFileContent.addRow(Arrays.asList(
                            record.getSpaceName(),
                            record.getSpaceKey(),
                            record.getStatus().getValue()));
                });

        return csvFileContent;
    }

    private CsvFileContent generateRestrictionsCSVFile(List<ContentRestrictionWorkflowRecord> records) {

        // The header count of 9 must equal the width of every row written by
        // generateRestrictionsCSVContent.
        CsvFileContent csvFile = generateCSVHeaders(RESTRICTIONS_CHECK, 9);
        csvFile = generateRestrictionsCSVContent(csvFile, records);

        return csvFile;
    }

    private CsvFileContent generateActivityCSVFile(List<ContentActivityCSVWorkflowRecord> records) {

        // Three headers, matching the three columns written for each record.
        CsvFileContent csvFile = generateCSVHeaders(ATTACH_CSV_CHECK, 3);
        csvFile = generateActivityCSVContent(csvFile, records);

        return csvFile;
    }
}
