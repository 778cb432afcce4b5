package com.brineren.workflow.model.document.activity;

/**
 * Order of activities by the moment they happened. The names are the values clients send.
 */
public enum SortingOrder {
    asc,
    desc
}
