package com.brineren.confluence.adhocworkflows.rest.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares that the caller must have permission to edit 
 * pages in the space of the given page.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface EditPagePermissionRequired {
}
