package com.brineren.confluence.workflow.rest.expander;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds a REST response from a request through named expanders, each filling its own part of the
 * response. A caller names the parts it wants by the expanders' ids.
 *
 * @param <Req>  what the expanders read
 * @param <Resp> what the expanders fill
 */
public abstract class AbstractExpandersHandler<Req, Resp>
{
    private final Map<String, Expander<Req, Resp>> expanders = new LinkedHashMap<>();

    /**
     * Adds an expander; one added later under the same id replaces it.
     */
    protected void addExpander(Expander<Req, Resp> expander)
    {
        expanders.put(expander.getId(), expander);
    }

    /**
     * @return the ids of the expanders, comma-separated, in the order they were added
     */
    public String getIds()
    {
        return String.join(",", expanders.keySet());
    }

    /**
     * Runs the expanders whose id is among ids, in the order they were added (not in the order of
     * ids). Unknown ids are ignored.
     */
    public void expand(Resp response, Req request, String... ids)
    {
        Set<String> wanted = new HashSet<>(Arrays.asList(ids));
        for (Expander<Req, Resp> expander : expanders.values())
        {
            if (wanted.contains(expander.getId()))
            {
                expander.expand(response, request);
            }
        }
    }

    /**
     * Fills one part of a response.
     */
    public interface Expander<Req, Resp>
    {
        /**
         * @return the id a caller names this part by
         */
        String getId();

        void expand(Resp response, Req request);
    }
}
