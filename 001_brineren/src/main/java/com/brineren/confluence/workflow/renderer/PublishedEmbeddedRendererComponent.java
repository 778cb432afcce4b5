/*
 * Swaps embedded attachment markup for a version-pinned embed when the render context carries a
 * "releaseview" approval check. render returns the text untouched unless it contains "!" and has
 * that check, then hands off to the parent. The per-match hook appendSubstitution finds the
 * attachment on the page's latest version and compares its version with the one the check
 * recorded. Any other outcome, including an exception, writes the original !...! markup back.
 */
package com.brineren.confluence.workflow.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.components.EmbeddedRendererComponent;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Renders embedded attachments in the release view at the attachment version recorded by the published check.
*/
public class PublishedEmbeddedRendererComponent extends EmbeddedRendererComponent
{
    private static final Logger log = LoggerFactory.getLogger(PublishedEmbeddedRendererComponent.class);
    private final AttachmentManager attachmentManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    protected int buildNumber;

    public PublishedEmbeddedRendererComponent(AttachmentManager attachmentManager, WikiStyleRenderer wikiStyleRenderer) {
        this.attachmentManager = attachmentManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        // A build string that is not an integer makes the constructor throw NumberFormatException.
        this.buildNumber = Integer.parseInt(GeneralUtil.getBuildNumber());
    }

    public boolean shouldRender(RenderMode renderMode)
   {
       return buildNumber >= 2148 && renderMode.renderImages();
   }

   @Override
   public String render(String wiki, RenderContext context)
   {
       if (!wiki.contains("!")) {
           return wiki;
       }

       if (context.getParam("releaseview") == null) {
           return wiki;
       }

       return super.render(wiki, context);
   }

   @Override
    public void appendSubstitution(StringBuffer buffer, RenderContext context, Matcher matcher) {
       // Group 2 is the reference between the exclamation marks, e.g. "diagram.png|width=300",
       // which the fallback re-wraps in "!".
       String matchStr = matcher.group(2);

       if(matchStr.length() >= 5 && matchStr.charAt(0) != ')') {
           try {
               ApprovalCheck publishedCheck = (ApprovalCheck) context.getParam("releaseview");
               if(publishedCheck != null) {
                   // A context that is not a PageContext throws ClassCastException, which the
                   // catch below turns into the fallback.
                   ContentEntityObject ceo = ((PageContext) context).getEntity();
                   Attachment attachment = getAttachment(matchStr, ceo);
                   if (attachment != null) {
                       int version = publishedCheck.getAttachmentVersion(attachment.getId());
                       // E.g. recorded 3 against current 5 renders
                       // {embed:diagram.png|width=300|version=3}; recorded 0, or 5 against 5,
                       // falls through to the original markup.
                       if (version != 0 && version != attachment.getVersion()) {
                           String wiki = "{embed:" + matchStr + "|version=" + version + "}";
                           PageContext pageContext = ceo.toPageContext();
                           pageContext.pushRenderMode(RenderMode.suppress(256));
                           buffer.append(context.addRenderedContent(wikiStyleRenderer.convertWikiToXHtml(pageContext, wiki)));
                           return;
                       }
                   }
               }
           } catch (Exception e) {
               // Errors are logged only when debug logging is on, otherwise swallowed; either way
               // the fallback runs.
               if (log.isDebugEnabled()) {
                   log.error("", e);
               }
           }
       }

       buffer.append("!").append(matchStr).append("!");
   }

   private Attachment getAttachment(String reference, ContentEntityObject ceo) {
       StringTokenizer stok = new StringTokenizer(reference, "|");
       // The file name is the text before the first '|'; a reference of only '|' characters throws
       // NoSuchElementException, caught by the caller.
       String fileName = stok.nextToken();

       return attachmentManager.getAttachment(ceo.getLatestVersion(), fileName);
   }
}
