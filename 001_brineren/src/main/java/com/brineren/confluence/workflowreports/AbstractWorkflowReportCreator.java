/*
 * Builds Confluence search queries for workflow reports from a WorkflowReportOptions.
 * makeDefaultQueries gathers into one collection the parent, label, space, content type and free
 * field filters, and appendStateQuery adds a workflow state restriction to such a collection.
 * createSearchObject wraps a single query with the report's sort and with the start index and page
 * size of the pagination support. Queries are collected in HashSets, so their order carries no
 * meaning. The search manager and DAO fields are protected for subclasses.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.model.WorkflowsSearchConfluence9CompatibilityBuilder;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.search.PageStateQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic abstract class for workflow report creation.
 * Provides multiple utility functions for search querie creation
 */
public class AbstractWorkflowReportCreator {

    private static final Logger log = LoggerFactory.getLogger(AbstractWorkflowReportCreator.class);

    /**
     * Restricts every default query to pages and blog posts.
     */
    protected static final List<ContentTypeEnum> ABSTRACT_PAGES = Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG);

    protected final SearchManager searchManager;
    protected final AnyTypeDao anyTypeDao;

    public AbstractWorkflowReportCreator(SearchManager searchManager, AnyTypeDao anyTypeDao) {
        this.searchManager = searchManager;
        this.anyTypeDao = anyTypeDao;
    }

    /**
     * State names are lowered and underscores become spaces, so "IN_REVIEW" matches "in review". A
     * single name adds one state query. Several names are grouped as optional clauses, so content
     * in any of those states matches. An empty list or a lone "*" adds a field query on
     * awphasworkflow with the prefix "t*" instead of a state query.
     */
    protected void appendStateQuery(WorkflowReportOptions options, Collection<SearchQuery> queries) {
        List<String> stateNames = options.getStateNames();
        // The size check comes first so isAnyState never reads index 0 of an empty list; in the
        // last branch isEmpty short-circuits for the same reason.
        if (stateNames.size() == 1 && !isAnyState(stateNames)) {
            queries.add(new PageStateQuery(stateNames.get(0).toLowerCase().replace("_", " ")));
        } else if (stateNames.size() > 1) {
            Collection<PageStateQuery> stateQueries = new HashSet<>();
            for (String name : stateNames) {
                stateQueries.add(new PageStateQuery(name.toLowerCase().replace("_", " ")));
            }
            // The collection sits in the should position of BooleanQuery (must, should, must-not),
            // which yields the OR over states.
            queries.add(new BooleanQuery(null, stateQueries, null));
        } else if (stateNames.isEmpty() || isAnyState(stateNames)) {
            queries.add(new TextFieldQuery("awphasworkflow", "t*", BooleanOperator.AND));
        }
    }

    private boolean isAnyState(List<String> stateNames) {
        return stateNames.get(0).equals("*");
    }

    protected ISearch createSearchObject(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, SearchQuery query) {
        return WorkflowsSearchConfluence9CompatibilityBuilder.getContentSearch(query, options.getSearchSort(), paginationSupport.getStartIndex(), paginationSupport.getPageSize());
    }

    /**
     * Add a space query for the given space key
     *
     * @param spaceKeys   Keys of spaces
     * @param queries     queries to add the new space query to
     */
    protected void appendSpaceKeyQueries(String spaceKeys, Collection<SearchQuery> queries) {
        if (spaceKeys != null) {
            // A null string adds no space restriction. One key gives a single-space query; several
            // keys are deduplicated into a set; zero keys after splitting adds nothing.
            String[] keys = MiscUtils.splitAndTrim(spaceKeys);
            if (keys.length == 1) {
                queries.add(new InSpaceQuery(keys[0]));
            } else if (keys.length > 1) {
                Set<String> spaceKeysSet = new HashSet<>(Arrays.asList(keys));
                queries.add(new InSpaceQuery(spaceKeysSet));
            }
        }
    }

    /**
     * Add a space query for the given space key
     *
     * @param spaceKeys   Keys of spaces
     * @param queries     queries to add the new space query to
     */
    protected void appendSpaceKeyQueries(Set<String> spaceKeys, Collection<SearchQuery> queries) {
        // Null or empty means no space restriction, so the search covers all spaces.
        if (spaceKeys != null && !spaceKeys.isEmpty()) {
            queries.add(new InSpaceQuery(spaceKeys));
        }
    }

    /**
     * Add a label query for the given labels
     */
    protected void addLabelQuery(WorkflowReportOptions options, Collection<SearchQuery> queries) {
        if (options.getLabels().isEmpty()) {
            return;
        }

        Collection<SearchQuery> labelsQuery = new HashSet<>();
        for (Label label : options.getLabels()) {
            labelsQuery.add(new LabelQuery(label));
        }

        // When all labels are required, each label query goes in at top level beside the other
        // restrictions. Otherwise they become optional clauses of one BooleanQuery, so any label
        // matches. With one label both paths produce the same result.
        if (options.isMustHaveAllLabels() || labelsQuery.size() == 1) {
            // all set by default
            queries.addAll(labelsQuery);
        } else {
            queries.add(new BooleanQuery(null, labelsQuery, null));
        }
    }

    protected TextFieldQuery makeFieldQuery(String key, String value) {
        return new TextFieldQuery(key, value, BooleanOperator.AND);
    }

    protected Collection<SearchQuery> makeDefaultQueries(WorkflowReportOptions options) {
        Collection<SearchQuery> queries = new HashSet<>();
        // Matches content whose ancestorIds field holds the parent id; a blank id adds no parent
        // restriction.
        if (StringUtils.isNotBlank(options.getParentId())) {
            queries.add(makeFieldQuery("ancestorIds", options.getParentId()));
        }
        addLabelQuery(options, queries);
        appendSpaceKeyQueries(options.getSpaceKey(), queries);
        queries.add(new ContentTypeQuery(ABSTRACT_PAGES));

        // Add additional searchTerms
        for (Map.Entry<String, String> filterTerm : options.getFilterTerms().entrySet()) {
            // Each entry becomes a text field query as given: the map key is the field name and
            // the value is the query text.
            queries.add(new TextFieldQuery(filterTerm.getKey(), filterTerm.getValue(), BooleanOperator.AND));
        }
        return queries;
    }

}
