package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

/**
 * The only instance is BRINEREN_CONTEXT, because the constructor is private. It is keyed
 * "_BRINEREN" and always chained under the global context.
 */
public class BrinerenBandanaContext extends ConfluenceBandanaContext
{
    public static final BrinerenBandanaContext BRINEREN_CONTEXT = new BrinerenBandanaContext();

    private static final String BRINEREN_CONTEXT_KEY = "_BRINEREN";

    private BrinerenBandanaContext()
    {
    }

    @Override
    public BandanaContext getParentContext()
    {
        return ConfluenceBandanaContext.GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext()
    {
        return true;
    }

    @Override
    public String getContextKey()
    {
        return BRINEREN_CONTEXT_KEY;
    }
}
