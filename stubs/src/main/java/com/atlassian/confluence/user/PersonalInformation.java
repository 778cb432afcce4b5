// Stand-in for Confluence's personal information: the content entity of a user's profile, which can carry content
// properties like any content.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;

public class PersonalInformation extends ContentEntityObject {
    private ConfluenceUser user;

    public ConfluenceUser getUser() {
        return user;
    }

    public void setUser(ConfluenceUser user) {
        this.user = user;
    }

    @Override
    public String getType() {
        return "userinfo";
    }
}
