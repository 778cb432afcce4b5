// Stand-in for Confluence's label manager.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface LabelManager {
    Label getLabel(String name);

    void removeLabel(ContentEntityObject content, Label label);

    /** adds the label to the content (and publishes LabelAddEvent) unless it has it already */
    void addLabel(ContentEntityObject content, Label label);

    /** the spaces whose space description carries the label (a space category is a team label) */
    List<Space> getSpacesWithLabel(Label label);
}
