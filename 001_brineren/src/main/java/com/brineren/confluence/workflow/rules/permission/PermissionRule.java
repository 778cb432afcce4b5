/*
 * Rule contract with an optional extra-check flag; the short form passes false.
 */
package com.brineren.confluence.workflow.rules.permission;

public interface PermissionRule<E> {

    default boolean validate(E entity) {
        return validate(entity, false);
    }

    boolean validate(E entity, boolean extraCheck);
}
