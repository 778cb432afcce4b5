// Stand-in for the cloud migration assistant's builder of a check result.
package com.atlassian.migration.app.check;

public class CheckResultBuilder {
    private final CheckStatus status;
    private String stepsToResolveKey;
    private CsvFileContent csvFileContent;

    private CheckResultBuilder(CheckStatus status) {
        this.status = status;
    }

    public static CheckResultBuilder resultBuilder(CheckStatus status) {
        return new CheckResultBuilder(status);
    }

    public CheckResultBuilder withStepsToResolveKey(String stepsToResolveKey) {
        this.stepsToResolveKey = stepsToResolveKey;
        return this;
    }

    public CheckResultBuilder withCsvFileContent(CsvFileContent csvFileContent) {
        this.csvFileContent = csvFileContent;
        return this;
    }

    public CheckResult build() {
        return new CheckResult(status, stepsToResolveKey, csvFileContent);
    }
}
