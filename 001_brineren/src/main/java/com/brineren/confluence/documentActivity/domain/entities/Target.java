/*
 * Identifies the content an activity applies to by id and version, with an optional space id and
 * the attachments involved, bound to XML through Lombok-made accessors.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Target {
    private long targetId;
    private int targetVersion;
    private Long spaceId;
    private List<TargetAttachment> attachmentList;
}
