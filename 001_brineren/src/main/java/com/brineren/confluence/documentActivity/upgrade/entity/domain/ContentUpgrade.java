/*
 * Holds one content item's id, its status and a support string, with Lombok accessors and
 * constructors.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ContentUpgrade {
    private Long contentId;
    private Status status;
    private String support;
}
