package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;

import java.util.Map;

/**
 * Reads the user's actions from one JSON content property of a search hit; a property the mapper does not read is
 * left alone.
 */
public interface DocumentActionsMapper {

    void map(ActionsSearchResult result, ConfluenceUser user, Content content, Map.Entry<String, JsonContentProperty> property);
}
