/*
 * Implements "add-restriction": a user or group is required, and each resolved permission is added
 * one at a time through addPermission, so the deferral during page create, copy or edit applies.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

public class AddRestrictionMacro extends AbstractPermissionMacro
{

  public final static String MACRO_NAME = "add-restriction";

  @Override
  protected String getName()
  {
    return MACRO_NAME;
  }

  @Override
  public boolean mustProvideUserOrGroup()
  {
    return true;
  }

  @Override
  public void doAction(List<ContentPermission> contentPermissions, String type, ContentEntityObject ceo)
  {
    // An empty list leaves the page unchanged.
    for (ContentPermission contentPermission : contentPermissions)
    {
      addPermission(contentPermission, ceo);
    }
  }
}
