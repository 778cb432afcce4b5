// Stand-in for Confluence's summary of one version of a content: its number, who saved it and when, and the version
// comment.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class VersionHistorySummary {
    private final long id;
    private final int version;
    private final ConfluenceUser lastModifier;
    private final Date lastModificationDate;
    private final String versionComment;

    public VersionHistorySummary(long id, int version, ConfluenceUser lastModifier, Date lastModificationDate, String versionComment) {
        this.id = id;
        this.version = version;
        this.lastModifier = lastModifier;
        this.lastModificationDate = lastModificationDate;
        this.versionComment = versionComment;
    }

    /** the id of the content of this version */
    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    /** null for anonymous */
    public String getLastModifierName() {
        return lastModifier == null ? null : lastModifier.getName();
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public String getVersionComment() {
        return versionComment;
    }
}
