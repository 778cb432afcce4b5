/*
 * Reads stored approval checks by SAX-parsing the text with a fresh ApprovalChecksConverter as the
 * handler and returning what it collected. Writes go through ApprovalChecksConverter.convertToXml.
 * When parsing fails with a SAXParseException and repair is allowed, fixChecks escapes the body of
 * every comment element and the text is parsed once more with repair turned off, so the retry
 * cannot recurse again. Failures are logged and answered with null for a single check or
 * EMPTY_ARRAY for a list instead of being thrown.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.XMLUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.dao.sax.ApprovalChecksConverter;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

@Component
public class SaxApprovalCheckDao extends DefaultApprovalCheckDao
{
   private static final Logger log = LoggerFactory.getLogger(SaxApprovalCheckDao.class);
   private static final String COMMENT_START = "<comment>";
   private static final String COMMENT_END = "</comment>";
   /**
    * One factory per DAO, set up in the constructor and afterwards only used to create parsers, so
    * each parse gets its own parser.
    */
   private final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

   public SaxApprovalCheckDao(@ComponentImport final UserAccessor userAccessor, final ComalaPropertiesSetManager contentPropertyManager)
   {
      super(userAccessor, contentPropertyManager);
      this.saxParserFactory.setValidating(false);
      this.saxParserFactory.setNamespaceAware(false);
      // stored approvals must not resolve external entities
      try
      {
         // Both features sit in one try, so if the first is rejected the second is not attempted.
         // The DAO is still built, with only a warning logged.
         this.saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         this.saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (final Exception e)
      {
         log.warn("Could not disable external entities on SAX parser factory", e);
      }
   }

   @Override
   protected ApprovalCheck deserializeApproval(final AbstractPage page, final String rawchecks, final boolean tryFixingAmpersandError)
   {
      try
      {
         final ApprovalChecksConverter converter = new ApprovalChecksConverter(userAccessor);
         final SAXParser parser = saxParserFactory.newSAXParser();
         parser.parse(new InputSource(new StringReader(rawchecks)), converter);

         return converter.getApprovalCheck();
      }
      catch (final SAXParseException e)
      {
         // Only parse errors qualify for repair; any other exception falls to the generic catch
         // below and yields null.
         if (tryFixingAmpersandError)
         {
            try
            {
               log.warn("trying to fix xml escaping errors on approvals on " + page);
               final String fixedChecks = fixChecks(rawchecks);
               return deserializeApproval(page, fixedChecks, false);
            }
            catch (final Exception e1)
            {
               // The nested call catches its own failures, so this is reached only when fixChecks
               // throws on a comment without a closing tag; the original parse error is the one
               // logged.
               logError(rawchecks, e);
               return null;
            }
         }
         else
         {
            logError(rawchecks, e);
            return null;
         }
      }
      catch (final Exception e)
      {
         logError(rawchecks, e);
      }
      return null;
   }

   @Override
   protected ApprovalCheck[] deserializeApprovals(final AbstractPage page, final String rawchecks, final boolean tryFixingAmpersandError)
   {
      try
      {
         final ApprovalChecksConverter converter = new ApprovalChecksConverter(userAccessor);
         final SAXParser parser = saxParserFactory.newSAXParser();
         parser.parse(new InputSource(new StringReader(rawchecks)), converter);

         return converter.getApprovalChecks();
      }
      catch (final SAXParseException e)
      {
         if (tryFixingAmpersandError)
         {
            try
            {
               log.warn("trying to fix xml escaping errors on approvals on " + page);
               final String fixedChecks = fixChecks(rawchecks);
               return deserializeApprovals(page, fixedChecks, false);
            }
            catch (final Exception e1)
            {
               logError(rawchecks, e);
               return ApprovalCheck.EMPTY_ARRAY;
            }
         }
         else
         {
            logError(rawchecks, e);
            return ApprovalCheck.EMPTY_ARRAY;
         }
      }
      catch (final Exception e)
      {
         logError(rawchecks, e);
      }
      return ApprovalCheck.EMPTY_ARRAY;
   }

   /**
    * Copies text outside comment elements unchanged and applies XMLUtils.escape to the body of
    * each one; the search for the next opening tag resumes after the previous closing tag.
    * Example: for "<x><comment>a</comment></x>" ix is 3 and start becomes 12, then end is 13 and
    * "a" is escaped. Start then becomes 23, no further tag is found, and "</x>" is appended.
    */
   public static String fixChecks(final String rawchecks) throws Exception
   {
      final StringBuffer sb = new StringBuffer();
      int ix;
      int start = 0;
      for (ix = rawchecks.indexOf(COMMENT_START); ix >= 0; ix = rawchecks.indexOf(COMMENT_START, start))
      {
         sb.append(rawchecks, start, ix).append(COMMENT_START);
         start = ix + COMMENT_START.length();
         final int end = rawchecks.indexOf(COMMENT_END, start);

         if (end < 0)
         {
            // An unclosed comment aborts the repair, and both deserialize methods treat this as a
            // failed read.
            throw new Exception("Invalid check format " + rawchecks);
         }

         String comment = rawchecks.substring(start, end);
         comment = XMLUtils.escape(comment);
         sb.append(comment).append(COMMENT_END);

         start = end + COMMENT_END.length();
      }

      sb.append(rawchecks.substring(start));
      return sb.toString();
   }

   private void logError(final String rawchecks, final Exception e)
   {
      // The raw stored text goes into the log only when debug is enabled, though both branches log
      // at error level.
      if (log.isDebugEnabled())
         log.error("Error reading approvals check : " + rawchecks, e);
      else
         log.error("Error reading approvals check", e);
   }

   @Override
   protected String serializeApprovals(final ApprovalCheck[] approvals)
   {
      return ApprovalChecksConverter.convertToXml(approvals);
   }

   @Override
   protected String serializeApproval(final ApprovalCheck approval)
   {
      return ApprovalChecksConverter.convertToXml(approval);
   }
}
