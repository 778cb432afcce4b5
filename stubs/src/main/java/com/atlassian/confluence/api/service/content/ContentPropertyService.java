// Stand-in for Confluence's REST API content property service: the JSON content properties of a content, with
// a validator that says whether the current user may create or delete one.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.validation.ValidationResult;

public interface ContentPropertyService {
    ContentPropertyFinder find();

    /** stores a new property (version 1); throws when the validator refuses it */
    JsonContentProperty create(JsonContentProperty property);

    /** removes the property; throws when the validator refuses it */
    void delete(JsonContentProperty property);

    Validator validator();

    interface ContentPropertyFinder {
        ContentPropertyFinder withContentId(ContentId contentId);

        ContentPropertyFinder withPropertyKey(String key);

        /** the property of that content and key, or null */
        JsonContentProperty fetchOrNull();
    }

    interface Validator {
        ValidationResult validateCreate(JsonContentProperty property);

        ValidationResult validateDelete(JsonContentProperty property);
    }
}
