/*
 * Renders the header, footer and trial message for a page from its PageWorkflows and a conversion
 * context, with a flag for edit mode, and returns them together as one PageSections value.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

public interface PageSectionsManager
{

    public PageSections renderPageSections(PageWorkflows pageWorkflows, ConversionContext conversionContext, boolean edit);

    /**
     * Immutable holder; as a class nested in an interface it is implicitly public and static.
     */
    class PageSections
    {
        private final String header;
        private final String footer;
        private final String trialMessage;

        public PageSections(String header, String footer, String trialMessage)
        {
            this.header = header;
            this.footer = footer;
            this.trialMessage = trialMessage;
        }

        public String getHeader()
        {
            return header;
        }

        public String getFooter()
        {
            return footer;
        }

        public String getTrialMessage()
        {
            return trialMessage;
        }

    }
}
