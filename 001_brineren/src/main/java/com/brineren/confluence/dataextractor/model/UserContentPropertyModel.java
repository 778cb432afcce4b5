package com.brineren.confluence.dataextractor.model;

/**
 * A user as the workflows content property shows one: user name, display name, profile picture
 * path, user key and whether the name links to the profile. The fields are written directly by
 * the extractor and the report builder.
 */
public class UserContentPropertyModel {

    public String userName;
    public String displayName;
    public ProfilePictureContentPropertyModel profilePicture;
    public String userKeyProperty;
    public boolean showAsLink;

    public UserContentPropertyModel() {
    }

    /**
     * The path of a user's profile picture (or of the workflow user's avatar).
     */
    public static class ProfilePictureContentPropertyModel {

        public String path;

        /**
         * For reading the property back from JSON.
         */
        public ProfilePictureContentPropertyModel() {
        }

        public ProfilePictureContentPropertyModel(String path) {
            this.path = path;
        }
    }
}
