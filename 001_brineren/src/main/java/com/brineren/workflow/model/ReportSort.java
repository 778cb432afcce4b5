/*
 * Pairs a report sort key with a direction; the public constants cover eight keys, each ascending
 * and descending, and DEFAULT is modified descending. Equality is not overridden, so two instances
 * with the same strings are equal only when they are the same object.
 */
package com.brineren.workflow.model;

public class ReportSort
{
    public static final ReportSort CREATED_ASCENDING = new ReportSort("created", "ascending");
    public static final ReportSort CREATED_DESCENDING = new ReportSort("created", "descending");
    public static final ReportSort MODIFIED_ASCENDING = new ReportSort("modified", "ascending");
    public static final ReportSort MODIFIED_DESCENDING = new ReportSort("modified", "descending");
    public static final ReportSort MODIFIEDBY_ASCENDING = new ReportSort("lastModifierName", "ascending");
    public static final ReportSort MODIFIEDBY_DESCENDING = new ReportSort("lastModifierName", "descending");
    public static final ReportSort STATE_ASCENDING = new ReportSort("pagestate", "ascending");
    public static final ReportSort STATE_DESCENDING = new ReportSort("pagestate", "descending");
    public static final ReportSort STATECHANGED_ASCENDING = new ReportSort("statechanged", "ascending");
    public static final ReportSort STATECHANGED_DESCENDING = new ReportSort("statechanged", "descending");
    public static final ReportSort STATECHANGEDBY_ASCENDING = new ReportSort("statechangedby", "ascending");
    public static final ReportSort STATECHANGEDBY_DESCENDING = new ReportSort("statechangedby", "descending");
    public static final ReportSort ASSIGNEE_ASCENDING = new ReportSort("assignee", "ascending");
    public static final ReportSort ASSIGNEE_DESCENDING = new ReportSort("assignee", "descending");
    public static final ReportSort TITLE_ASCENDING = new ReportSort("title", "ascending");
    public static final ReportSort TITLE_DESCENDING = new ReportSort("title", "descending");

    /**
     * An alias for the same instance, not a copy, so DEFAULT == MODIFIED_DESCENDING holds.
     */
    public static final ReportSort DEFAULT = MODIFIED_DESCENDING;

    /**
     * Package-private and not final, so code in this package can change the values of the shared
     * constant instances.
     */
    String sort;
    String order;

    /**
     * Accepts any strings, including null, without checking them against the keys used by the
     * constants.
     */
    public ReportSort (String sort, String order)
    {
        this.sort = sort;
        this.order = order;
    }

    public String getSort() {
        return sort;
    }

    public String getOrder() {
        return order;
    }



}
