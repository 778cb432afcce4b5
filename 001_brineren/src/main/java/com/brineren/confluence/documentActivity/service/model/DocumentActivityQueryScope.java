package com.brineren.confluence.documentActivity.service.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The content a document activity query covers: some pages, or the pages of some spaces. Page ids
 * win over space keys when both are given.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentActivityQueryScope {
    private List<Long> pageIds;
    private List<String> spaceKeys;

    /**
     * A scope of one page.
     */
    public static DocumentActivityQueryScope createScopePage(long pageId) {
        return new DocumentActivityQueryScope(new ArrayList<>(Collections.singletonList(pageId)), null);
    }
}
