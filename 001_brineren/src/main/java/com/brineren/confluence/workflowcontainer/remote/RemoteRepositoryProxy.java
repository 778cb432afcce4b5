/*
 * Contract for getting the remote workflows repository, with a flag to force a fresh load.
 */
package com.brineren.confluence.workflowcontainer.remote;

import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

public interface RemoteRepositoryProxy {

    public RemoteWorkflowsRepository getRemoteRepository(boolean forceLoad);

}
