package com.brineren.confluence.readack.dataextractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * This class is responsible for getting the fields and values that you want to add to the contentPropery cpContentPropertyModel object and a method to convert a ReadAckContentPropertyModel object
 * into a string having JSON format - used to store this information in as contentProperty.
 * </p>
 */
@Component
public class ReadAckPropertyExtractor
{
    private static final Logger log = LoggerFactory.getLogger(ReadAckPropertyExtractor.class);

    private final ReadAckManager readAckManager;
    private final WorkflowPermissionManager workflowPermissionManager;

    public ReadAckPropertyExtractor(ReadAckManager readAckManager, WorkflowPermissionManager workflowPermissionManager)
    {
        this.readAckManager = readAckManager;
        this.workflowPermissionManager = workflowPermissionManager;
    }

    /**
     * This method will return a string having JSON format - to be used to populate the contentProperty cpContentPropertyModel
     */
    public String getJsonOf(AbstractPage page)
    {
        // extractFrom always builds a model, so a null result here can only come from serialize
        // failing.
        ReadAckContentPropertyModel data = extractFrom(page);
        return (data != null) ? serialize(data) : null;
    }

    /**
     * Use the information within the ReadAckContentPropertyModel object as the input data for filling the corresponding
     * fields related to read-ack
     */
    private ReadAckContentPropertyModel extractFrom(AbstractPage page)
    {
        ReadAckContentPropertyModel contentPropertyModel;
        // Stays empty when there is no read-ack status or the lookup fails. NON_NULL still writes
        // an empty string, so readAckStatus is always present in the JSON, unlike the null counts
        // and date, which are left out.
        String readAckStatus = "";
        Integer pendingUsers = null;
        Integer ackUsers = null;
        Date dueDate = null;
        ReadAckPageStatus readAckPageStatus = null;

        try
        {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            boolean canViewWorkflows = workflowPermissionManager.canViewWorkflows(page.getSpace(), user);

            readAckPageStatus = readAckManager.getPageStatus(page, canViewWorkflows, true);

            if (readAckPageStatus != null)
            {
                readAckStatus = readAckPageStatus.getPageStatus().toString();
                pendingUsers = readAckPageStatus.getPendingUsers();
                ackUsers = readAckPageStatus.getAckUsers();
                // The due date is read as epoch milliseconds. Without a due date, readAckDueDate
                // stays null and is left out of the JSON.
                if (readAckPageStatus.getDueDate() != null)
                    dueDate = new Date(readAckPageStatus.getDueDate());
            }
        }
        catch (ReadAckException raEx)
        {
            // The failure is only logged. The model is still built with the defaults above, so a
            // property with an empty status is produced instead of none.
            log.error("Problems getting the read ack status related to " + page, raEx);
        }

        // Fill the cpContentPropertyModel object
        contentPropertyModel = new ReadAckContentPropertyModel();
        contentPropertyModel.readAckStatus = readAckStatus;
        contentPropertyModel.ackUsers = ackUsers;
        contentPropertyModel.pendingUsers = pendingUsers;
        contentPropertyModel.readAckDueDate = dueDate;

        return contentPropertyModel;
    }


    //==========================================================================================================
    //                                MARSHALLING METHODS
    //==========================================================================================================

    /**
     * This method will serialize a ReadAckContentPropertyModel object into a string having json format
     */
    public static String serialize(ReadAckContentPropertyModel data)
    {
        ObjectMapper mapper = new ObjectMapper();
        // Null counts and due date are left out of the JSON instead of being written as null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);  //<- Otherwise, Date fields are serialized into a long number
        // The format is built per call because SimpleDateFormat is not thread-safe. The pattern
        // has no zone and no milliseconds, so milliseconds are dropped. deserialize must use the
        // same pattern.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mapper.setDateFormat(df);
        try
        {
            String jsonString = mapper.writeValueAsString(data);
            return jsonString;
        }
        catch (Exception e)
        {
            log.error("ReadAckContentPropertyModel could not be serializated", e);
            return null;
        }
    }

    /**
     * This method will deserialize a ReadAckContentPropertyModel from a JSON-formatted string
     */
    public static ReadAckContentPropertyModel deserialize(String jsonCP)
    {
        // Inclusion and timestamp settings only affect writing. The date format is what lets the
        // "yyyy-MM-dd HH:mm:ss" strings written by serialize be parsed back.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mapper.setDateFormat(df);
        try
        {
            return mapper.readValue(jsonCP, ReadAckContentPropertyModel.class);
        }
        catch (IOException | NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
