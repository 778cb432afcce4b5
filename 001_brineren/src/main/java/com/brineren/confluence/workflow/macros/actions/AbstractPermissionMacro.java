/*
 * Shared flow for page restriction macros. It checks the permission type and the user and group
 * parameters and builds a value store for the current page. In execute mode it turns the names
 * into ContentPermission objects and hands them to the subclass's doAction. In view mode it only
 * checks that literal names resolve. The protected helpers apply changes through
 * WorkflowPagePermissionSetter, but additions are deferred to DeferredContentPermissionFilter
 * while a page create, copy or edit action is running; removals always apply at once. Errors are
 * thrown as MacroException in view mode and logged to the render context in execute mode.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.Group;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowPagePermissionSetter;
import com.brineren.confluence.workflow.filters.DeferredContentPermissionFilter;
import com.brineren.confluence.workflow.model.ValueReference;
import com.google.common.collect.Lists;
import com.opensymphony.xwork2.ActionContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPermissionMacro extends AbstractActionMacro
{
  private static final Logger log = LoggerFactory.getLogger(AbstractPermissionMacro.class);

  private static final String PARAM_TYPE = "type";

  private static final String PARAM_USER = "user";

  private static final String PARAM_GROUP = "group";

  private static final String PARAM_USERGROUP = "usergroup";

  private UsersListResolver usersListResolver;

  private WorkflowPagePermissionSetter workflowPagePermissionSetter;

  public abstract boolean mustProvideUserOrGroup();

  public abstract void doAction(List<ContentPermission> contentPermissions, String type, ContentEntityObject ceo);

  public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
  {
    String type = (String) parameters.get(PARAM_TYPE);
    if (!StringUtils.isNotBlank(type))
    {
      throw new MacroException("Permission type not defined (Edit or View");
    }

    // The type is matched case-insensitively and normalized, so "edit" becomes "Edit" and "VIEW"
    // becomes "View"; any other value is rejected.
    if (type.equalsIgnoreCase("Edit"))
    {
      type = "Edit";
    }
    else if (type.equalsIgnoreCase("View"))
    {
      type = "View";
    }
    else
    {
      throw new MacroException("Invalid permission type " + type + ". Permission type should be either Edit or View)");
    }

    String username = (String) parameters.get(PARAM_USER);
    // "usergroup" wins over "group"; "group" is read only when "usergroup" is blank.
    String groupname = (String) parameters.get(PARAM_USERGROUP);
    if (!StringUtils.isNotBlank(groupname))
    {
      groupname = (String) parameters.get(PARAM_GROUP);
    }
    // Only subclasses returning true need a user or group; add-restriction does, so calling it
    // with neither fails here.
    if (mustProvideUserOrGroup() && !StringUtils.isNotBlank(username) && !StringUtils.isNotBlank(groupname))
    {
      throw new MacroException("Either user or group must be defined");
    }

    AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
    ValueStore valueStore;
    // When the context already holds a store, its properties map is passed to the new page store
    // so values set earlier stay visible; otherwise a fresh store is built for the page.
    ValueStore renderContextValueStore = (ValueStore) renderContext.getParam("valueStore");

    if (renderContextValueStore != null)
    {
      // keep any properties from parent's value store
      valueStore = valueStoreManager.createValueStore(page, renderContextValueStore.getPropertiesMap());
    }
    else
    {
      valueStore = valueStoreManager.createValueStore(page);
    }
    try
    {
      if (inExecuteMode(renderContext))
      {
        List<ContentPermission> contentPermissions = Lists.newArrayList();
        if (StringUtils.isNotBlank(username))
        {
          // One name string can resolve to several users; each one adds a user permission of the
          // normalized type.
          ConfluenceUser[] users = usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), username, true, true);
          for (ConfluenceUser user : users)
          {
            contentPermissions.add(ContentPermission.createUserPermission(type, user));
          }
        }

        if (StringUtils.isNotBlank(groupname))
        {
          // Each resolved group adds a group permission keyed by the group's name.
          List<Group> groups = usersListResolver.getValueAsGroups(valueStore, groupname);
          for (Group group : groups)
          {
            contentPermissions.add(ContentPermission.createGroupPermission(type, group.getName()));
          }
        }

        // Non-blank names resolving to nothing is an error only for "remove-restriction". Other
        // subclasses go on with an empty list.
        if ((StringUtils.isNotBlank(username) || StringUtils.isNotBlank(groupname)) && contentPermissions.isEmpty() &&
          getName().equals(RemoveRestrictionMacro.MACRO_NAME))
        {
          //We assume when add-permission is called, some actions with the permission will be done
          //(approval, review, or add-remome for example)
          //On the other hand, if remove-restriction is called we should throw the error if the user/group is not valid.
          //If you allow a user/group that does not exist, that makes no sense
          throw new WorkflowException("There was a problem with the macro " + getName() +
            ", some user/group does not correspond with any actual user/group. " +
            (StringUtils.isNotBlank(username) ? "User/s:[" + username + "]. " : "") +
            (StringUtils.isNotBlank(groupname) ? "Group/s:[" + groupname + "]. " : "") +
            "If using Active Directory with this macro, ensure the right case is used in the user's names.");
        }

        try
        {
          // Any failure inside doAction is rewrapped with the user and group names appended; the
          // outer catch then logs it.
          doAction(contentPermissions, type, page);
        }
        catch (Exception e)
        {
          throw new WorkflowException("There was a problem with the macro " + getName() +
            " for some user. " +
            (StringUtils.isNotBlank(username) ? "User/s:[" + username + "] " : "") +
            (StringUtils.isNotBlank(groupname) ? "Group/s:[" + groupname + "] " : "") +
            "If using Active Directory with this macro, ensure the right case is used in the user's names. " +
            e.getMessage());
        }
      }
      else
      {
        // check user exists
        if (StringUtils.isNotBlank(username))
        {
          // View mode checks only literal names; value references are not resolved here. When both
          // a user and a group are given, only the user is checked.
          if (!ValueReference.isValueReference(username))
          {
            usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), username);
          }
        }
        else if (StringUtils.isNotBlank(groupname))
        {
          if (!ValueReference.isValueReference(groupname))
          {
            usersListResolver.getValueAsGroups(valueStore, groupname);
          }
        }
      }
    }
    catch (Exception e)
    {
      // In view mode the error is rethrown so the macro shows it; in execute mode it is logged and
      // the output stays empty.
      if (log.isDebugEnabled())
      {
        log.error("Error on page " + page.getId() + ": " + e.getMessage(), e);
      }
      if (!inExecuteMode(renderContext))
      {
        throw new MacroException(e.getMessage());
      }
      logMessage(renderContext, e);
    }
    return "";
  }

  /**
   * When deferred, the whole list is registered with the filter for this object; otherwise the
   * setter applies it at once.
   */
  protected void setPermissions(List<ContentPermission> contentPermissions, ContentEntityObject ceo)
  {
    if (isDeferAddition())
    {
      DeferredContentPermissionFilter.addContentPermissionChanges(contentPermissions, ceo);
    }
    else
    {
      workflowPagePermissionSetter.setContentPermissions(contentPermissions, ceo);
    }
  }

  protected void addPermission(ContentPermission contentPermission, ContentEntityObject ceo)
  {
    if (isDeferAddition())
    {
      DeferredContentPermissionFilter.addContentPermissionAddition(contentPermission, ceo);
    }
    else
    {
      workflowPagePermissionSetter.addContentPermission(contentPermission, ceo);
    }
  }

  /**
   * Permission changes are deferred through DeferredContentPermissionFilter while a page
   * create/copy/edit action is running.
   *
   * @return boolean indicate whether the permission for this page should be deferred or not.
   */
  private boolean isDeferAddition() {
    // Both an XWork ActionContext and its context map must exist, and the action name is matched
    // by substring. With no context, for example outside a web request, changes apply immediately.
    if (ActionContext.getContext() != null && ActionContext.getContext().getContextMap() != null) {
      String name = ActionContext.getContext().getActionName();
      return (name != null)
          && (name.contains("docreatepage") || name.contains("docopypage") || name
          .contains("doeditpage"));
    }
    return false;
  }

  protected void removePermission(ContentPermission contentPermission, ContentEntityObject ceo)
  {
    // Removals are never deferred, even during create, copy or edit actions.
    workflowPagePermissionSetter.removePermission(contentPermission, ceo);
  }

  protected void removePermissions(String type, ContentEntityObject ceo)
  {
    workflowPagePermissionSetter.removePermissions(type, ceo);
  }

  @Override
  public void setUsersListResolver(UsersListResolver usersListResolver)
  {
    this.usersListResolver = usersListResolver;
  }

  public void setWorkflowPagePermissionSetter(WorkflowPagePermissionSetter workflowPagePermissionSetter)
  {
    this.workflowPagePermissionSetter = workflowPagePermissionSetter;
  }

  @Override
  protected abstract String getName();

}
