// Stand-in for the cloud migration assistant's result of an app's pre-migration check: its status, the key of the
// steps to resolve to show, and a CSV file of what was found.
package com.atlassian.migration.app.check;

public class CheckResult {
    private final CheckStatus status;
    private final String stepsToResolveKey;
    private final CsvFileContent csvFileContent;

    CheckResult(CheckStatus status, String stepsToResolveKey, CsvFileContent csvFileContent) {
        this.status = status;
        this.stepsToResolveKey = stepsToResolveKey;
        this.csvFileContent = csvFileContent;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public String getStepsToResolveKey() {
        return stepsToResolveKey;
    }

    public CsvFileContent getCsvFileContent() {
        return csvFileContent;
    }
}
