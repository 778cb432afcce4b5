/*
 * Maps short paths of the form public/<space key>/<page title> onto a forward to the releaseview
 * action, passing the space key and title as request parameters.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConversionAction;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;

import java.util.StringTokenizer;

public class ReleasedViewPathConverter implements PathConverter
{
    private static final String DISPLAY_PAGE_PATH = "/pages/releaseview.action";

    public boolean handles(String path)
    {
        // Accepts only paths with exactly three slash-separated parts; for example,
        // public/DOC/Home matches and public/DOC does not. StringTokenizer skips empty segments,
        // so public//DOC/Home also matches.
        return path.startsWith("public/") &&
                new StringTokenizer(path, "/").countTokens() == 3;
    }

    public ConvertedPath getPath(String path)
    {
        StringTokenizer st = new StringTokenizer(path, "/");
        // Skips the leading public token; callers rely on handles having matched first, since
        // fewer tokens would make nextToken throw.
        st.nextToken();
        String spaceKey = st.nextToken();
        String pageTitle = st.nextToken();

        final ConvertedPath convertedPath = new ConvertedPath(DISPLAY_PAGE_PATH, PathConversionAction.FORWARD);
        convertedPath.addParameter("spaceKey", spaceKey);
        convertedPath.addParameter("title", pageTitle);

        return convertedPath;
    }
}
