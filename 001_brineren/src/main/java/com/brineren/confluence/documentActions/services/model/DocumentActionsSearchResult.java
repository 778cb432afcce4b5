package com.brineren.confluence.documentActions.services.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The hits of a document actions search with the paging the search reported.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentActionsSearchResult {

    private int start;
    private int limit;
    private int size;
    private int totalSize;
    private final List<ActionsSearchResult> actionsSearchResults = new ArrayList<>();
}
