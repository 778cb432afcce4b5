/*
 * Single-method contract: a yes or no check on one entity.
 */
package com.brineren.confluence.workflow.rules.validation;

public interface VerificationRule<E> {
    boolean validate(E entity);
}
