/*
 * Keeps a page's JSON content properties for workflows, approvals, read acknowledgements, tasks
 * and workflow parameters in step with its workflow state, and launches long-running tasks that
 * repopulate them. Each public update passes a list of group keys to updateContentProperties. That
 * method accepts only AbstractPage entities, clears every property when the page has neither a
 * production nor an ad hoc workflow, and otherwise runs createOrUpdateContentProperties under the
 * permission exemption. That method fetches the Content, handles the group keys in order, stops at
 * the first failing group, and writes the global model version only when every group succeeds.
 * Population tasks get page ids either at once from a space or later through a paged CQL search
 * that retries failed batches.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.querylang.exceptions.InvalidDynamicFieldQueryException;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.dataextractor.extractor.WorkflowsPropertyExtractor;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel;
import com.brineren.confluence.dataextractor.task.DataExtractorPopulationTask;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.readack.dataextractor.ReadAckPropertyExtractor;
import com.brineren.confluence.tasks.extractor.TaskPropertyExtractor;
import com.brineren.confluence.util.OverridePermissionsUtil;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.parameter.extractor.WorkflowParameterPropertyExtractor;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultDataExtractorManager implements DataExtractorManager, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultDataExtractorManager.class);

    /**
     * Used both as the page size of each CQL request and as the offset step, so 450 matches are
     * read at offsets 0, 200 and 400.
     */
    private static final int CQL_PENDING_PAGES_BATCH = 200;
    /**
     * The property name inside this query must match
     * JsonContentPropertiesKeys.GLOBAL_CURRENT_PROPERTY_MODEL_VERSION_KEY, which is the property
     * updateGlobalModelVersion writes.
     */
    private static final String CQL_PENDING_PAGES_QUERY = "awphasworkflow=true AND content.property[comalaworkflowsglobalmodelversion].version!=5";

    /**
     * Expansion requested with each search result; getPageIds reads only the content id from the
     * results.
     */
    private static final String CQL_PENDING_PAGES_EXPAND = "metadata.properties.comalaworkflows";

    /**
     * One batch gets at most 1 + 5 = 6 attempts, with a 10,000 ms sleep before each retry, which
     * adds up to 50 seconds of waiting.
     */
    private static final int CQL_PENDING_PAGES_POPULATOR_RETRIES = 5;
    private static final int CQL_PENDING_PAGES_POPULATOR_LAPSE = 10_000;

    /**
     * Set by Spring through setApplicationContext before afterPropertiesSet reads beans from it.
     */
    private ApplicationContext applicationContext;

    protected final AdhocWorkflowManager adhocWorkflowManager;
    protected final WorkflowContainerManager workflowContainerManager;
    protected final ContentService contentService;
    protected final WorkflowsPropertyExtractor workflowsPropertyExtractor;
    protected final LongRunningTaskManager longRunningTaskManager;

    protected final CQLSearchService cqlSearchService;
    protected final PageManager pageManager;
    protected final TransactionTemplate transactionTemplate;
    protected final AccessModeService accessModeService;
    protected final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    /**
     * Not final and not a constructor argument: this field and taskPropertyExtractor stay null
     * until afterPropertiesSet assigns them, so the update methods must not run before that.
     */
    protected ReadAckPropertyExtractor readAckPropertyExtractor;
    protected TaskPropertyExtractor taskPropertyExtractor;
    protected final WorkflowParameterPropertyExtractor workflowParameterPropertyExtractor;
    protected final JsonContentPropertyService jsonContentPropertyService;
    protected final OverridePermissionsUtil overridePermissionsUtil;
    protected final ComalaI18nBean comalaI18nBean;


    public DefaultDataExtractorManager(AdhocWorkflowManager adhocWorkflowManager,
                                       WorkflowContainerManager workflowContainerManager,
                                       @ComponentImport ContentService contentService,
                                       WorkflowsPropertyExtractor workflowsPropertyExtractor,
                                       @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                       @ComponentImport CQLSearchService cqlSearchService,
                                       @ComponentImport PageManager pageManager,
                                       @ComponentImport TransactionTemplate transactionTemplate,
                                       @ComponentImport AccessModeService accessModeService,
                                       WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                       JsonContentPropertyService jsonContentPropertyService,
                                       WorkflowParameterPropertyExtractor workflowParameterPropertyExtractor, OverridePermissionsUtil overridePermissionsUtil, ComalaI18nBean comalaI18nBean) {
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.contentService = contentService;
        this.workflowsPropertyExtractor = workflowsPropertyExtractor;
        this.longRunningTaskManager = longRunningTaskManager;
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
        this.accessModeService = accessModeService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.jsonContentPropertyService = jsonContentPropertyService;
        this.workflowParameterPropertyExtractor = workflowParameterPropertyExtractor;
        this.overridePermissionsUtil = overridePermissionsUtil;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public void afterPropertiesSet() {
        // getBean throws a BeansException when no single matching bean exists, which fails
        // initialisation of this component.
        this.readAckPropertyExtractor = applicationContext.getBean(ReadAckPropertyExtractor.class);
        this.taskPropertyExtractor = applicationContext.getBean(TaskPropertyExtractor.class);
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean updateAllContentProperties(EntityObject entityObject) {
        // Updates all four groups in the order workflows, readacks, tasks, parameters; a failure
        // in one group skips every later group.
        return updateContentProperties(entityObject, JsonContentPropertiesKeys.getGroupsOfJsonCPs());
    }

    @Override
    public boolean updateWorkflowsContentProperties(EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList(JsonContentPropertiesKeys.WORKFLOWS_GROUP_PROPERTIES_KEY));
    }

    @Override
    public boolean updateWorkflowParametersContentProperties(EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList(JsonContentPropertiesKeys.PARAMETERS_GROUP_PROPERTIES_KEY));
    }

    @Override
    public boolean updateReadAckContentProperties(EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList(JsonContentPropertiesKeys.READACK_GROUP_PROPERTIES_KEY));
    }

    @Override
    public boolean updateTasksContentProperties(EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList(JsonContentPropertiesKeys.TASKS_GROUP_PROPERTIES_KEY));
    }

    @Override
    public boolean clearAllContentProperties(EntityObject entityObject) {
        // Anything that is not a page returns false and nothing is deleted.
        if (!isPage(entityObject)) {
            return false;
        }

        AbstractPage abstractPage = (AbstractPage) entityObject;

        // fetchOrNull yields null when no Content exists for the id, and that case is reported as
        // a failure.
        Content content = contentService.find().withId(abstractPage.getContentId()).fetchOrNull();
        if (content == null) {
            log.warn("There is no content belonging to " + abstractPage + ". Is not possible to attach any workflows content property data."); // nothing to clear
            return false;
        }
        // The deletes run under the exemption; the result is true only if every key was deleted
        // successfully.
        return overridePermissionsUtil.executeWithExemption(() -> clearAllContentPropertiesInternal(content));
    }

    protected boolean updateContentProperties(EntityObject entityObject, List<String> keys) {

        if (!isPage(entityObject)) {
            return false;
        }

        AbstractPage abstractPage = (AbstractPage) entityObject;

        // A page without any workflow is cleared rather than updated, so true here means its
        // properties were removed.
        if (!hasWorkflows(abstractPage)) {
            return clearAllContentProperties(abstractPage);
        }

        // The original entity is passed on, and createOrUpdateContentProperties casts it to
        // AbstractPage again.
        return overridePermissionsUtil.executeWithExemption(() -> createOrUpdateContentProperties(entityObject, keys));
    }

    /**
     * Tries to delete every key in JsonContentPropertiesKeys.getAllJsonCPs, including the global
     * model version, even after an earlier delete has failed.
     */
    private boolean clearAllContentPropertiesInternal(Content content) {
        boolean success = true;

        for (String cp : JsonContentPropertiesKeys.getAllJsonCPs()) {
            // The delete call comes before "&& success" so it always runs; swapping the operands
            // would short-circuit and skip every remaining key after the first failure.
            success = jsonContentPropertyService.delete(content, cp) && success;
        }

        return success;
    }

    private boolean isPage(EntityObject entityObject) {
        return entityObject instanceof AbstractPage;
    }

    private boolean hasWorkflows(AbstractPage page) {
        return workflowContainerManager.hasProductionWorkflows(page) || adhocWorkflowManager.hasWorkflow(page);
    }

    protected boolean createOrUpdateContentProperties(EntityObject entityObject, List<String> keys) {
        AbstractPage page = (AbstractPage) entityObject;
        int index = 0;
        boolean success = true;
        // Starts as "" so the log messages in this method still have a value when the content
        // fetch fails or throws before the first key is read.
        String key = "";
        try {
            Content content = contentService.find().withId(page.getContentId()).fetchOrNull();
            if (content == null) {
                log.warn("There is no content belonging to " + page + ". Is not possible to attach any workflows content property data.");
                return false;
            }
            // Groups run strictly in list order and stop at the first failure: with [workflows,
            // readacks], a failing workflows group means readacks is never written and the warning
            // names "workflows".
            while (success && index < keys.size()) {
                key = keys.get(index++);
                success = doUpdateMethodForKey(page, content, key);
            }
            // The global model version is written only after every group succeeds, so a page with
            // a failed group keeps its previous global version property.
            if (success) {
                success = updateGlobalModelVersion(content);
            }
            if (!success) {
                log.warn("properties creating / update failed when processing the key:" + key + ", of page:" + page);
            }
            return success;
        } catch (Exception e) {
            log.error("Problems saving " + key + " associated to " + page, e);
        }
        return false;
    }

    private boolean doUpdateMethodForKey(AbstractPage page, Content content, String key) {
        // Maps a group key to its update method; the case labels are the *_GROUP_PROPERTIES_KEY
        // constants.
        switch (key) {
            case JsonContentPropertiesKeys.WORKFLOWS_GROUP_PROPERTIES_KEY:
                return updateWorkflowsContentProperties(page, content);
            case JsonContentPropertiesKeys.READACK_GROUP_PROPERTIES_KEY:
                return updateReadAckContentProperties(page, content);
            case JsonContentPropertiesKeys.TASKS_GROUP_PROPERTIES_KEY:
                return updateTasksContentProperties(page, content);
            case JsonContentPropertiesKeys.PARAMETERS_GROUP_PROPERTIES_KEY:
                return updateWorkflowParametersContentProperties(page, content);
            default:
                // An unknown group key counts as a failure, which stops the loop in
                // createOrUpdateContentProperties.
                return false;
        }
    }


    private boolean updateGlobalModelVersion(Content content) {
        String globalModelVersionJson = workflowsPropertyExtractor.getCurrentGlobalModelVersionJson();
        return jsonContentPropertyService.updateOrCreate(content, JsonContentPropertiesKeys.GLOBAL_CURRENT_PROPERTY_MODEL_VERSION_KEY, globalModelVersionJson);
    }

    private boolean updateReadAckContentProperties(AbstractPage page, Content content) {
        String jsonString = readAckPropertyExtractor.getJsonOf(page);
        return jsonContentPropertyService.updateOrCreate(content, JsonContentPropertiesKeys.READACK_CONTENT_PROPERTY_KEY, jsonString);
    }

    private boolean updateTasksContentProperties(AbstractPage page, Content content) {
        // The model is null when the page has no workflow with states; the next statement then
        // skips the workflows write and counts it as failed.
        FullWorklfowsContentPropertyModel fwcpModel = workflowsPropertyExtractor.getFullWorkflowsContentPropertyModel(page);

        // The tasks group also rewrites the main workflows property from the same model, when there is one.
        boolean successfulWorkflowsUpdate = fwcpModel != null && jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.workflowsContentPropertyModel));

        // The task property and its model version are written even when the workflows model is
        // null.
        String taskContentPropertyAsJson = taskPropertyExtractor.getJsonOf(page);

        boolean successfulPropertyUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.TASKS_CONTENT_PROPERTY_KEY,
                taskContentPropertyAsJson);

        boolean successfulModelUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.TASKS_CURRENT_PROPERTY_MODEL_VERSION_KEY,
                taskPropertyExtractor.getCurrentTaskModelVersionJson());

        // All three writes have already run by this point, so the operators only combine results;
        // a null workflows model makes the tasks group fail even when both task writes succeed.
        return successfulWorkflowsUpdate & successfulModelUpdate && successfulPropertyUpdate;
    }

    private boolean updateWorkflowParametersContentProperties(AbstractPage page, Content content) {
        String wpContentPropertyAsJson = workflowParameterPropertyExtractor.getJsonOf(page);

        // Both the property and its model version are written before the results are combined, so
        // one failure does not prevent the other write.
        boolean successfulPropertyUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOW_PARAMETER_CONTENT_PROPERTY_KEY,
                wpContentPropertyAsJson);

        boolean successfulModelUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOW_PARAMETER_CURRENT_PROPERTY_MODEL_VERSION_KEY,
                workflowParameterPropertyExtractor.getCurrentWorkflowParameterModelVersionJson());

        return successfulModelUpdate && successfulPropertyUpdate;
    }

    private boolean updateWorkflowsContentProperties(AbstractPage page, Content content) {
        FullWorklfowsContentPropertyModel fwcpModel = workflowsPropertyExtractor.getFullWorkflowsContentPropertyModel(page);

        // Without a model nothing in this group is written; returning false stops the remaining
        // groups.
        if (fwcpModel == null) {
            log.warn("Could not update workflows content properties because page " + page.getIdAsString() + " doesn't contain workflow with states");
            return false;
        }


        // Each later write comes before "&& successfulUpdate", so all nine properties are
        // attempted even after a failure, and the result is true only if all nine succeed.
        boolean successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.workflowsContentPropertyModel));

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.approvals)) && successfulUpdate;

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.approvedApprovals)) && successfulUpdate;

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.pendingApprovals)) && successfulUpdate;

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.rejectedApprovals)) && successfulUpdate;

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVERS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.pendingApprovers)) && successfulUpdate;

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_FINISHEDAPPROVERS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.finishedApprovers)) && successfulUpdate;

        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_LASTFINALVERSIONAPPROVERS_CONTENT_PROPERTY_KEY,
                workflowsPropertyExtractor.serialize(fwcpModel.lastFinalVersionApprovers)) && successfulUpdate;

        // The workflows model version is written last, after the eight data properties, and still
        // runs when one of them failed.
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content,
                JsonContentPropertiesKeys.WORKFLOWS_CURRENT_PROPERTY_MODEL_VERSION_KEY,
                workflowsPropertyExtractor.getCurrentWorkflowsModelVersionJson()) && successfulUpdate;

        return successfulUpdate;
    }

    @Override
    public LongRunningTaskId launchPopulatorTaskForSpace(Space space) {
        if (log.isDebugEnabled()) {
            log.debug("Pages and blog posts retrieval start");
        }

        // A set, so an id that is returned more than once is stored only once.
        Set<Long> pagesAndBlogsIds = new HashSet<>();

        // A null space leaves the set empty, and a task is still launched with no ids.
        if (space != null) {
            pageManager.getPages(space, true).forEach(page -> pagesAndBlogsIds.add(page.getId()));
            pageManager.getBlogPosts(space, true).forEach(blogPost -> pagesAndBlogsIds.add(blogPost.getId()));
        }

        if (log.isDebugEnabled()) {
            log.debug("Total number of pages and blog posts found in space " + (space != null ? space.getKey() : null) + ": " + pagesAndBlogsIds.size());
        }

        // This task gets a fixed id set gathered now, unlike
        // launchPopulatorTaskForNotPopulatedPages, which gives the task a supplier.
        final LongRunningTask task = DataExtractorPopulationTask
                .fromDeps(transactionTemplate, this, pageManager, accessModeService, workflowAdvancedConfigurationManager, comalaI18nBean)
                .setPageIds(pagesAndBlogsIds);
        // The task runs on behalf of the user bound to the current thread; the returned id
        // identifies the running task.
        return longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
    }

    /**
     * Recursive retry: each failure with retries left sleeps and repeats the same offset with one
     * fewer retry. The method returns null once the retries are used up or the sleep is
     * interrupted.
     */
    private PageResponse<Content> cqlSearchContentWithRetries(int offset, int retries) {
        PageResponse<Content> results;
        try {
            results = cqlSearchService.searchContent(CQL_PENDING_PAGES_QUERY, new SimplePageRequest(offset, CQL_PENDING_PAGES_BATCH), CQLExpansionParser.parse(CQL_PENDING_PAGES_EXPAND));
        } catch (Exception ex) {
            if (retries > 0) {
                try {
                    Thread.sleep(CQL_PENDING_PAGES_POPULATOR_LAPSE);
                    return cqlSearchContentWithRetries(offset, retries - 1);
                } catch (InterruptedException iex) {
                    Thread.currentThread().interrupt();
                    log.error(iex.getMessage());
                    return null;
                }
            }
            // Query errors are logged only at debug level after the last attempt; any other
            // exception is logged as an error.
            if (ex instanceof InvalidDynamicFieldQueryException || ex instanceof BadRequestException) {
                log.debug("After all retries," +
                        " invalid query happened", ex);
            } else {
                log.error(ex.getMessage());
            }
            return null;
        }
        return results;
    }

    /**
     * Gathers ids in batches until a batch reports no more results or comes back null. A null
     * batch after six attempts ends the gathering with the ids collected so far, so later pages
     * are left out of that run.
     */
    private Set<Long> getPageIds() {
        if (log.isDebugEnabled()) {
            log.debug("Starting getting pageIds");
        }
        int offset = 0;
        Set<Long> pageIds = new HashSet<>();
        PageResponse<Content> results;
        do {
            results = cqlSearchContentWithRetries(offset, CQL_PENDING_PAGES_POPULATOR_RETRIES);
            if (results != null) {
                for (Content content : results.getResults()) {
                    pageIds.add(content.getId().asLong());
                }
            }
            // The offset always moves by the full batch size, whatever number of results the batch
            // returned.
            offset = offset + CQL_PENDING_PAGES_BATCH;
        } while (results != null && results.hasMore());

        if (log.isDebugEnabled()) {
            log.debug("Finished getting pageIds, " + pageIds.size() + " ids have been gathered");
        }
        return pageIds;
    }

    @Override
    public LongRunningTaskId launchPopulatorTaskForNotPopulatedPages() {
        if (log.isDebugEnabled()) {
            log.debug("Launching population task");
        }
        final LongRunningTask task = DataExtractorPopulationTask
                .fromDeps(transactionTemplate, this, pageManager, accessModeService, workflowAdvancedConfigurationManager, comalaI18nBean)
                .setPageIdSupplier(this::getPageIds);
        return longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
    }


}
