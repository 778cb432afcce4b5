/*
 * Looks up the users who contributed to a page from a version history summary. The summary is
 * either passed in or taken from the page manager's history for a page id. Both lookups return
 * null unless the build number reported by the bootstrap manager parses to at least 7101. The
 * username method turns that null into an empty list.
 */
package com.brineren.confluence.workflow.compatibility;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public class PageContributorsHelper
{
    private BootstrapManager bootstrapManager;

    private PageManager pageManager;


    public PageContributorsHelper( PageManager pageManager, BootstrapManager bootstrapManager )
    {
        this.pageManager = pageManager;
        this.bootstrapManager = bootstrapManager;
    }


    /**
     * Below the build threshold this returns null; otherwise it returns the summary's own
     * contributor list unchanged, which may itself be null.
     */
    public List<ConfluenceUser> getPageContributors( VersionHistorySummary historySummary )
    {
        if ( !isConfluence60() )
        {
            return null;
        }

        List<ConfluenceUser> contributors = historySummary.getContributors();

        return contributors;
    }


    public List<ConfluenceUser> getPageContributors( long pageId )
    {
        if ( !isConfluence60() )
        {
            return null;
        }

        List<ConfluenceUser> contributors = null;

        AbstractPage abstractPage = pageManager.getAbstractPage( pageId );
        List<VersionHistorySummary> versionHistorySummaries = pageManager.getVersionHistorySummaries( abstractPage );
        // A null or empty history leaves the result null. Only the first summary in the returned
        // list is used.
        if ( versionHistorySummaries != null && versionHistorySummaries.size() > 0 )
        {
            VersionHistorySummary lastVersion = versionHistorySummaries.get( 0 );

            contributors = lastVersion.getContributors();
        }

        return contributors;
    }


    /**
     * Never returns null. Below the build threshold, or when the page has no history, the list is
     * empty; otherwise it holds one name per contributor, in the order the contributor list gives
     * them.
     */
    public List<String> getPageContributorsUsernames( long pageId )
    {
        List<ConfluenceUser> pageContributors = getPageContributors( pageId );

        List<String> contributorNames = new ArrayList<>();
        if ( pageContributors != null )
        {
            for ( ConfluenceUser confluenceUser : pageContributors )
            {
                contributorNames.add( confluenceUser.getName() );
            }
        }

        return contributorNames;
    }


    private boolean isConfluence60()
    {
        try
        {
            // Example: "7101" or any larger number passes and "7100" fails. A non-numeric string
            // such as "abc", or a null build number, throws NumberFormatException and ends in the
            // catch.
            int buildNumber = Integer.parseInt( bootstrapManager.getBuildNumber() );

            return buildNumber >= 7101;
        }
        catch ( NumberFormatException e )
        {
            // build number is not numeric, so treat it as an older version
            return false;
        }
    }
}
