// Stand-in for Confluence's personal information manager: each user's profile entity.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface PersonalInformationManager {
    /** the user's personal information, made the first time it is asked for */
    PersonalInformation getOrCreatePersonalInformation(User user);
}
