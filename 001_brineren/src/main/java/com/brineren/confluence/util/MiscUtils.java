package com.brineren.confluence.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Small text helpers shared by the workflow code.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /**
     * Splits a comma separated list and trims each item, dropping empty ones. For example
     * " a, b ,,c " gives [a, b, c]; null or blank text gives an empty array.
     */
    public static String[] splitAndTrim(String list) {
        List<String> items = new ArrayList<>();
        if (StringUtils.isBlank(list)) {
            return new String[0];
        }
        for (String item : list.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items.toArray(new String[0]);
    }
}
