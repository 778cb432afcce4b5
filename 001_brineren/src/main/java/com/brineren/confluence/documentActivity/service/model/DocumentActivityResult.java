/*
 * Carries one page of document activity and its paging metadata. Lombok generates the accessors,
 * the constructors and the builder the services use to assemble it, and JAXB reads it through its
 * properties.
 */
package com.brineren.confluence.documentActivity.service.model;

import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of document activity, in the query's order, with its paging figures.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentActivityResult implements com.brineren.workflow.model.document.activity.DocumentActivityResult {
    /**
     * Only this page's activities; the empty result of the public service holds an empty list, not
     * null.
     */
    private List<Activity> activities;
    private DocumentActivityResultMetadata metadata;
}
