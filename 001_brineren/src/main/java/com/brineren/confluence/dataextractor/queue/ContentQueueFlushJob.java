package com.brineren.confluence.dataextractor.queue;

import com.atlassian.core.task.TaskQueue;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Scheduled job (job config "contentQueueFlushJobConfig") that runs the content property updates
 * waiting in "content_queue", the queue the data extractor listeners fill.
 */
@Component
public class ContentQueueFlushJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(ContentQueueFlushJob.class);

    public static final String CONTENT_QUEUE = "content_queue";

    private final AppfireQueueService appfireQueueService;

    public ContentQueueFlushJob(AppfireQueueService appfireQueueService) {
        this.appfireQueueService = appfireQueueService;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // The queue only exists once a first item was added to it.
        TaskQueue taskQueue = appfireQueueService.getTaskQueue(CONTENT_QUEUE);
        if (taskQueue == null) {
            return JobRunnerResponse.success("No content queue yet.");
        }
        int size = taskQueue.size();
        log.debug("Flushing {} content property updates", size);
        taskQueue.flush();
        return JobRunnerResponse.success("Flushed " + size + " content property updates.");
    }
}
