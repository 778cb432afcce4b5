// Stand-in for Confluence's theme manager: the theme a space is shown with.
package com.atlassian.confluence.themes;

public interface ThemeManager {
    Theme getSpaceTheme(String spaceKey);
}
