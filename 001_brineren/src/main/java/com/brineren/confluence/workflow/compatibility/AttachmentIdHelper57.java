/*
 * Reads a long-valued content property from an attachment, returning 0 when the attachment has no
 * properties object or the key is absent, and making a second, unguarded attempt if the first one
 * throws.
 */
package com.brineren.confluence.workflow.compatibility;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.pages.Attachment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentIdHelper57
{
    private static final Logger log = LoggerFactory.getLogger( AttachmentIdHelper57.class );

    // Reads the property once more if the first attempt fails
    public static long getAttachmentLongProperty( Attachment attachment, String key )
    {
        ContentProperties contentProperties = null;
        try
        {
            contentProperties = attachment.getProperties();
            // A null properties object counts as no value; callers read 0 as "not set".
            if ( contentProperties == null )
            {
                return 0;
            }
            else
            {
                return contentProperties.getLongProperty( key, 0 );
            }
        }
        catch ( Exception ex )
        {
            // An exception from the first attempt is only logged at debug level and execution
            // falls through. An exception from the second attempt below is not caught and reaches
            // the caller.
            log.debug( "Error getting the long property for the attachment: " + attachment.getId() + "...retrying..." );
        }

        contentProperties = attachment.getProperties();
        return contentProperties == null ? 0 : contentProperties.getLongProperty( key, 0 );
    }
}
