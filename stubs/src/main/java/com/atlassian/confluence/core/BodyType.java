// Stand-in for Confluence's kind of a content body: wiki markup or the storage format. The host's storage format
// is wiki markup, so its bodies are of the storage kind.
package com.atlassian.confluence.core;

public enum BodyType {
    WIKI,
    XHTML
}
