/*
 * Rejects malformed document-activity queries by throwing IllegalArgumentException. Both
 * validateTarget overloads run the same shared scope check on either request type. The page and
 * space checks are separate calls for paths that need one of those lists in particular.
 */
package com.brineren.confluence.documentActivity.rest.validator;

import com.brineren.confluence.documentActivity.rest.model.DocumentActivityReportRequest;
import com.brineren.confluence.documentActivity.rest.model.DocumentActivityRequest;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;

import java.util.Objects;

/**
 * Validates the incoming request queries.
 */
public class RequestValidator {

    public void validateTarget(DocumentActivityReportRequest query) {
        if (query == null || query.getFilters() == null) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory scope");
        }

        DocumentActivityQueryScope scope = query.getFilters().getScope();
        validateBasicFilters(scope);
    }

    public void validateTarget(DocumentActivityRequest query) {
        if (query == null || query.getFilters() == null) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory scope");
        }

        DocumentActivityQueryScope scope = query.getFilters().getScope();
        validateBasicFilters(scope);
    }

    /**
     * Passes when the scope has at least one of pageIds or spaceKeys non-null; an empty list still
     * counts as present.
     */
    private static void validateBasicFilters(DocumentActivityQueryScope scope) {
        if (Objects.isNull(scope) || (Objects.isNull(scope.getPageIds()) && (Objects.isNull(scope.getSpaceKeys())))) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory scope");
        }
    }

    /**
     * Expects a non-null scope, as left by validateTarget; only the pageIds list is checked for
     * null.
     */
    public void validatePages(DocumentActivityQueryScope scope) {
        if (Objects.isNull(scope.getPageIds())) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory pageIds");
        }
    }

    public void validateSpaces(DocumentActivityQueryScope scope) {
        if (Objects.isNull(scope.getSpaceKeys())) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory spaceKeys");
        }
    }
}
