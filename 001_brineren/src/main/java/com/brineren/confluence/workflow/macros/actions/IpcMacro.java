package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

/**
 * Base for action macros that act when they are run, as a workflow action (execute mode) or
 * through the plugin's IPC calls ("ipc" in the render context), and have nothing to show when a
 * page is merely rendered.
 */
public abstract class IpcMacro extends AbstractActionMacro {

    /**
     * Fails the render unless the macro is run as an action, so rendering a page never acts.
     */
    protected void checkRunMode(RenderContext renderContext) throws MacroException {
        if (!inExecuteMode(renderContext)) {
            throw new MacroException("{" + getName() + "} can only be run as a workflow action");
        }
    }
}
