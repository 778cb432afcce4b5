package com.brineren.confluence.workflow.tasks.manager;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.handler.AbstractQueuedJobHandler;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The persistent job queue: jobs are stored in the CwQueuedJob table when they are queued, and the
 * scheduled queue job (this class as a JobRunner, job config "workflowsPersistentQueueJobConfig")
 * hands them, oldest first, to the handler of their type. A job is removed once its handler ran,
 * whether or not it succeeded, so one failing job cannot block the queue.
 */
@Component
public class QueuedJobManager implements JobRunner, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(QueuedJobManager.class);

    /**
     * Jobs taken from the queue at a time.
     */
    private static final int BATCH_SIZE = 100;

    private final QueuedJobEntityAccessor queuedJobEntityAccessor;
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private ApplicationContext applicationContext;

    public QueuedJobManager(QueuedJobEntityAccessor queuedJobEntityAccessor) {
        this.queuedJobEntityAccessor = queuedJobEntityAccessor;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void addToQueue(QueuedJobEntityAccessor.JobType jobType, QueuedJobModel jobModel) {
        if (log.isDebugEnabled()) {
            log.debug("Queueing " + jobType + " job: " + jobModel);
        }
        queuedJobEntityAccessor.add(jobType, jobModel);
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            int processed = processQueue(request);
            if (processed < 0) {
                return JobRunnerResponse.aborted("Job cancelled.");
            }
            return JobRunnerResponse.success("Processed " + processed + " queued jobs.");
        } catch (RuntimeException e) {
            log.error("Error processing the queued jobs", e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }

    /**
     * Runs the queued jobs until the queue is empty.
     *
     * @return the number of jobs run, or -1 when the request was cancelled
     */
    public int processQueue(JobRunnerRequest request) {
        Map<QueuedJobEntityAccessor.JobType, AbstractQueuedJobHandler<QueuedJobModel>> handlers = getHandlers();
        String[] jobTypes = handlers.keySet().stream().map(QueuedJobEntityAccessor.JobType::getType).toArray(String[]::new);
        if (jobTypes.length == 0) {
            return 0;
        }
        int processed = 0;
        List<QueuedJobEntity> batch = queuedJobEntityAccessor.findAll(jobTypes, BATCH_SIZE);
        while (!batch.isEmpty()) {
            for (QueuedJobEntity entity : batch) {
                if (request != null && request.isCancellationRequested()) {
                    return -1;
                }
                run(entity, handlers);
                processed++;
            }
            batch = queuedJobEntityAccessor.findAll(jobTypes, BATCH_SIZE);
        }
        return processed;
    }

    private void run(QueuedJobEntity entity, Map<QueuedJobEntityAccessor.JobType, AbstractQueuedJobHandler<QueuedJobModel>> handlers) {
        try {
            AbstractQueuedJobHandler<QueuedJobModel> handler = handlers.get(QueuedJobEntityAccessor.JobType.getJobType(entity.getJobType()));
            QueuedJobModel model = objectMapper.readValue(entity.getJobData(), handler.getModelClass());
            handler.handle(model);
        } catch (Exception e) {
            log.error("Queued job " + entity.getJobType() + " failed and is dropped: " + entity.getJobData(), e);
        } finally {
            queuedJobEntityAccessor.delete(entity);
        }
    }

    /**
     * The handler of each job type whose handler is deployed, found by the name of its model class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<QueuedJobEntityAccessor.JobType, AbstractQueuedJobHandler<QueuedJobModel>> getHandlers() {
        Map<QueuedJobEntityAccessor.JobType, AbstractQueuedJobHandler<QueuedJobModel>> handlers = new HashMap<>();
        if (applicationContext == null) {
            return handlers;
        }
        for (AbstractQueuedJobHandler handler : applicationContext.getBeansOfType(AbstractQueuedJobHandler.class).values()) {
            String modelName = handler.getModelClass().getSimpleName();
            Arrays.stream(QueuedJobEntityAccessor.JobType.values())
                    .filter(type -> (type.getType() + "Model").equals(modelName))
                    .findFirst()
                    .ifPresent(type -> handlers.put(type, handler));
        }
        return handlers;
    }
}
