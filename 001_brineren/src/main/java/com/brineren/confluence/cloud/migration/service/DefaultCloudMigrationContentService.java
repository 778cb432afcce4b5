/*
 * Prepares content for cloud migration by finding pages with active workflows, listing spaces
 * whose activity CSVs are still pending, and collecting workflow restriction records. It also
 * attaches page activity CSVs either to a single page or as one zip on a space home page. CSV text
 * comes from ActivityManager and PageActivityCsvServiceImpl through getPageCsv. Both attachment
 * paths save through AttachmentManager with the thread's authenticated user as creator. Per-space
 * attach status lives behind AttachActivityAccessor, and the zip path stages files in a temporary
 * folder removed in a finally block.
 */
package com.brineren.confluence.cloud.migration.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.cloud.migration.accessor.AttachActivityAccessor;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.cloud.migration.utils.MigrationPackageFile;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.accesor.ContentRestrictionWorkflowRecordAccessor;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultCloudMigrationContentService implements CloudMigrationContentService, ValidatePreFlightCheck {
    private static final Logger log = LoggerFactory.getLogger(DefaultCloudMigrationContentService.class);
    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final AttachActivityAccessor attachCSVAccessor;
    private final ActivityManager activityManager;
    private final AttachmentManager attachmentManager;
    private final PageActivityCsvServiceImpl pageActivityCsvService;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final StateService stateService;
    private final ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor;

    public DefaultCloudMigrationContentService(
              final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor,
            @ComponentImport final PageManager pageManager,
            @ComponentImport final SpaceManager spaceManager,
            final AttachActivityAccessor attachCSVAccessor, final ActivityManager activityManager,
            @ComponentImport final AttachmentManager attachmentManager,
            final PageActivityCsvServiceImpl pageActivityCsvService,
            final ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor,
            final ReadWriteTransactionService readWriteTransactionService,
            final AdhocWorkflowManager adhocWorkflowManager,
            final WorkflowContainerManager workflowContainerManager,
            final StateService stateService) {

        this.workflowsActivityRecordAccessor = workflowsActivityRecordAccessor;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.attachCSVAccessor = attachCSVAccessor;
        this.activityManager = activityManager;
        this.attachmentManager = attachmentManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.contentRestrictionWorkflowRecordAccessor = contentRestrictionWorkflowRecordAccessor;
        this.readWriteTransactionService = readWriteTransactionService;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.stateService = stateService;
    }

    /**
     * Loads the space's workflow activity records, resolves each to its page, keeps pages that
     * hasWorkflowActive accepts and returns their ids in record order. A record whose page no
     * longer resolves gives null, which hasWorkflowActive rejects. Several records for one page
     * produce repeated ids, since nothing removes duplicates.
     */
    public List<Long> getPagesWithWorkflow(Long spaceId) {
        List<PageActivityRecord> records = this.workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(spaceId);
        return records
                .stream()
                .map(pageActivityRecord -> this.pageManager.getAbstractPage(pageActivityRecord.getPageId()))
                .filter(this::hasWorkflowActive)
                .map(EntityObject::getId).collect(Collectors.toList());
    }

    public List<ContentActivityCSVWorkflowRecord> getSpacesWithNoCSVAttachments(List<String> spaceKeys) {
        return this.readWriteTransactionService.executeInReadOnlyTransaction(() -> {
            List<ContentActivityCSVWorkflowRecord> records = new ArrayList<>();
            spaceKeys.forEach(spaceKey -> {
                AttachActivityTaskRecord activityTaskRecord = getStatus(spaceKey);
                // COMPLETED.equals(...) is false for every other status and for a null status, so
                // any space not marked COMPLETED is reported; getStatus must return a record here
                // because its status is read without a null check.
                if (!AttachActivityTaskStatus.COMPLETED.equals(activityTaskRecord.getStatus())) {
                    Space space = spaceManager.getSpace(spaceKey);
                    // Keys with no matching space are skipped silently, so the result can be
                    // shorter than the input list.
                    if (space != null) {
                        records.add(new ContentActivityCSVWorkflowRecord(spaceKey, space.getName(), activityTaskRecord.getStatus()));
                    }
                }
            });
            return records;
        });
    }

    /**
     * The pre-migration check's name for getSpacesWithNoCSVAttachments.
     */
    @Override
    public List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys) {
        return getSpacesWithNoCSVAttachments(spaceKeys);
    }

    @Override
    public AttachActivityTaskRecord getStatus(String spaceKey) {
        return this.attachCSVAccessor.getStatus(spaceKey);
    }

    @Override
    public void setStatus(String spaceKey, AttachActivityTaskRecord status) {
        this.attachCSVAccessor.setStatus(spaceKey, status);
    }

    @Override
    public void attachCsvToPage(long pageId) {
        // Any failure, checked IOException included, is rethrown wrapped in a RuntimeException so
        // the interface method needs no throws clause.
        try {
            String csv = getPageCsv(pageId);
            this.addCsvAsAttachmentToPage(pageId, csv);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(List<String> spaceIdList) {
        return this.readWriteTransactionService.executeInReadOnlyTransaction(
                () -> {
                    // The four query results are appended in a fixed order (space, content,
                    // inherited space, inherited content) with no de-duplication, so one piece of
                    // content can appear more than once.
                    List<ContentRestrictionWorkflowRecord> contentRestrictionWorkflowRecordList = new ArrayList<>();
                    contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentRestrictionSpaceWorkflows(spaceIdList));
                    contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentRestrictionWorkflows(spaceIdList));
                    contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentInheritedRestrictionSpaceWorkflows(spaceIdList));
                    contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentInheritedRestrictionWorkflows(spaceIdList));
                    return contentRestrictionWorkflowRecordList;
                });
    }

    /**
     * Builds the page's activity report with fixed options and renders it as CSV text using a
     * config with skipOtherVersion set to false; attachCsvToPage calls this before saving the
     * text.
     */
    public String getPageCsv(Long pageId) {
        AbstractPage page = this.pageManager.getAbstractPage(pageId);
        ActivityReportOptions exportOptions = new ActivityReportOptions(false, false, false, false, false, false, Integer.MAX_VALUE);
        List<ActivityReportEntry> activityReportEntries = this.activityManager.getActivityReport(page, exportOptions);
        return this.pageActivityCsvService.getPageActivityFileContent(activityReportEntries, page, PageActivityCsvConfig.builder().skipOtherVersion(false).build());

    }

    @Override
    public void attachZipToHomePage(String spaceKey, HashMap<Long, String> pageActivityCsvList) throws IOException {
        // The space must exist and have a home page, since both are dereferenced directly;
        // otherwise a NullPointerException is thrown before any temporary file is made.
        Space space = this.spaceManager.getSpace(spaceKey);
        AbstractPage homePage = space.getHomePage();

        // The folder name doubles as the zip name: with space key DOC and an epoch-millisecond
        // value of 1234 it is "DOC-activity-1234", and the attachment becomes
        // "DOC-activity-1234.zip".
        String folderName = homePage.getSpaceKey() + "-activity-" + Instant.now().toEpochMilli();
        Path basePath = this.generateBaseFolder(folderName);
        // Stays null until the zip file is created, which tells deleteTemporaryFiles whether there
        // is a zip to remove.
        Path zipPath = null;
        try {
            pageActivityCsvList.forEach((pageId, csvString) -> {
                AbstractPage page = this.pageManager.getAbstractPage(pageId);
                if (page != null) {
                    // Whitespace is removed after makeSafe, so if makeSafe leaves "Team
                    // Notes_42.csv" unchanged the file is written as "TeamNotes_42.csv".
                    String fileName = StringUtils.deleteWhitespace(MigrationPackageFile.makeSafe(page.getTitle() + "_" + page.getIdAsString() + ".csv"));
                    try {
                        basicGenerateSupportFile(basePath, csvString, fileName);
                    } catch (IOException err) {
                        // forEach takes a lambda that cannot throw checked exceptions, so the
                        // IOException is wrapped and leaves the method as a RuntimeException after
                        // the finally clause runs.
                        throw new RuntimeException(err);
                    }
                } else {
                    // Ids with no page are logged and skipped, so the zip can hold fewer files
                    // than the map has entries.
                    log.error("Page with id {} does not exist", pageId);
                }
            });

            // The zip goes in the staging folder's parent, beside the folder rather than inside
            // it, so compressing the folder does not pick up the zip being written.
            zipPath = generateZipPath(basePath.getParent(), folderName);
            CompressionUtils.compressToZip(basePath, zipPath);
            // The declared size is the zip's length on disk after compression.
            Attachment attachment = new Attachment(folderName + ".zip", "application/octet-stream", zipPath.toFile().length(), "");
            attachment.setCreator(AuthenticatedUserThreadLocal.get());
            attachment.setCreationDate(new Date());
            attachment.setLastModificationDate(new Date());
            attachment.setContainer(homePage);
            try (InputStream zipStream = Files.newInputStream(zipPath)) {
                attachmentManager.saveAttachment(attachment, null, zipStream);
            }
            homePage.addAttachment(attachment);
        } finally {
            // Runs on success and failure alike; cleanup errors are only logged, so they never
            // replace an exception already thrown.
            deleteTemporaryFiles(basePath, zipPath);
        }
    }

    /**
     * Produces page_activity_<id>_<dd-MM-yyyy_HH-mm-ss>_<eight random letters>.csv; the random
     * letters keep two exports of one page within the same second apart, and a new formatter per
     * call means no SimpleDateFormat is shared between threads.
     */
    @NotNull
    private static String getPageActivityFileName(AbstractPage page) {
        SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        return "page_activity_" + page.getId() + "_" + dateFormatterForFileName.format(new Date()) + "_" + RandomStringUtils.random(8, true, false) + ".csv";
    }

    /**
     * Saves the CSV as a text/csv attachment on the page, named by getPageActivityFileName. Size
     * and content both come from csv.getBytes() in the platform default charset, so the declared
     * length matches the stored bytes; the zip path instead writes UTF-8.
     */
    private void addCsvAsAttachmentToPage(Long pageId, String csv) throws IOException {
        AbstractPage page = this.pageManager.getAbstractPage(pageId);
        String fileName = DefaultCloudMigrationContentService.getPageActivityFileName(page);
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        Attachment attachment = new Attachment(fileName, "text/csv", csv.getBytes().length, "");
        attachment.setCreator(confluenceUser);
        attachment.setCreationDate(new Date());
        attachment.setLastModificationDate(new Date());
        attachment.setContainer(page);
        attachmentManager.saveAttachment(attachment, null, new ByteArrayInputStream(csv.getBytes()));
        page.addAttachment(attachment);
    }
    /**
     * True when adhocWorkflowManager reports a workflow on the page, or when a production space
     * workflow applies and the page has a current state. For example, a space workflow with no
     * current state and no page workflow gives false, and a page workflow alone gives true. A null
     * page is false.
     */
    private boolean hasWorkflowActive(AbstractPage page) {
        if (Objects.isNull(page)) {
            return false;
        }

        log.debug("Checking if page {} has active workflow...", page.getId());
        boolean hasPageWorkflow = this.adhocWorkflowManager.hasWorkflow(page);
        boolean hasSpaceWorkflow = this.workflowContainerManager.hasProductionWorkflows(page);
        State currentState = this.stateService.getCurrentState(page);

        log.debug(
                "Has page workflow {}, has space workflow {}, current state {}",
                hasPageWorkflow, hasSpaceWorkflow,
                currentState != null ? currentState.getName() : null
        );
        return (hasSpaceWorkflow && currentState != null) || hasPageWorkflow;
    }

    /**
     * Creates an empty file named <name>.zip in the given folder; Files.createFile throws if that
     * file already exists.
     */
    private Path generateZipPath(Path temporaryFolder, String name) throws IOException {
        Path zipFilePath = Paths.get(temporaryFolder.toString(), name + ".zip");
        return Files.createFile(zipFilePath);
    }

    /**
     * Creates a uniquely named temporary directory, then moves it within the same temporary root
     * to the requested name and returns the new path; Files.move throws if a folder with that name
     * already exists there.
     */
    private Path generateBaseFolder(String name) throws IOException {

        Path basePath = Files.createTempDirectory("migrationActivityFolder");
        Path temp = basePath.getParent();
        Path tempFolder = Paths.get(temp.toString(), name);
        return Files.move(
                basePath,
                tempFolder
        );
    }

    /**
     * Deletes the zip if one was made, then walks the folder in reverse sorted order so files are
     * deleted before their folder. Failed single deletes are ignored. An IOException, such as from
     * a missing folder, is logged as a warning rather than thrown.
     */
    private static void deleteTemporaryFiles(Path folder, Path zipPath) {
        try {
            if (zipPath != null) {
                Files.deleteIfExists(zipPath);
            }
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        } catch (IOException e) {
            log.warn("Could not delete temporary files in {}", folder, e);
        }
    }

    private void basicGenerateSupportFile(Path baseFolder, String csv, String filename) throws IOException {
        Path globalConfigFilePath = Paths.get(baseFolder.toString(), filename);
        basicWriteFile(globalConfigFilePath, csv);
    }

    /**
     * Deletes any existing file at the path, creates it fresh and writes the CSV as UTF-8 bytes,
     * so a repeated name replaces the earlier content.
     */
    private void basicWriteFile(Path path, String csv) throws IOException {
        Files.deleteIfExists(path);
        Path filePath = Files.createFile(path);
        Files.write(filePath, csv.getBytes(StandardCharsets.UTF_8));
    }
}
