// Stand-in for Confluence's profile picture of a user: where the picture is downloaded from, relative to the
// application's context path, and whether it is the default picture.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String downloadPath;
    private final boolean isDefault;

    public ProfilePictureInfo(String downloadPath, boolean isDefault) {
        this.downloadPath = downloadPath;
        this.isDefault = isDefault;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /** the picture's address, as a page links to it */
    public String getUriReference() {
        return downloadPath;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
