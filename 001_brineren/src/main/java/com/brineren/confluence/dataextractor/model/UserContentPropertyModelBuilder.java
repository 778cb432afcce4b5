/*
 * Fluent builder for UserContentPropertyModel. Each with* method stores one value and returns the
 * same builder, so calls chain. build copies the stored values into a new model. The builder can
 * be reused: every build call creates a separate model and picture object from whatever values are
 * stored at that moment.
 */
package com.brineren.confluence.dataextractor.model;

/**
 * Builds a UserContentPropertyModel; values not given stay null (showAsLink false).
 */
public class UserContentPropertyModelBuilder {

    private String userName;
    private String displayName;
    private String path;
    private String userKey;
    /**
     * Left false unless withShowAsLink is called.
     */
    private boolean showAsLink;

    public UserContentPropertyModelBuilder withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public UserContentPropertyModelBuilder withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * The profile picture path.
     */
    public UserContentPropertyModelBuilder withPath(String path) {
        this.path = path;
        return this;
    }

    public UserContentPropertyModelBuilder withUserKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    public UserContentPropertyModelBuilder withShowAsLink(boolean showAsLink) {
        this.showAsLink = showAsLink;
        return this;
    }

    public UserContentPropertyModel build() {
        UserContentPropertyModel model = new UserContentPropertyModel();
        model.userName = userName;
        model.displayName = displayName;
        // Always creates a picture object, even when no path was given, so a model from this
        // builder never has a null profilePicture; only its path can be null.
        model.profilePicture = new UserContentPropertyModel.ProfilePictureContentPropertyModel(path);
        model.userKeyProperty = userKey;
        model.showAsLink = showAsLink;
        return model;
    }
}
