// Stand-in for Confluence's scheduler: runs each registered job runner at its interval on one background thread,
// one run of a job at a time, and runs a job on demand (for tests). Jobs are switched on and off through
// ScheduledJobManager; a disabled job is skipped by the timer but still runs on demand.
package hoststub.scheduler;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HostScheduler implements ScheduledJobManager {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;

    /**
     * Registers a job; it runs every intervalMillis once the scheduler is started (intervalMillis 0 or less: only
     * on demand).
     */
    public synchronized void register(JobId jobId, JobRunner runner, long intervalMillis) {
        Job job = new Job(jobId, runner, intervalMillis);
        jobs.put(jobId, job);
        if (executor != null) {
            schedule(job);
        }
        log.info("job {} registered, interval {} ms", jobId, intervalMillis);
    }

    public boolean isEnabled(JobId jobId) {
        Job job = jobs.get(jobId);
        return job != null && job.enabled;
    }

    @Override
    public void enable(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job != null) {
            job.enabled = true;
        }
    }

    @Override
    public void disable(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job != null) {
            job.enabled = false;
        }
    }

    /** starts running the registered jobs at their intervals */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "host-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        jobs.values().forEach(this::schedule);
    }

    /** stops the timer and asks running jobs to stop */
    public synchronized void stop() {
        jobs.values().forEach(job -> job.cancelled = true);
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** runs the job now on the calling thread, whether enabled or not */
    public JobRunnerResponse runNow(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException("no job " + jobId);
        }
        return job.run();
    }

    private void schedule(Job job) {
        if (job.intervalMillis > 0) {
            executor.scheduleWithFixedDelay(() -> {
                if (job.enabled) {
                    job.run();
                }
            }, job.intervalMillis, job.intervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    private static final class Job {
        final JobId jobId;
        final JobRunner runner;
        final long intervalMillis;
        volatile boolean enabled = true;
        volatile boolean cancelled;

        Job(JobId jobId, JobRunner runner, long intervalMillis) {
            this.jobId = jobId;
            this.runner = runner;
            this.intervalMillis = intervalMillis;
        }

        synchronized JobRunnerResponse run() {
            Date start = new Date();
            JobRunnerRequest request = new JobRunnerRequest() {
                @Override
                public JobId getJobId() {
                    return jobId;
                }

                @Override
                public Date getStartTime() {
                    return start;
                }

                @Override
                public boolean isCancellationRequested() {
                    return cancelled;
                }
            };
            JobRunnerResponse response;
            try {
                response = runner.runJob(request);
                if (response == null) {
                    response = JobRunnerResponse.success(null);
                }
            } catch (RuntimeException | Error e) {
                log.error("job " + jobId + " failed", e);
                response = JobRunnerResponse.failed(e);
            }
            log.debug("job {}: {}", jobId, response);
            return response;
        }
    }
}
