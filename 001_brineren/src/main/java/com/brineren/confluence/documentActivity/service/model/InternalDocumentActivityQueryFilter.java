package com.brineren.confluence.documentActivity.service.model;

import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a document activity query. Each unset (null or empty) filter lets every activity
 * through. Dates are epoch milliseconds, both bounds inclusive. Actors and participants are user
 * keys (or the app's id); the actor list is changed by the search, so it must be modifiable.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class InternalDocumentActivityQueryFilter {
    private DocumentActivityQueryScope scope;
    private Long fromDate;
    private Long toDate;
    private List<String> stateNames;
    private List<DocumentActivityActionTypesFilter> types;
    private List<String> actors;
    private List<String> participants;
}
