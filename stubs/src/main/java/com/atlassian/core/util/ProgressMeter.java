// Stand-in for Atlassian core's progress meter of a long running task: counts, percentage, status text, outcome.
package com.atlassian.core.util;

public class ProgressMeter {
    private volatile int currentCount;
    private volatile int total;
    private volatile int percentage;
    private volatile String status;
    private volatile boolean completedSuccessfully;

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotalObjects(int total) {
        this.total = total;
    }

    public int getPercentageComplete() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setPercentage(int count, int total) {
        this.percentage = total <= 0 ? 100 : (int) (count * 100L / total);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }
}
