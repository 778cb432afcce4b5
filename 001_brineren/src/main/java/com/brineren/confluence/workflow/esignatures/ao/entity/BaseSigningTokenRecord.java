/*
 * Declares the columns of a signing token record, used as a plain type by the accessor and the
 * entity. ID is an auto-incremented primary key; user key, secret key, created and expiry
 * timestamps are NotNull, while last success and failed attempts may be null.
 */
package com.brineren.confluence.workflow.esignatures.ao.entity;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface BaseSigningTokenRecord {

    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    Long getId();
    void setId(Long id);

    @NotNull
    String getUserKey();
    void setUserKey(final String userKey);

    @NotNull
    String getSecretKey();
    void setSecretKey(final String secretKey);

    @NotNull
    Long getCreatedTimestamp();
    void setCreatedTimestamp(final Long createdTimestamp);

    @NotNull
    Long getExpiryTimestamp();
    void setExpiryTimestamp(final Long expiryTimestamp);

    Long getLastSuccess();
    void setLastSuccess(final Long lastSuccess);

    Integer getFailedAttempts();
    void setFailedAttempts(final Integer failedAttempts);

}
