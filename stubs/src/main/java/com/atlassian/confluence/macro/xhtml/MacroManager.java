// Stand-in for Confluence's registry of XHTML macros. The plugin imports it as a service and calls none of its members.
package com.atlassian.confluence.macro.xhtml;

public interface MacroManager {
}
