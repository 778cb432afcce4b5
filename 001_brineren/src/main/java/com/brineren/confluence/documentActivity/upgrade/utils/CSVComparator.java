/*
 * Compares two CSV texts line by line and returns an empty string when they match, or a message
 * showing the first line pair that does not. After null and empty checks, both texts are split on
 * any line-ending style and must have the same number of lines. Each line pair then passes if it
 * is equal ignoring case or fits one of several tolerated differences found by keywords in the
 * lines. Some tolerances use StringUtils.difference, which returns the second string from the
 * first index where the two differ. Others also require every comma-separated field to match
 * except one named pair, checked by allValuesAreEqualsWithExclusion.
 */
package com.brineren.confluence.documentActivity.upgrade.utils;

import org.apache.commons.lang3.StringUtils;

public class CSVComparator {

    // Compare two CSVs and return an empty String if they are equal or a String describing the difference if they are not
    public static String compare(String oldCSV, String newCSV){
        if (oldCSV == null || newCSV == null) {
            return "Some of the CSV files are null";
        }
        // The exclusive-or reports only the case where exactly one side is empty; two empty texts
        // fall through, each split into one empty line, and compare equal.
        if (oldCSV.isEmpty() ^ newCSV.isEmpty()) {
            return "One of the CSV files is empty";
        }

        // The alternation tries "\r\n" first, so a Windows line break counts as one separator.
        // Split drops trailing empty strings, so "a\n" and "a" both give one line and a final
        // newline on only one side does not change the count.
        String[] oldCSVLines = oldCSV.split("\r\n|\r|\n");
        String[] newCSVLines = newCSV.split("\r\n|\r|\n");

        if (oldCSVLines.length != newCSVLines.length) {
            return "The number of lines in the CSV files does not match";
        }

        for (int index = 0; index < oldCSVLines.length; index++) {
            String oldCSVLine = oldCSVLines[index];
            String newCSVLine = newCSVLines[index];

            // Lines that differ only in letter case count as matching.
            if (oldCSVLine.equalsIgnoreCase(newCSVLine)) {
                continue;
            }

            // Only the old line is checked for the keyword. For example, old "k,x" and new "k,'v2"
            // first differ at the quote, so the difference is "'v2" and the pair passes.
            if (oldCSVLine.contains("read-ack")) {
                String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                if (diff.startsWith("'v")) {
                    continue;
                }
            }

            // Applies the same "'v" rule, but only to old lines that carry both markers.
            if (oldCSVLine.contains("duedaterecordexpiry") && oldCSVLine.contains("Due date on task")){
                String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                if (diff.startsWith("'v")) {
                    continue;
                }
            }

            // The prefix test alone is not enough. Every comma-separated field must also match,
            // except a field that is exactly "'com.brineren.workflow" in the old line and
            // "'com.brineren.cloud.approvals" in the new one.
            if (oldCSVLine.contains("com.brineren.workflow") && newCSVLine.contains("com.brineren.cloud.approvals")) {
                // With old "'com.brineren.workflow" and new "'com.brineren.cloud.approvals", the
                // common prefix is "'com.brineren.", so the difference begins "cloud.approvals".
                String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                if (diff.startsWith("cloud.approvals")) {
                    if (allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "'com.brineren.workflow", "'com.brineren.cloud.approvals")) {
                        continue;
                    }
                }
            }

            if (oldCSVLine.contains("com.brineren.workflow") && newCSVLine.contains("com.brineren.workflow.approvals")) {
                String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                // For example, old "'com.brineren.workflow,x" and new
                // "'com.brineren.workflow.approvals,x" share everything up to "workflow", so the
                // difference is ".approvals,x". The fields are then compared with that pair
                // excluded.
                if (diff.startsWith(".approvals")) {
                    if (allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "'com.brineren.workflow", "'com.brineren.workflow.approvals")) {
                        continue;
                    }
                }
            }

            if (newCSVLine.contains("anonymous")) {
                String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                if (diff.startsWith("'anonymous")) {
                    // An empty old field may become "'anonymous". For example, old "a,,b" and new
                    // "a,'anonymous,b" give the difference "'anonymous,b", and the fields match
                    // apart from that pair.
                    if (allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "", "'anonymous")) {
                        continue;
                    }
                }
            }

            // Unlike the checks above, this one passes the line on keywords alone, with no
            // difference or field comparison.
            if (newCSVLine.contains("approval-assignment") && (newCSVLine.contains("to anonymous") || newCSVLine.contains("to com.brineren.anonymous")) && oldCSVLine.contains("to at")) {
                continue;
            }

            if (newCSVLine.contains("approval-unassignment") && (newCSVLine.contains("unassigned anonymous from") || newCSVLine.contains("unassigned com.brineren.anonymous from")) && oldCSVLine.contains("unassigned from")) {
                continue;
            }

            // Only the old line is tested here, so any new line is accepted next to an old line
            // that has these phrases.
            if (oldCSVLine.contains("state") && oldCSVLine.contains("changed state to") && oldCSVLine.contains("and assigned it")) {
                continue;
            }

            if (newCSVLine.contains("'created task") && newCSVLine.contains("'task") && oldCSVLine.contains("'task") && oldCSVLine.contains("'asked")) {
                continue;
            }

            // The reported index is zero-based, and the loop stops at the first line that fits no
            // rule.
            return "Non matching line "+index+":\n\n"+
                    "Old CSV file:\n" + oldCSVLines[index] + "\n\n" +
                    "New CSV file:\n" + newCSVLines[index];
        }

        // If we get here, the CSVs are equal
        return "";
    }

    /**
     * Returns true only when both lines have the same number of comma-separated fields and each
     * position is equal. A position is also accepted when the old field equals oldValueToExclude
     * and the new field equals newValueToExclude at the same index. The comparison is
     * case-sensitive. It splits on every comma, including commas inside quoted values.
     */
    private static boolean allValuesAreEqualsWithExclusion(String oldCSVLine, String newCSVLine, String oldValueToExclude, String newValueToExclude) {
        // A limit of -1 keeps trailing empty fields, so "a," has two fields and an empty last
        // column still counts toward the length check.
        String[] oldFields = oldCSVLine.split(",", -1);
        String[] newFields = newCSVLine.split(",", -1);

        if (oldFields.length == newFields.length) {
            for (int i = 0; i < oldFields.length; i++) {
                String oldField = oldFields[i];
                String newField = newFields[i];

                // If we found the pair we want to avoid, just continue the check with the next values
                if (oldField.equals(oldValueToExclude) && newField.equals(newValueToExclude)) {
                    continue;
                }

                // If the two fields are different at some point we return false
                if (!oldField.equals(newField)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
