// Stand-in for the cloud migration assistant's CSV file that a check result carries: a header row and rows.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CsvFileContent {
    private final List<String> headers;
    private final List<List<String>> rows = new ArrayList<>();

    public CsvFileContent(List<String> headers) {
        this.headers = new ArrayList<>(headers);
    }

    public void addRow(List<String> row) {
        rows.add(new ArrayList<>(row));
    }

    public List<String> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public List<List<String>> getRows() {
        return Collections.unmodifiableList(rows);
    }
}
