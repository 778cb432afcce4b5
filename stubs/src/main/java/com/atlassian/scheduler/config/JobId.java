// Stand-in for atlassian-scheduler's job id: names one scheduled job (a job config key).
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * A non-null string that equality, hashing, ordering and toString all use.
 */
public final class JobId implements Comparable<JobId> {
    private final String id;

    private JobId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public int compareTo(JobId other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && id.equals(((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
