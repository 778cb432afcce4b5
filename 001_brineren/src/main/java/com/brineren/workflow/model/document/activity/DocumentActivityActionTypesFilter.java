package com.brineren.workflow.model.document.activity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects activities of one action type (e.g. "state", "approval"), narrowed to the given subtypes
 * when any are listed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentActivityActionTypesFilter {
    private String type;
    private List<String> subtypes;
}
