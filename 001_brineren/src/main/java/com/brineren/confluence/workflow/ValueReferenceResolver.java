/*
 * Resolves single keys and substitutes references inside text.
 */
package com.brineren.confluence.workflow;

public interface ValueReferenceResolver
{
    String getValue(String key) throws WorkflowException;

    String replaceReferences(String text);
}
