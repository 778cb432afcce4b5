/*
 * Three-valued choice of DEFAULT, RESET or IGNORE, with no behavior attached here.
 */
package com.brineren.workflow.model;

public enum PageUpdateResetApprovalStatus
{
    DEFAULT,
    RESET,
    IGNORE
}
