// Stand-in for Confluence's index extractor module: called for each content being indexed, in the order of the
// modules' priorities, for the text and the fields it adds to the content's index document.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}
