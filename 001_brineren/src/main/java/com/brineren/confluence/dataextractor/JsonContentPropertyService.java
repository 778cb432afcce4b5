/*
 * Stores a JSON string as a content property of a Confluence content item, keyed by content id and
 * property key. updateOrCreate looks up the current property inside a new read-write transaction.
 * It creates the property when none exists, and leaves it alone when the value is equal and the
 * version is not above 1. In every other case it calls reset, which deletes and then recreates the
 * property. Both create and delete first ask the property service's validator and act only when
 * validation succeeds, logging each failure reason. Outcomes are reported as booleans rather than
 * as exceptions.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonContentPropertyService {
    
    private static final Logger log = LoggerFactory.getLogger(JsonContentPropertyService.class);
      
    private final TransactionalHostContextAccessor transactionalHostContextAccessor;
    private final ContentPropertyService contentPropertyService;
    
    public JsonContentPropertyService(@ComponentImport TransactionalHostContextAccessor transactionalHostContextAccessor,
                                      @ComponentImport ContentPropertyService contentPropertyService) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
        this.contentPropertyService = contentPropertyService;
    }

    public boolean updateOrCreate(final Content content, String key, final String jsonString) {
        // REQUIRES_NEW gives the lookup, delete and create their own read-write transaction,
        // separate from any transaction the caller holds; the lambda's boolean result is returned
        // through the cast.
        return (Boolean) transactionalHostContextAccessor.doInTransaction( TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_WRITE, () -> {
            
            boolean successfulCreation;

            JsonString json = new JsonString(jsonString);
                // fetchOrNull yields null when the content has no property under this key, which
                // selects the create branch below.
                JsonContentProperty jsonContentProperty = contentPropertyService.find().withContentId(content.getId()).withPropertyKey(key).fetchOrNull();

                if (jsonContentProperty == null) {
                    if(log.isDebugEnabled()) {
                        log.debug("New property is going to be created with key '"+ key +"' in page with id '" + content.getId() + "' because current property is null");
                    }
                    successfulCreation = create(content, key, json);
                } else {
                    if(log.isDebugEnabled()){
                        log.debug("Current property with key '"+ key +"' in page with id '" + content.getId() +"' is " + jsonContentProperty);
                    }                  
                       
                    // Equality is decided by JsonString.equals on the new and stored values. For
                    // example, a stored "{\"a\":1}" at version 1 with the same new string returns
                    // true without writing anything.
                    final boolean oldAndNewAreEqual = Objects.equals(json, jsonContentProperty.getValue());
                    // A null version is treated as a single version. Any version number of 2 or
                    // more forces a reset even when the value is unchanged, so the property is
                    // replaced by a delete followed by a create.
                    final boolean hasMultipleVersions = jsonContentProperty.getVersion() != null && jsonContentProperty.getVersion().getNumber() > 1;
                    
                    if (!hasMultipleVersions && oldAndNewAreEqual) { // Check if the new property is different than the old one or has multiple versions
                        if(log.isDebugEnabled()) {
                            log.debug("Not resetting property with key '"+ key +"' in page with id '" + content.getId() + "' because has equals current and generated props and has not multiple versions.");
                        }
                        // An unchanged property counts as success, so callers see true without any
                        // write having happened.
                        successfulCreation = true;
                    } else{
                         if(log.isDebugEnabled()) {
                            log.debug("Resetting property with key '"+ key +"' in page with id '" + content.getId() +
                             "' because has equals current and generated props: '" + oldAndNewAreEqual + "' or/and has multiple versions: '" + hasMultipleVersions + "'" );
                         }
                          successfulCreation = reset(content, key, json);
                    }
                }

            return successfulCreation;
        });
    }

    /**
     * Builds a property with only content, key and value set and no version. It returns true only
     * when validation passes and create is called. The return value of
     * contentPropertyService.create is not inspected.
     */
    protected boolean create(Content content, String propertyKey, JsonString propertyJson) {

        boolean successfulValidation = false;        

        JsonContentProperty.ContentPropertyBuilder builder = JsonContentProperty.builder();
        builder.content(content).key(propertyKey).value(propertyJson);             

        JsonContentProperty jcp = builder.build();

        if(isCreateValid(jcp, propertyKey, content.getId().asLong())) {
            contentPropertyService.create(jcp);
            successfulValidation = true;
        } else {
            if(log.isDebugEnabled()) {
                log.debug("Performing creation for property with key '"+ propertyKey +"' in page with id '" + content.getId().toString() + "' failed because action is not valid");
            }
        }

        return successfulValidation;
    }
    
    /**
     * Every validation failure is logged at error level, so a rejected write leaves its reasons in
     * the server log even with debug logging off. A null error collection and null entries are
     * skipped. Authorisation and read-only mode failures are reported on their own lines.
     */
    private boolean isCreateValid(JsonContentProperty jsonContentProperty, String key, long pageId) {
        final ValidationResult validationResult = contentPropertyService.validator().validateCreate(jsonContentProperty);
            if (validationResult.isNotSuccessful()) {
                log.error("Property with key '"+ key +"' in page with id '"+pageId+"' creation validation failed");
                if(validationResult.getErrors() != null) {
                    for (final ValidationError error : validationResult.getErrors()) {
                        if(error != null) {
                            log.error("Property with key '" + key +"' in page with id '"+pageId +"' creation validation error: "+ error.getMessage());
                        }
                    }
                }   
                if(!validationResult.isAuthorized()){
                    log.error("Property with key '"+ key +"' in page with id '"+pageId+"' creation validation authorisation failed");
               }
                if(!validationResult.isAllowedInReadOnlyMode()) {
                    log.error("Property with key '"+ key +"' in page with id '"+pageId+"' creation validation failed with read only mode check");                   
                }
            }      
            // The result mirrors isSuccessful, so a failing authorisation or read-only check makes
            // the caller skip the write.
            return validationResult.isSuccessful();
    }

    /**
     * Create is attempted only after delete succeeded, so a failed delete leaves the old property
     * in place and returns false. If delete succeeds and create then fails, the result is false
     * and the key no longer holds a property.
     */
    protected boolean reset(Content content, String propertyKey, JsonString propertyJson) {        
       
        boolean deleteResult = delete(content,propertyKey);
        boolean createResult = false;

        if(deleteResult) {
            createResult = create(content, propertyKey, propertyJson);
        }

        return (deleteResult && createResult);
    }

    /**
     * Returns false for null content, for a delete that fails validation, and for any exception
     * thrown during lookup or delete, which is caught and logged. It is public and opens no
     * transaction of its own, unlike updateOrCreate.
     */
    public boolean delete(Content content, String key){

        boolean successfulValidation = false;

        try {
            if(content != null) {
                JsonContentProperty comalaworkflowsCP = contentPropertyService.find().withContentId(content.getId()).withPropertyKey(key).fetchOrNull();
                if (comalaworkflowsCP != null) {
                    if(isDeleteValid(comalaworkflowsCP, key, content.getId().asLong())) {
                        contentPropertyService.delete(comalaworkflowsCP);
                        successfulValidation = true;
                    } else {
                        if(log.isDebugEnabled()) {
                            log.debug("Performing delete for property with key '"+ key+"' in page with id '" + content.getId() + "' failed because action is not valid");
                        }
                    }
                } else {
                    // A missing property counts as a successful delete, which lets reset go on to
                    // create it.
                    successfulValidation = true;
                }
            }
        } catch (Exception e) {
            log.error("Problems removing " + key + " associated to " + content.getId(), e);
        }

        return successfulValidation;
    }

   /**
    * Mirrors isCreateValid but runs validateDelete and logs with deletion wording.
    */
   private boolean isDeleteValid(JsonContentProperty jsonContentProperty, String key, long pageId) {
    final ValidationResult validationResult = contentPropertyService.validator().validateDelete(jsonContentProperty);
        if (validationResult.isNotSuccessful()) {
            log.error("Property with key '"+ key +"' in page with id '"+pageId+"' deletion validation failed");
            if(validationResult.getErrors() != null) {
                for (final ValidationError error : validationResult.getErrors()) {
                    if(error != null) {
                        log.error("Property with key '" + key +"' in page with id '"+pageId +"' deletion validation error: "+ error.getMessage());
                    }
                }
            }
            if(!validationResult.isAuthorized()){
                log.error("Property with key '"+ key +"' in page with id '"+pageId+"' deletion validation authorisation failed");
            }
            if(!validationResult.isAllowedInReadOnlyMode()) {
                log.error("Property with key '"+ key +"' in page with id '"+pageId+"' deletion validation failed with read only mode check");
            }
        }   
        return validationResult.isSuccessful();
    }
}
