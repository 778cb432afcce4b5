package com.brineren.confluence.workflowcontainer.action;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The work of the global and space workflow repository pages: the remote repository, shown by
 * category, and the import of one of its workflows, as a global workflow template when no space
 * is set, else as a workflow of the space. A workflow of the same name is replaced.
 *
 * A new helper is made for each action (prototype), so the request values it holds are never
 * shared between requests.
 */
@Component("repositoryActionHelper")
@Scope("prototype")
public class RepositoryActionHelper
{
    private static final Logger log = LoggerFactory.getLogger(RepositoryActionHelper.class);

    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    private final WorkflowContainerManager workflowContainerManager;
    private final ComalaI18nBean comalaI18nBean;

    private String category;
    private boolean reload;
    private String workflowId;
    private String spaceKey;
    private String section;

    private RemoteWorkflowsRepository repository;
    private String installedWorkflowName;
    private String errorMessage;

    public RepositoryActionHelper(WorkflowContainerManager workflowContainerManager, ComalaI18nBean comalaI18nBean)
    {
        this.workflowContainerManager = workflowContainerManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * Imports the repository workflow of the workflow id. ERROR, with the error message set, when
     * the repository has no such workflow or its markup is not a valid workflow.
     */
    public String install()
    {
        RemoteWorkflow remoteWorkflow = loadRepository().get(workflowId);
        if (remoteWorkflow == null)
        {
            errorMessage = comalaI18nBean.getText("com.brineren.workflow.repository.install.notfound", workflowId);
            return ERROR;
        }
        try
        {
            Workflow workflow = workflowContainerManager.renderWorkflow(remoteWorkflow.getBody());
            if (StringUtils.isNotEmpty(workflow.getErrorMessage()))
            {
                throw new WorkflowException(workflow.getErrorMessage());
            }
            if (StringUtils.isBlank(spaceKey))
            {
                workflowContainerManager.saveWorkflowTemplate(null, workflow, true, "imported from the workflow repository");
            }
            else
            {
                workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, remoteWorkflow.getBody());
            }
            installedWorkflowName = workflow.getName();
            log.info("workflow '{}' imported from the repository into {}", installedWorkflowName,
                    StringUtils.isBlank(spaceKey) ? "the global templates" : "space " + spaceKey);
            return SUCCESS;
        }
        catch (WorkflowException e)
        {
            errorMessage = comalaI18nBean.getText("com.brineren.workflow.repository.install.error", remoteWorkflow.getName(), e.getMessage());
            return ERROR;
        }
    }

    /**
     * The repository workflows of the chosen category (all without one).
     */
    public RemoteWorkflowsRepository getRepository()
    {
        return loadRepository().removeIfNotInCategory(category);
    }

    /**
     * The repository, read once per request (again from the remote server when reload is set).
     */
    private RemoteWorkflowsRepository loadRepository()
    {
        if (repository == null)
        {
            repository = workflowContainerManager.getRemoteWorkflows(reload);
        }
        return repository;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getCategory()
    {
        return category;
    }

    public void setReload(boolean reload)
    {
        this.reload = reload;
    }

    public void setWorkflowId(String workflowId)
    {
        this.workflowId = workflowId;
    }

    public void setSpaceKey(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public void setSection(String section)
    {
        this.section = section;
    }

    public String getSection()
    {
        return section;
    }

    public String getInstalledWorkflowName()
    {
        return installedWorkflowName;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
