/*
 * Persists queued jobs as Active Objects rows. add serializes the job model to JSON next to its
 * type string, findAll reads back matching rows for a set of types in ID order, and delete removes
 * one row.
 */
package com.brineren.confluence.workflow.activeobjects.accessor;

import com.brineren.confluence.util.ActiveObjectsAccessor;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class QueuedJobEntityAccessorImpl extends ActiveObjectsAccessor implements QueuedJobEntityAccessor {

    private final static Logger log = LoggerFactory.getLogger(QueuedJobEntityAccessorImpl.class);

    @Override
    public QueuedJobEntity add(JobType jobType, QueuedJobModel jobData) {

        // JSONObject built from the model bean turns its getters into JSON fields; the type is
        // stored as the enum's string form, e.g. "PdfExportAction".
        QueuedJobEntity queuedJobEntity = getAo().create(QueuedJobEntity.class,
                new DBParam("JOB_TYPE", jobType.toString()),
                new DBParam("JOB_DATA", new JSONObject(jobData).toString()));
        queuedJobEntity.save();

        if (log.isDebugEnabled()) {
            log.debug("Queued Job has been stored: \n" +
                    "jobType: " + jobType +
                    "jobData: " + new JSONObject(jobData));
        }
        return queuedJobEntity;
    }

    @Override
    public List<QueuedJobEntity> findAll(String[] jobTypes, int limit) {

        // One placeholder per requested type, so {"WorkflowAction", "PdfExportAction"} gives
        // "JOB_TYPE IN (?,?)" and the values are bound rather than concatenated into the SQL.
        String placeholderCommaList = Arrays.asList(jobTypes).stream().map(item ->  "?").collect(Collectors.joining(","));

        List<QueuedJobEntity> list = Lists.newArrayList(
                getAo().find(QueuedJobEntity.class, Query.select().where("JOB_TYPE IN (" + placeholderCommaList + ")", jobTypes).order("ID ASC").limit(limit))
        );

        if (log.isDebugEnabled()) {
            log.debug("Number of queued jobs entities retrieved: " + list.size());
        }
        return list;
    }

    @Override
    public void delete(QueuedJobEntity queuedJobEntity) {
        // A null entity is ignored rather than passed on to the delete.
        if (queuedJobEntity != null) {
            getAo().delete(new RawEntity[]{queuedJobEntity});
            if (log.isDebugEnabled()) {
                log.debug("Queued Job entity with id \"" + queuedJobEntity.getID() + "\" deleted.");
            }
        }
    }
}
