/*
 * Declares storage for queued background jobs, each tagged with a JobType whose string form is
 * what gets saved and later matched when jobs are fetched by type. The interface is annotated so
 * its methods run inside Active Objects transactions.
 */
package com.brineren.confluence.workflow.activeobjects.accessor;

import com.atlassian.activeobjects.tx.Transactional;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

import java.util.List;

@Transactional
public interface QueuedJobEntityAccessor {

    enum JobType {
        WORKFLOW_ACTION("WorkflowAction"),
        WORKFLOW_LABELLED_ACTION("WorkflowLabelledAction"),
        PDF_EXPORT_ACTION("PdfExportAction");

        private String type;

        JobType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String toString() {
            return getType();
        }

        /**
         * Reverse lookup from a stored string; unknown or null input returns null.
         */
        public static JobType getJobType(String type) {
            for (JobType jobType : JobType.values()) {
                if (jobType.getType().equals(type))
                    return jobType;
            }
            return null;
        }
    }

    QueuedJobEntity add(JobType jobType, QueuedJobModel jobData);
    List<QueuedJobEntity> findAll(String[] jobtypes, int limit);
    void delete(QueuedJobEntity queuedJobEntity);

}
