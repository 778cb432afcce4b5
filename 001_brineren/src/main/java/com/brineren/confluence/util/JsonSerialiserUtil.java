/*
 * Converts lists of T to and from JSON with Gson, using a list Type chosen once at construction.
 */
package com.brineren.confluence.util;

import com.brineren.confluence.workflow.audit.model.WorkflowAuditLegacyRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSerialiserUtil<T> {

    private final Gson gsonSerializer = new Gson();
    private final Type listType;
    final TypeTokenFactory typeTokenFactory = new TypeTokenFactory();

    public JsonSerialiserUtil(Class<T> clazz) {
        listType = typeTokenFactory.getListType(clazz);
    }

    public String serialiseList(List<T> l) {
        return gsonSerializer.toJson(l);
    }

    public List<T> deserialiseList(String json) {
        return gsonSerializer.fromJson(json, listType);
    }

    static class TypeTokenFactory {

        /**
         * Matches by class name and knows only WorkflowAuditLegacyRecord; for any other class it
         * returns null, which becomes the listType used by deserialiseList.
         */
        Type getListType(Class clazz){
            if(clazz.getName().equals(WorkflowAuditLegacyRecord.class.getName())){
                return new TypeToken<List<WorkflowAuditLegacyRecord>>() {}.getType();
            }
            return null;
        }
    }

}
