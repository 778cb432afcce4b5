/*
 * Identifies one attachment of a target by id and version; both are primitives, so an unset
 * instance holds 0 for each.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class TargetAttachment {
    private long targetAttachmentId;
    private int targetAttachmentVersion;
}
