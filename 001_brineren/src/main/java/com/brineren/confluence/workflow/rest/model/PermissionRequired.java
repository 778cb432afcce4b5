package com.brineren.confluence.workflow.rest.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the Confluence permissions (by name, such as "ADMINISTER" or "EDIT") the current user must hold over the
 * command's validation target. A method-level annotation replaces the class-level one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PermissionRequired {
    String[] value();
}
