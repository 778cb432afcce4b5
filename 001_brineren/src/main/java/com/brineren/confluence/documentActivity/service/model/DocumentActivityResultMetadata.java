package com.brineren.confluence.documentActivity.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paging figures of one page of document activity: whether more activities follow, how many this
 * page holds, and the moment (epoch milliseconds) of the first activity left out, from which the
 * next page can start (null when nothing follows).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentActivityResultMetadata {
    private boolean hasMoreResults;
    private int resultSize;
    private Long nextActivityTimestamp;
}
