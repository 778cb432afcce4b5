/*
 * Removes content restrictions from a content object, either each permission passed in or, when
 * the list is empty, all restrictions of the given type.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

/**
 * Remove group or users from restrictions
 *
 */
public class RemoveRestrictionMacro extends AbstractPermissionMacro {

	public static final String MACRO_NAME = "remove-restriction";

	@Override
	protected String getName() {
		return MACRO_NAME;
	}

	@Override
	public boolean mustProvideUserOrGroup() {
		return false;
	}	

	@Override
	public void doAction(
			List<ContentPermission> contentPermissions,
			String type, ContentEntityObject ceo) {
		// With an empty list the removal widens to the whole restriction type rather than doing
		// nothing.
		if (contentPermissions.size() > 0) {
			for (ContentPermission contentPermission : contentPermissions) {
				removePermission(contentPermission, ceo);
			}
		}
		else {
			removePermissions(type, ceo);
		}
	}
	
	
	
}
