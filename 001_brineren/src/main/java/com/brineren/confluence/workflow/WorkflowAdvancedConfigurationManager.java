/*
 * Reads and writes integer tuning values (cache sizes, batch sizes, user and approver limits,
 * search limits) as Bandana entries in one shared context, and each getter returns a hard-coded
 * default when its key is unset. Most getters and setters go through getIntegerValue and
 * setConfigProperty. The user search minimum is the exception: it first copies a system property
 * into Bandana once, then raises the stored value to a floor. That one-time copy is tracked by a
 * static flag and by a persisted Bandana flag, so once it has run the property is not read again,
 * even after a restart.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Integer tuning settings stored in Bandana under the shared Brineren context. Each getter falls
 * back to a built-in default when no value has been stored.
 */
@Component
public class WorkflowAdvancedConfigurationManager {
    private static final Logger log = LoggerFactory.getLogger(WorkflowAdvancedConfigurationManager.class);

    /**
     * Bandana keys, one per setting; each is read with the matching DEFAULT_ value below as its
     * fallback.
     */
    private static final String CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY = "com.brineren.workflow.cache.production.workflows";
    private static final String CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY = "com.brineren.workflow.cache.global.workflows";
    private static final String CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY = "com.brineren.workflow.cache.global.workflow.names";
    private static final String CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY = "com.brineren.workflow.user.search.min.characters";
    private static final String CONFIG_DATA_EXTRACTOR_BATCH_KEY = "com.brineren.workflow.data.extractor.batch";
    private static final String CONFIG_EXPIRATION_JOB_BATCH_KEY = "com.brineren.workflow.expiry.job.batch";
    private static final String CONFIG_MAX_HANDLED_USERS_KEY = "com.brineren.workflow.max.handled.users";
    private static final String CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY = "com.brineren.workflow.max.allowed.approvers.showed";
    private static final String CONFIG_SEARCH_LIMIT_KEY = "com.brineren.workflow.search.limit";
    private static final int DEFAULT_CACHE_PRODUCTION_WORKFLOWS = 500;
    private static final int DEFAULT_CACHE_GLOBAL_WORKFLOWS = 50;
    private static final int DEFAULT_CACHE_GLOBAL_WORKFLOW_NAMES = 50;
    private static final int DEFAULT_USER_SEARCH_MIN_CHARACTERS = 2;
    private static final int DEFAULT_DATA_EXTRACTOR_BATCH = 100;
    private static final int DEFAULT_EXPIRATION_JOB_BATCH = 100;
    private static final int DEFAULT_MAX_HANDLED_USERS = 500;
    private static final int DEFAULT_MAX_ALLOWED_APPROVERS_TO_SHOW = 15;

    /**
     * Static, so every instance in the class loader shares it; once true,
     * getUserSearchMinCharacters skips even the Bandana lookup of the persisted flag.
     */
    private static boolean userSearchMinQueryPropChecked = false;

    //The minimum query length can also be set as the system property brineren.workflow.approval.minquery
    //In case the above system property is defined it will be only read for the first time while initializing so the source of truth will be the config manager
    //And the same logic(value gets read only first time) applies for CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET
    private static final String CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET = "com.brineren.workflow.user.search.min.characters.sysprop.set";

    /**
     * Fallback for getSearchLimit. MAX_SEARCH_LIMIT is only returned as a constant by
     * getMaxSearchLimit and is not applied by the search limit setter or getter.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 10;
    private static final int MAX_SEARCH_LIMIT = 500;

    private final BandanaManager bandanaManager;
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public WorkflowAdvancedConfigurationManager(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public int getCacheProductionWorkflows() {
        return getIntegerValue(CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY, DEFAULT_CACHE_PRODUCTION_WORKFLOWS);
    }

    /**
     * Casts whatever Bandana holds to Integer, so a value of another type stored under the key
     * throws ClassCastException. A missing entry yields the default: with nothing stored,
     * getCacheProductionWorkflows returns 500.
     */
    private int getIntegerValue(String key, int defaultValue) {
        Integer value = (Integer) bandanaManager.getValue(bandanaContext, key);

        // bandana returns a java.lang.Integer, which we must convert to primitive value.
        return value != null ? value : defaultValue;
    }

    public void setCacheProductionWorkflows(int cacheProductionWorkflows) {
        setConfigProperty(CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY, cacheProductionWorkflows);
    }

    /**
     * The int is autoboxed to Integer, which is the type getIntegerValue casts back to.
     */
    private void setConfigProperty(String key, int value) {
        bandanaManager.setValue(bandanaContext, key, value);
        if (log.isDebugEnabled()) {
            log.debug("'{}' saved: {}", key, value);
        }
    }

    public int getCacheGlobalWorkflows() {
        return getIntegerValue(CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY, DEFAULT_CACHE_GLOBAL_WORKFLOWS);
    }

    public void setCacheGlobalWorkflows(int cacheGlobalWorkflows) {
        setConfigProperty(CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY, cacheGlobalWorkflows);
    }

    public int getCacheGlobalWorkflowNames() {
        return getIntegerValue(CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY, DEFAULT_CACHE_GLOBAL_WORKFLOW_NAMES);
    }

    public void setCacheGlobalWorkflowNames(int cacheGlobalWorkflowNames) {
        setConfigProperty(CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY, cacheGlobalWorkflowNames);
    }

    /**
     * Runs the one-time system property import, then reads the stored value and never returns less
     * than 2.
     */
    public int getUserSearchMinCharacters() {
        //Check only once if the system property is defined and set the same value into the config manager
        if (!userSearchMinQueryPropChecked && !getMinQuerySysPropChecked()) {
            //Read the value of user min query system property and save it only if it is configured
            final String MIN_QUERY_SYS_PROP = "brineren.workflow.approval.minquery";
            if (System.getProperty(MIN_QUERY_SYS_PROP) != null) {
                try {
                    String queryMinSysPropVal = System.getProperty(MIN_QUERY_SYS_PROP);
                    if (log.isDebugEnabled()) {
                        log.debug("Minimum query length system property value is: " + (queryMinSysPropVal != null ? queryMinSysPropVal : "null"));
                    }
                    // Stored through the normal setter, so the imported value lands under the same
                    // key as later changes. A non-numeric value throws NumberFormatException,
                    // which is only logged.
                    setUserSearchMinCharacters(Integer.parseInt(queryMinSysPropVal));
                } catch (NumberFormatException nfe) {
                    log.error("Error parsing brineren.workflow.approval.minquery property.", nfe);
                }
            }
            // Marked as checked even when the property was absent or failed to parse, so setting
            // the property later has no effect.
            setMinQuerySysPropChecked();
        }
        Integer userSearchMinCharacters = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY);
        // Values at or below the default are replaced by it: stored 1 or 2 gives 2, stored 5 gives
        // 5, and nothing stored gives 2.
        return userSearchMinCharacters != null && userSearchMinCharacters > DEFAULT_USER_SEARCH_MIN_CHARACTERS ?
                userSearchMinCharacters : DEFAULT_USER_SEARCH_MIN_CHARACTERS;
    }

    public void setUserSearchMinCharacters(int userSearchMinCharacters) {
        setConfigProperty(CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY, userSearchMinCharacters);
    }

    public int getDataExtractorBatchSize() {
        return getIntegerValue(CONFIG_DATA_EXTRACTOR_BATCH_KEY, DEFAULT_DATA_EXTRACTOR_BATCH);
    }

    public int getExpirationJobBatchSize() {
        return getIntegerValue(CONFIG_EXPIRATION_JOB_BATCH_KEY, DEFAULT_EXPIRATION_JOB_BATCH);
    }

    public void setDataExtractorBatchSize(int dataExtractorBatchSize) {
        setConfigProperty(CONFIG_DATA_EXTRACTOR_BATCH_KEY, dataExtractorBatchSize);
    }

    public void setExpirationJobBatchSize(int expirationJobBatchSize) {
        setConfigProperty(CONFIG_EXPIRATION_JOB_BATCH_KEY, expirationJobBatchSize);
    }

    public int getMaxHandledUsers() {
        return getIntegerValue(CONFIG_MAX_HANDLED_USERS_KEY, DEFAULT_MAX_HANDLED_USERS);
    }

    public void setMaxHandledUsers(int maxHandledUsers) {
        setConfigProperty(CONFIG_MAX_HANDLED_USERS_KEY, maxHandledUsers);
    }

    public int getMaxAllowedApproversToShow() {
        return getIntegerValue(CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY, DEFAULT_MAX_ALLOWED_APPROVERS_TO_SHOW);
    }

    public void setMaxAllowedApproversToShow(int maxAllowedApproversToShow) {
        setConfigProperty(CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY, maxAllowedApproversToShow);
    }

    /**
     * A missing entry counts as not yet checked; a present entry is cast to Boolean.
     */
    private boolean getMinQuerySysPropChecked() {
        Object obj = bandanaManager.getValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET);
        return null != obj && ((Boolean) obj).booleanValue();
    }

    /**
     * Persists first, then sets the static flag, so later calls in this process skip both checks.
     */
    private void setMinQuerySysPropChecked() {
        bandanaManager.setValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET, true);
        userSearchMinQueryPropChecked = true;
    }

    public int getSearchLimit() {
        return getIntegerValue(CONFIG_SEARCH_LIMIT_KEY, DEFAULT_SEARCH_LIMIT);
    }

    public void setSearchLimit(int searchLimit) {
        setConfigProperty(CONFIG_SEARCH_LIMIT_KEY, searchLimit);
    }

    /**
     * Fixed at 500; unlike the other limits, it has no Bandana key or setter.
     */
    public int getMaxSearchLimit() {
        return MAX_SEARCH_LIMIT;
    }
}
