package com.brineren.confluence.workflow.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * The user the app acts as when no person does (for example when a timer fires): named after the
 * plugin key. When the host knows a user of that name, that user is used; otherwise the app's own
 * user, which carries the plugin's name as its full name.
 */
@Component
public class WorkflowUserAccessor {

    /**
     * Served from the plugin's web resources.
     */
    static final String AVATAR_RESOURCE = "/images/workflows-user-avatar.png";

    private final UserAccessor userAccessor;
    private final PluginAccessor pluginAccessor;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    public WorkflowUserAccessor(@ComponentImport UserAccessor userAccessor,
                                @ComponentImport PluginAccessor pluginAccessor,
                                WorkflowsFeatureManager workflowsFeatureManager) {
        this.userAccessor = userAccessor;
        this.pluginAccessor = pluginAccessor;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public ConfluenceUser getAddonUser() {
        String pluginKey = workflowsFeatureManager.getPluginKey();
        ConfluenceUser user = userAccessor.getUserByName(pluginKey);
        if (user != null) {
            return user;
        }
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        String fullName = plugin != null && plugin.getName() != null ? plugin.getName() : pluginKey;
        return new AddonUser(pluginKey, fullName);
    }

    /**
     * Path (under the context path) of the add-on user's avatar.
     */
    public String getAddonUserAvatarPath() {
        return "/download/resources/" + workflowsFeatureManager.getPluginKey() + AVATAR_RESOURCE;
    }

    /**
     * Path of the avatar shown for actions the workflow performed itself.
     */
    public String getWorkflowUserAvatarPath() {
        return getAddonUserAvatarPath();
    }

    /**
     * The app's own user; its key is its name.
     */
    static final class AddonUser implements ConfluenceUser {
        private final String name;
        private final String fullName;

        AddonUser(String name, String fullName) {
            this.name = name;
            this.fullName = fullName;
        }

        @Override
        public UserKey getKey() {
            return new UserKey(name);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AddonUser && Objects.equals(name, ((AddonUser) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
