/*
 * Accumulates CSV text in one StringBuilder, cell by cell or line by line. Each value is escaped,
 * and leading formula characters are neutralised before it is appended.
 */
package com.brineren.confluence.util;

import org.apache.commons.text.StringEscapeUtils;

public class CSVBuilder {

    protected final static String LINE_SEPARATOR = System.getProperty("line.separator");

    protected final static String COMMA = ",";

    private final StringBuilder builder = new StringBuilder();

    /**
     * True until the first cell of a row. addCell puts a comma before every later cell, and only
     * newLine resets the flag, not addLine.
     */
    private boolean start = true;

    public void addCell(String cell) {
        if(start) {
            start = false;
        } else {
            builder.append(COMMA);
        }
        builder.append(cleanCSVValue(cell));
    }

    public void addLine(String line) {
        builder.append(cleanCSVValue(line));
        builder.append(LINE_SEPARATOR);
    }

    public void newLine() {
        builder.append(LINE_SEPARATOR);
        start = true;
    }

    public String get() {
        return builder.toString();
    }

    private String cleanCSVValue(String value) {
        if(value == null) {
            return null;
        }
        if(value.trim().isEmpty()) {
            return "";
        }
        return StringEscapeUtils.escapeCsv(removeCSVInjectionCharacters(value));
    }

    private String removeCSVInjectionCharacters(String content) {
        if (content != null) {
            // Example: addCell("a") then addCell("=1+2") yields 'a,'1+2, since the = is dropped
            // and a quote is put before every nonblank value.
            content = content.replaceFirst("^[\\+\\-\\@\\=]", ""); // if first char is one of these characters, remove it
            content = content.replaceAll("\\s", " "); // replace all kind of spaces with simple space
            content = "'" + content;
        }
        return content;
    }
}
