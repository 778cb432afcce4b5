/*
 * Three-valued setting; declaration order fixes each constant's ordinal.
 */
package com.brineren.workflow.model;

public enum MacroTransformStatus
{
    DEFAULT,
    ENABLED,
    DISABLED
}
