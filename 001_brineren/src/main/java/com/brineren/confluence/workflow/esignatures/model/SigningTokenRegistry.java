/*
 * Tracks per-user signing attempt state: id, user key, expiry, the time of the last success and a
 * failed-attempt counter. updateFailedAttempts adds one failure and treats a missing count as
 * zero. clearFailedAttempts resets the counter and stamps lastSuccess with epoch milliseconds
 * taken from a Clock. Values move to and from records through SigningTokenRecordMapper.
 */
package com.brineren.confluence.workflow.esignatures.model;

import java.time.Clock;

public class SigningTokenRegistry {

    private Long id;

    /**
     * The unique userkey.
     */
    private String userKey;

    /**
     * The timestamp for the point Token will be expired
     */
    private Long expiryTimestamp;

    /**
     * The timestamp for the last success login
     */
    private Long lastSuccess;

    /**
     * The failed Attempts of login
     */
    private Integer failedAttempts;

    public SigningTokenRegistry(Long id, String userKey, Long expiryTimestamp, Long lastSuccess, Integer failedAttempts) {
        this.id = id;
        this.userKey = userKey;
        this.expiryTimestamp = expiryTimestamp;
        this.lastSuccess = lastSuccess;
        this.failedAttempts = failedAttempts;
    }

    public SigningTokenRegistry() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Long getExpiryTimestamp(){
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(Long expiryTimestamp){
        this.expiryTimestamp = expiryTimestamp;
    }

    public Long getLastSuccess(){
        return lastSuccess;
    }

    public void setLastSuccess(Long lastSuccess){
        this.lastSuccess = lastSuccess;
    }

    public Integer getFailedAttempts(){
        return failedAttempts;
    }

    public void setFailedAttempts(Integer failedAttempts){
        this.failedAttempts = failedAttempts;
    }

    /**
     * A null counter becomes 1 rather than failing on unboxing, and an existing count such as 2
     * becomes 3.
     */
    public void updateFailedAttempts(){
        if(failedAttempts != null) {
            failedAttempts += 1;
        } else {
            failedAttempts = 1;
        }
    }

    /**
     * Takes the time from the given Clock, so a fixed Clock yields a predictable lastSuccess; the
     * counter becomes 0, not null.
     */
    public void clearFailedAttempts(Clock clock) {
        failedAttempts = 0;
        setLastSuccess(clock.millis());
    }

    /**
     * Uses the system clock; millis() counts from the epoch regardless of zone, so the default
     * zone does not change the stored value.
     */
    public void clearFailedAttempts() {
        clearFailedAttempts(Clock.systemDefaultZone());
    }
}
