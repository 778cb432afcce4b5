// Stand-in for Confluence's choice of how a converted simple-display path is reached.
package com.atlassian.confluence.servlet.simpledisplay;

public enum PathConversionAction {
    FORWARD,
    REDIRECT
}
