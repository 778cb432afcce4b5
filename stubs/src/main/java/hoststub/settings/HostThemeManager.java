// Stand-in for Confluence's theme manager: the host has one theme, its default one with a space sidebar, and every
// space is shown with it.
package hoststub.settings;

import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;

public class HostThemeManager implements ThemeManager {
    private static final Theme DEFAULT = new DefaultTheme();

    @Override
    public Theme getSpaceTheme(String spaceKey) {
        return DEFAULT;
    }

    public static final class DefaultTheme implements Theme {
        @Override
        public String getPluginKey() {
            return "hoststub.themes";
        }

        @Override
        public String getModuleKey() {
            return "default";
        }

        /** the default theme shows the space sidebar */
        public boolean hasSpaceSideBar() {
            return true;
        }
    }
}
