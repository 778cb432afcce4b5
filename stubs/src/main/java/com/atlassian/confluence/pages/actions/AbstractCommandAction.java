// Stand-in for Confluence's base of actions that run a service command: the action is permitted when the command
// is authorized; it succeeds when the command's input is valid and the command has run without action errors.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.service.ServiceCommand;

public abstract class AbstractCommandAction extends ConfluenceActionSupport {
    private ServiceCommand command;

    protected abstract ServiceCommand createCommand();

    protected ServiceCommand getCommand() {
        if (command == null) {
            command = createCommand();
        }
        return command;
    }

    @Override
    public boolean isPermitted() {
        return getCommand().isAuthorized();
    }

    @Override
    public String execute() throws Exception {
        if (!getCommand().isValid()) {
            getCommand().getValidationErrors().forEach(this::addActionError);
            return ERROR;
        }
        getCommand().execute();
        return getActionErrors().isEmpty() ? SUCCESS : ERROR;
    }
}
