/*
 * present is the entry point. It copies the report's actions, sorts the copy with the comparator
 * built from the query, cuts out the requested page, and wraps the page in a new report with
 * start, limit, size and total size. comparator chains one key per recognized field name, in the
 * order given, so later fields only break ties among earlier ones. The same direction applies to
 * every field.
 */
package com.brineren.confluence.documentActions.presenter;

import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.google.common.collect.ImmutableMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Sorts the actions by the query's sorting fields (a comma list of type, name, title, space, state, dueDate,
 * assignedBy, assignmentDate; unknown names are skipped; empty values last), in its sorting order ("desc", else
 * ascending), and keeps the page from start of at most limit actions (all from start for a limit of 0 or less).
 */
public class PaginatingAndSortingActionsPresenter {

    /**
     * Keys are lower case because field names are lower-cased before the lookup, so dueDate and
     * DUEDATE both match. Text values are lower-cased so their order ignores case; type and the
     * two dates compare as they are.
     */
    private static final Map<String, Function<DocumentActionsReport.Entry, Comparable<?>>> FIELDS =
            ImmutableMap.<String, Function<DocumentActionsReport.Entry, Comparable<?>>>builder()
                    .put("type", DocumentActionsReport.Entry::getType)
                    .put("name", entry -> lower(entry.getName()))
                    .put("title", entry -> lower(entry.getTitle()))
                    .put("space", entry -> lower(entry.getSpaceName()))
                    .put("state", entry -> lower(entry.getState()))
                    .put("duedate", DocumentActionsReport.Entry::getDueDate)
                    .put("assignedby", entry -> lower(entry.getAssignedBy()))
                    .put("assignmentdate", DocumentActionsReport.Entry::getAssignmentDate)
                    .build();

    private final SearchQuery searchQuery;

    public PaginatingAndSortingActionsPresenter(SearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }

    public DocumentActionsReport present(DocumentActionsReport report) {
        // A copy, so the incoming report's list is never reordered.
        List<DocumentActionsReport.Entry> actions = new ArrayList<>(report.getActions());
        Comparator<DocumentActionsReport.Entry> order = comparator();
        // With no recognized field, the actions keep their original order.
        if (order != null) {
            actions.sort(order);
        }
        int start = Math.max(0, searchQuery.getStart());
        // Example with 25 actions and start 20: a limit of 10 gives end min(25, 30) = 25, so 5
        // actions; a limit of 3 gives end 23, so 3 actions.
        int end = searchQuery.getPageLimit() > 0 ? Math.min(actions.size(), start + searchQuery.getPageLimit()) : actions.size();
        DocumentActionsReport page = new DocumentActionsReport();
        // A start past the end gives an empty page, while totalSize still counts every action.
        page.setActions(start < end ? new ArrayList<>(actions.subList(start, end)) : new ArrayList<>());
        page.setStart(start);
        // Echoes the requested limit, even when it is 0 or less.
        page.setLimit(searchQuery.getPageLimit());
        page.setSize(page.getActions().size());
        page.setTotalSize(actions.size());
        return page;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<DocumentActionsReport.Entry> comparator() {
        // Any order other than desc, including null, sorts ascending.
        boolean descending = "desc".equalsIgnoreCase(StringUtils.trim(searchQuery.getSortingOrder()));
        Comparator<DocumentActionsReport.Entry> order = null;
        // defaultString turns a null field list into an empty one, and split drops empty pieces;
        // for example, "space,,dueDate" gives space and then dueDate.
        for (String name : StringUtils.split(StringUtils.defaultString(searchQuery.getSortingFields()), ',')) {
            Function<DocumentActionsReport.Entry, Comparable<?>> field = FIELDS.get(name.trim().toLowerCase(Locale.ROOT));
            if (field == null) {
                continue;
            }
            Comparator<Comparable> values = descending ? Comparator.<Comparable>reverseOrder() : Comparator.<Comparable>naturalOrder();
            // nullsLast wraps the direction, so empty values come last in both ascending and
            // descending order. The raw Comparable cast requires the values of one field to be
            // comparable with each other.
            Comparator<DocumentActionsReport.Entry> byField = Comparator.comparing(entry -> (Comparable) field.apply(entry),
                    Comparator.nullsLast(values));
            order = order == null ? byField : order.thenComparing(byField);
        }
        return order;
    }

    private static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
