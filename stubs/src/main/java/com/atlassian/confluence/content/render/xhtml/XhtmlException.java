// Stand-in for Confluence's checked exception of reading or converting stored content.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(Throwable cause) {
        super(cause);
    }
}
