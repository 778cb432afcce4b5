/*
 * Keeps one workflow per page or blog post as raw markup in the DAO. Reads render that markup into
 * a Workflow, and edits (adding a state or a task) reload it, change it, preprocess it and save it
 * back through savePageWorkflow. Saving serializes the workflow, writes it, re-reads the stored
 * body, optionally sets the initial state, registers parameters for the space and publishes an
 * added event. Four collaborators come from the Spring context in afterPropertiesSet, so methods
 * that use them need that step to have run first.
 */
package com.brineren.confluence.adhoc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowAddedEventImpl;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowDeletedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowAddedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowDeletedEventImpl;
import com.brineren.confluence.workflow.parser.WorkflowPreProcessor;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Implements both ApplicationContextAware and InitializingBean because the context passed to
 * setApplicationContext is what afterPropertiesSet later uses to look up the non-final
 * collaborators.
 */
@Component
public class DefaultAdhocWorkflowManager implements AdhocWorkflowManager, ApplicationContextAware, InitializingBean {

    /**
     * Constructs a new DefaultAdhocWorkflowManager.
     *
     * @param workflowConfigurationManager the workflow configuration manager
     * @param adhocWorkflowDao the adhoc workflow DAO
     * @param workflowPreProcessor the workflow pre-processor
     * @param valueStoreManager the value store manager
     * @param publisher the event publisher
     */
    public DefaultAdhocWorkflowManager(WorkflowConfigurationManager workflowConfigurationManager, AdhocWorkflowDao adhocWorkflowDao, WorkflowPreProcessor workflowPreProcessor, ValueStoreManager valueStoreManager, @ComponentImport EventPublisher publisher) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.adhocWorkflowDao = adhocWorkflowDao;
        this.workflowPreProcessor = workflowPreProcessor;
        this.valueStoreManager = valueStoreManager;
        this.publisher = publisher;
    }

    private static final Logger log = LoggerFactory.getLogger(DefaultAdhocWorkflowManager.class);

    /**
     * Path of the template that createEmptyWorkflow loads and renders before it applies the
     * requested name.
     */
    private final String EMPTY_WORKFLOW = "workflows/empty.workflow";

    private ApplicationContext applicationContext;

    private final WorkflowConfigurationManager workflowConfigurationManager;

    /**
     * Stays null until afterPropertiesSet runs, as do workflowContainerManager, workflowAccessor
     * and stateManager.
     */
    private InternalWorkflowParameterManager workflowParameterManager;

    private final AdhocWorkflowDao adhocWorkflowDao;

    private WorkflowContainerManager workflowContainerManager;

    private final WorkflowPreProcessor workflowPreProcessor;

    private final ValueStoreManager valueStoreManager;

    private WorkflowAccessor workflowAccessor;

    private StateManager stateManager;

    private final EventPublisher publisher;

    /**
     * Initializes components required by this service
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // These beans are resolved here rather than through the constructor, so any call that
        // reaches them before initialization finds null fields.
        stateManager = applicationContext.getBean(StateManager.class);
        workflowParameterManager = applicationContext.getBean(InternalWorkflowParameterManager.class);
        workflowContainerManager = applicationContext.getBean(WorkflowContainerManager.class);
        workflowAccessor = applicationContext.getBean(WorkflowAccessor.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this before afterPropertiesSet, which is where the stored context gets
        // used.
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean isAdhocWorkflowAllowed(AbstractPage page) {
        // A missing configuration means adhoc workflows are never allowed; getConfiguration is
        // then called a second time for the actual check.
        if (workflowConfigurationManager.getConfiguration() == null) {
            return false;
        }
        return workflowConfigurationManager.getConfiguration().isPageApprovalsAllowed(page);
    }

    @Override
    public boolean hasWorkflow(AbstractPage page) {
        try {
            // A body that is empty or only whitespace counts as no workflow, which matches the
            // blank check in getPageWorkflow; any exception from the DAO also yields false.
            return StringUtils.isNotBlank(adhocWorkflowDao.getWorkflowBody(page));
        } catch (Exception ignored) {
            // any failure is treated as "no workflow"
        }

        return false;
    }

    @Override
    public Workflow createDefaultTaskAdhocWorkflow(AbstractPage page) throws WorkflowException {
        // A single state named "Tasks", built with the adhoc flag set to false.
        String[] defaultStateNames = new String[]{"Tasks"};
        return createWorkflow(page, defaultStateNames, false);
    }

    /**
     * Creates a workflow with the specified states
     * @param page the page this workflow is created for
     * @param stateNames list of state names for the workflow
     * @param adhoc whether the workflow is flagged as adhoc
     * @return a workflow created based on the input params
     */
    protected Workflow createWorkflow(AbstractPage page, String[] stateNames, boolean adhoc) throws WorkflowException {
        Workflow cleanWorkflow = new Workflow();

        cleanWorkflow.setAdhoc(adhoc);

        // States are added in array order, each with a null current state, and are all assignable
        // and taskable.
        for (String initialStateName : stateNames) {
            cleanWorkflow.addState(null, createAdhocState(initialStateName));
        }
        // Preprocessing runs once, after every state is in place.
        workflowPreProcessor.process(cleanWorkflow);
        return cleanWorkflow;
    }

    @Override
    public Workflow createEmptyWorkflow(String name) throws WorkflowException {
        // The name is set after rendering and before preprocessing, so preprocessing sees the
        // final name.
        String rawWorkflow = workflowContainerManager.loadSystemWorkflow(EMPTY_WORKFLOW);
        Workflow workflow = workflowContainerManager.renderWorkflow(rawWorkflow);

        workflow.setName(name);
        workflowPreProcessor.process(workflow);

        return workflow;
    }


    /**
     * Creates a new adhoc state based on the input parameters
     * @param initialStateName name of the state
     * @return an assignable, taskable state
     */
    private State createAdhocState(String initialStateName) {
        State state = new State(initialStateName, false);
        // A taskable state is needed because addTask ignores states that are not taskable.
        state.setAssignable(true);
        state.setTaskable(true);
        return state;
    }

    @Override
    public Workflow savePageWorkflow(AbstractPage page, Workflow workflow, boolean setInitialState) throws WorkflowException {

        // An error left by markup parsing aborts the save before validation or any write.
        if (StringUtils.isNotEmpty(workflow.getErrorMessage())) {
            throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
        }

        // This runs before the DAO write, so if it throws, the stored body is left unchanged.
        workflow.validateWorkflow();

        // 1. Store the workflow
        String rawWorkflow = workflow.toMacro().toString();

        // Overwrites any earlier body for this page.
        adhocWorkflowDao.setWorkflowBody(page, rawWorkflow);

        // reload the stored workflow
        workflow = getPageWorkflow(page);

        // Reached when the stored body is blank, for example if the serialized macro text was
        // blank.
        if (workflow == null) {
            return null;
        }

        // addState and addTask pass false, so editing a workflow does not reset the page to its
        // initial state.
        if (setInitialState && workflow.getStatesContainer().getInitialState() != null) {
            setInitialState(page, workflow);
        }

        // The key is set here because the reload above uses addHandle false and so leaves it
        // unset.
        workflow.setKey(page.getIdAsString());

        workflowParameterManager.registerWorkflowParameters(page.getSpaceKey(), workflow.getWorkflowParameters());

        // Other AbstractPage types are still saved and registered but publish no event.
        if (page instanceof Page) {
            publisher.publish(new PageWorkflowAddedEventImpl((Page) page, workflow));
        } else if (page instanceof BlogPost) {
            publisher.publish(new BlogPostWorkflowAddedEventImpl((BlogPost) page, workflow));
        }

        return workflow;
    }

    @Override
    public void addState(AbstractPage page, String currentStateName, String stateName) throws WorkflowException {
        Workflow workflow = getPageWorkflow(page);

        // Without a stored workflow there is nothing to extend, so the call is a silent no-op.
        if (workflow == null) {
            return;
        }

        StatesContainer statesContainer = workflow.getStatesContainer();

        // A duplicate state name is ignored without logging, unlike a duplicate task in addTask.
        if (statesContainer.getState(stateName) != null) {
            return;
        }

        State newState = createAdhocState(stateName);

        // May be null if currentStateName is unknown, and it is passed to addState as-is.
        State currentState = statesContainer.getState(currentStateName);

        // Failures from preprocessing or saving are logged and swallowed, but one from
        // getPageWorkflow above propagates to the caller.
        try {
            workflow.addState(currentState, newState);
            workflowPreProcessor.process(workflow);
            savePageWorkflow(page, workflow, false);
        } catch (WorkflowException e) {
            log.error("", e);
        }
    }

    @Override
    public void addTask(AbstractPage page, String currentStateName, PageTask task) throws WorkflowException {
        Workflow workflow = getPageWorkflow(page);

        if (workflow == null) {
            return;
        }

        StatesContainer statesContainer = workflow.getStatesContainer();
        State state = statesContainer.getState(currentStateName);

        // Unknown states and states that are not taskable are skipped silently.
        if (state == null || !state.isTaskable()) {
            return;
        }

        // Task names must be unique within a state; a duplicate is logged and dropped.
        if (state.getTask(task.getName()) != null) {
            log.info("trying to add a task " + task.getName() + " with the same name ");
            return;
        }

        // Only the name and type are carried over from the PageTask; the other two constructor
        // arguments are null.
        Task workflowTask = new Task(task.getName(), task.getType(), null, null);
        state.addTask(workflowTask);

        try {
            workflowPreProcessor.process(workflow);
            savePageWorkflow(page, workflow, false);
        } catch (WorkflowException e) {
            log.error("", e);
        }
    }

    @Override
    public void removeWorkflow(AbstractPage content) {
        // If reading fails, the deleted event still fires, but with a null workflow.
        Workflow workflow = null;
        try {
            workflow = getPageWorkflow(content);
        } catch (WorkflowException e) {
            log.error("Error getting the workflow for content {}", content);
        }
        // The body is removed only after it has been read, so the event carries the workflow that
        // was deleted.
        adhocWorkflowDao.removeWorkflowBody(content);
        if (content instanceof Page) {
            publisher.publish(new PageWorkflowDeletedEventImpl((Page) content, workflow));
        } else if (content instanceof BlogPost) {
            publisher.publish(new BlogPostWorkflowDeletedEventImpl((BlogPost) content, workflow));
        }
    }

    /**
     * Sets initial state for the given parameters
     * @param page page for the state
     * @param workflow workflow for this page
     */
    protected void setInitialState(AbstractPage page, Workflow workflow) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // Applies the initial state to the page's value store for the current thread's user,
        // passing the read-acknowledgement setting from the page's workflows and null for the two
        // optional arguments.
        stateManager.setState(valueStoreManager.createValueStore(page), workflow.getStatesContainer().getInitialState(), true, AuthenticatedUserThreadLocal.get(), null, null, pageWorkflows.getReadAck());
    }

    @Override
    public Workflow getPageWorkflow(AbstractPage page) throws WorkflowException {
        // Returns the workflow without a key; callers that need the page id as key use the
        // two-argument form.
        return getPageWorkflow(page, false);
    }

    @Override
    public Workflow getPageWorkflow(AbstractPage page, boolean addHandle) throws WorkflowException {
        String workflowBody = adhocWorkflowDao.getWorkflowBody(page);
        // A blank stored body returns null instead of trying to render empty markup.
        if (StringUtils.isBlank(workflowBody)) {
            return null;
        }
        Workflow workflow = workflowContainerManager.renderWorkflow(workflowBody);
        if (addHandle) {
            // When addHandle is true, the key is the page id as a string.
            workflow.setKey(page.getIdAsString());
        }
        return workflow;
    }

    @Override
    public Workflow parseWorkflowMarkup(String workflowMarkup) throws WorkflowException {
        // Renders the markup only: no DAO access, no preprocessing and no key.
        return workflowContainerManager.renderWorkflow(workflowMarkup);
    }
}
