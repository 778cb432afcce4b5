/*
 * Declares two credential checks, one on a user credential string and one on a password that may
 * throw WorkflowException.
 */
package com.brineren.confluence.ipc.api.contracts;

import com.brineren.workflow.WorkflowException;

public interface CredentialManager {
    boolean checkUserCredential(String ipcCredential);
    boolean checkPasswordCredential(String password) throws WorkflowException;
}
