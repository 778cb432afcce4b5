package com.brineren.confluence.documentActivity.rest.model;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The filters of a public document activity request: the scope (page ids or space keys) it must
 * name, and the optional dates, state names, types, actors and participants of the service's
 * filters.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@XmlAccessorType(XmlAccessType.PROPERTY)
@ApiModel(description = "Filters of a document activity request; the scope is required.")
public class DocumentActivityQueryScopeFilter extends InternalDocumentActivityQueryFilter {
}
