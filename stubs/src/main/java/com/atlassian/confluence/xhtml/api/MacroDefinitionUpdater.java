// Stand-in for Confluence's callback that is handed each macro of a body and returns the macro to put in its place.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
