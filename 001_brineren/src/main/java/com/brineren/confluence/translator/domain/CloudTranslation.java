/*
 * Holds the result of a translation: the cloud workflow map plus messages, keyed by report kind,
 * each mapping to a set of unsupported entries.
 */
package com.brineren.confluence.translator.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
public class CloudTranslation {

    private Map<String, Object> workflow;
    private Map<String, Set<Object>> messages;

    /**
     * Creates the messages map on first use when none was supplied; a repeated key replaces the
     * earlier set rather than merging with it.
     */
    public void addErrors(String key, Set<Object> error) {
        if (null == messages) {
            messages = new HashMap<>();
        }
        messages.put(key, error);
    }
}
