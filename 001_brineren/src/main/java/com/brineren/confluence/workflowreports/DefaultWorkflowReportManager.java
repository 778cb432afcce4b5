package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.search.WorkflowFieldsExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.randombits.confluence.support.MacroInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The legacy workflow report: pages (and blog posts) of spaces in given workflow states, with labels, under a parent,
 * found with the search the base class builds.
 * <p>
 * Macro parameters: {@code spaces} (comma separated keys, {@code @self} for the macro's space, the default, and
 * {@code @all} for every space), {@code states} (names, all pages with a workflow when none or {@code *}),
 * {@code labels} (any of them, all of them when one starts with {@code &}), {@code parent} (a page id, a title in the
 * first space, or {@code @self}), {@code sort} (title, created, modified, pagestate or statechanged; modified by
 * default) with {@code order} (ascending or descending) and {@code maxResults}.
 */
@Component
public class DefaultWorkflowReportManager extends AbstractWorkflowReportCreator implements WorkflowReportManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowReportManager.class);

    private static final int DEFAULT_MAX_ENTRIES = 500;

    private final PageManager pageManager;

    public DefaultWorkflowReportManager(@ComponentImport SearchManager searchManager, @ComponentImport AnyTypeDao anyTypeDao,
                                        @ComponentImport PageManager pageManager) {
        super(searchManager, anyTypeDao);
        this.pageManager = pageManager;
    }

    @Override
    public WorkflowReportOptions makeOptions(MacroInfo macroInfo) {
        Map<String, String> params = macroInfo.getMacroParamsMap();
        PageContext pageContext = macroInfo.getPageContext();
        ContentEntityObject currentPage = pageContext != null ? pageContext.getEntity() : null;
        String currentSpaceKey = pageContext != null ? pageContext.getSpaceKey() : null;

        WorkflowReportOptions options = new WorkflowReportOptions();

        String spaces = StringUtils.defaultIfBlank(param(params, "spaces", "space", "spacekey"), "@self");
        if (!"@all".equalsIgnoreCase(spaces.trim())) {
            List<String> keys = new ArrayList<>();
            for (String key : MiscUtils.splitAndTrim(spaces)) {
                keys.add("@self".equalsIgnoreCase(key) ? currentSpaceKey : key);
            }
            options.setSpaceKey(StringUtils.join(keys, ","));
        }

        String states = param(params, "states", "state");
        if (StringUtils.isNotBlank(states)) {
            options.setStateNames(new ArrayList<>(Arrays.asList(MiscUtils.splitAndTrim(states))));
        }

        String labels = param(params, "labels", "label");
        if (StringUtils.isNotBlank(labels)) {
            List<Label> labelList = new ArrayList<>();
            for (String label : MiscUtils.splitAndTrim(labels)) {
                if (label.startsWith("&")) {
                    options.setMustHaveAllLabels(true);
                }
                labelList.add(new Label(StringUtils.removeStart(label, "&")));
            }
            options.setLabels(labelList);
        }

        String parent = param(params, "parent");
        if (StringUtils.isNotBlank(parent)) {
            options.setParentId(resolveParentId(parent.trim(), currentPage, options.getSpaceKey()));
        }

        String max = param(params, "maxresults", "max", "maxentries");
        options.setMaxEntries(StringUtils.isNumeric(StringUtils.trimToEmpty(max)) && !StringUtils.isBlank(max)
                ? Integer.valueOf(max.trim()) : DEFAULT_MAX_ENTRIES);

        options.setSearchSort(makeSort(param(params, "sort"), param(params, "order")));
        return options;
    }

    @Override
    public WorkflowReport createReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        Collection<SearchQuery> queries = makeDefaultQueries(options);
        appendStateQuery(options, queries);
        SearchQuery query = new BooleanQuery(queries, null, null);

        List<WorkflowReportEntry> entries = new ArrayList<>();
        for (SearchResult result : searchManager.search(createSearchObject(options, paginationSupport, query))) {
            Object entity = anyTypeDao.findByHandle(result.getHandle());
            if (entity instanceof ContentEntityObject) {
                entries.add(new WorkflowReportEntry((ContentEntityObject) entity));
            } else {
                log.debug("search result {} is no longer content", result.getHandle());
            }
        }
        return new WorkflowReport(entries);
    }

    /**
     * The first of the names the parameters hold (names compared ignoring case), or null.
     */
    private static String param(Map<String, String> params, String... names) {
        if (params == null) {
            return null;
        }
        for (String name : names) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (name.equalsIgnoreCase(param.getKey()) && param.getValue() != null) {
                    return param.getValue();
                }
            }
        }
        return null;
    }

    /**
     * A page id as it is, {@code @self} as the macro's page, or a title looked up in the first space of the report.
     */
    private String resolveParentId(String parent, ContentEntityObject currentPage, String spaceKeys) {
        if ("@self".equalsIgnoreCase(parent)) {
            return currentPage != null ? currentPage.getIdAsString() : null;
        }
        if (StringUtils.isNumeric(parent)) {
            return parent;
        }
        String[] keys = MiscUtils.splitAndTrim(spaceKeys);
        if (keys.length > 0) {
            Page page = pageManager.getPage(keys[0], parent);
            if (page != null) {
                return page.getIdAsString();
            }
        }
        log.debug("no parent page '{}' in space {}", parent, spaceKeys);
        // no such page: the title stays the parent, which no page id matches, rather than no parent restriction
        return parent;
    }

    private static SearchSort makeSort(String sort, String order) {
        SearchSort.Order sortOrder = order != null && order.trim().toLowerCase(Locale.ROOT).startsWith("asc")
                ? SearchSort.Order.ASCENDING : SearchSort.Order.DESCENDING;
        switch (StringUtils.defaultString(sort, "modified").trim().toLowerCase(Locale.ROOT)) {
            case "title":
                return new FieldSort("title", SearchSort.Type.STRING, order == null ? SearchSort.Order.ASCENDING : sortOrder);
            case "created":
                return new FieldSort("created", SearchSort.Type.LONG, sortOrder);
            case "pagestate":
            case "state":
                return new FieldSort(WorkflowFieldsExtractor.PAGE_STATE_NAME, SearchSort.Type.STRING, order == null ? SearchSort.Order.ASCENDING : sortOrder);
            case "statechanged":
                return new FieldSort(WorkflowFieldsExtractor.STATE_CHANGED, SearchSort.Type.LONG, sortOrder);
            default:
                return new FieldSort("lastmodified", SearchSort.Type.LONG, sortOrder);
        }
    }
}
