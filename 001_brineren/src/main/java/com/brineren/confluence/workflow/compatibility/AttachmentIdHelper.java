/*
 * Builds, for one page, a map from the earlier attachment id stored in each attachment's content
 * property to that attachment's current id. The page is fetched by id through the page manager,
 * and its latest attachment versions come from the attachment manager. Each property is read
 * through AttachmentIdHelper57, which yields 0 when the value is absent.
 */
package com.brineren.confluence.workflow.compatibility;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachmentIdHelper
{
    private static final Logger log = LoggerFactory.getLogger( AttachmentIdHelper.class );

    /**
     * Content property key that holds an attachment's earlier id as a long; an attachment without
     * it reads as 0 and gets no map entry.
     */
    protected static final String ATTACHMENT_OLD_ID_KEY = "OLD_ATTACHMENT_ID";

    protected final AttachmentManager attachmentManager;

    protected final PageManager pageManager;


    public AttachmentIdHelper(
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport PageManager pageManager )
    {
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
    }


    public Map<Long, Long> getOldNewAttachmentIds( long pageId )
    {
        AbstractPage page = pageManager.getAbstractPage( pageId );
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments( page );

        Map<Long, Long> oldNewIdMap = new HashMap<>();
        // Attachments whose stored id is 0 or negative are skipped. If two attachments carry the
        // same old id, the later one in the list overwrites the earlier entry. Example: an
        // attachment with id 900 and stored old id 42 adds the entry 42 -> 900.
        for ( Attachment attachment : attachments )
        {
            long oldId = AttachmentIdHelper57.getAttachmentLongProperty( attachment, ATTACHMENT_OLD_ID_KEY );
            if ( oldId > 0 )
            {
                oldNewIdMap.put( oldId, attachment.getId() );
            }
        }

        // The guard means the page and the map are only turned into strings when debug logging is
        // on.
        if ( log.isDebugEnabled() )
        {
            log.debug( "page: " + page + "      attachment oldNewIdMap: " + oldNewIdMap );
        }

        return oldNewIdMap;
    }
}
