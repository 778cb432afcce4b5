/*
 * Keeps a page's approval checks as text in content properties through ComalaPropertiesSetManager,
 * while subclasses decide the text format through four abstract serialize and deserialize methods.
 * Three text properties hold the full list, the latest run of checks, and the checks before the
 * last final state. saveApprovalChecks writes the full list and also derives and saves the latest
 * run from it. String properties hold the final approval check id and the attachment migration
 * flag. Blank stored text reads back as ApprovalCheck.EMPTY_ARRAY without calling the
 * deserializer.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultApprovalCheckDao implements ApprovalCheckDao
{
   private static final Logger log = LoggerFactory.getLogger(DefaultApprovalCheckDao.class);

   public static final String LATEST_APPROVALS_KEY = "com.brineren.workflow.approvals.latest";
   public static final String PRE_LAST_FINAL_STATE_APPROVALS_KEY = "com.brineren.workflow.approvals.pre.final";
   public static final String APPROVALS_KEY = "com.brineren.workflow.approvals";
   public static final String FINAL_APPROVAL_KEY = "com.brineren.workflow.approvals.final.key";
   /**
    * setFinalApprovalCheckId writes only FINAL_APPROVAL_ID_KEY; FINAL_APPROVAL_KEY is neither read
    * nor written here and is only removed, by clearFinalApprovalId.
    */
   public static final String FINAL_APPROVAL_ID_KEY = "com.brineren.workflow.approvals.key";

   /**
    * Only the presence of this property counts; isAttachmentIDsMigrated ignores its value.
    */
   private static final String ATTACHMENT_ID_UPGRADE_KEY = "com.brineren.workflow.attachmentIDs.updated";

   /**
    * Protected so subclasses can hand it to their converters, as SaxApprovalCheckDao does.
    */
   protected final UserAccessor userAccessor;
   private final ComalaPropertiesSetManager contentPropertyManager;

   public DefaultApprovalCheckDao(final UserAccessor userAccessor, final ComalaPropertiesSetManager contentPropertyManager){
      this.userAccessor = userAccessor;
      this.contentPropertyManager = contentPropertyManager;
   }

   @Override
   public ApprovalCheck[] getLatestApprovalChecks(final AbstractPage page)
   {
      final String latestXml = getRawLatestApprovalChecks(page);
      if (StringUtils.isNotBlank(latestXml))
      {
         return deserializeApprovals(page, latestXml, true);
      }

      return ApprovalCheck.EMPTY_ARRAY;
   }

   @Override
   public ApprovalCheck[] getApprovalChecks(final AbstractPage page)
   {
      final String rawchecks = getRawChecks(page);
      // This is the same blank test as the other getters, written as a double negative: null,
      // empty or whitespace-only text gives EMPTY_ARRAY without deserializing.
      if (!StringUtils.isNotBlank(rawchecks)) return ApprovalCheck.EMPTY_ARRAY;
      return deserializeApprovals(page, rawchecks, true);
   }

   @Override
   public ApprovalCheck[] getApprovalChecksBeforeLastFinalState(final AbstractPage page)
   {
      final String xml = getRawApprovalChecksBeforeLastFinalState(page);
      if (StringUtils.isNotBlank(xml))
      {
         return deserializeApprovals(page, xml, true);
      }

      return ApprovalCheck.EMPTY_ARRAY;
   }

   @Override
   public void saveLatestApprovalChecks(final AbstractPage page, final ApprovalCheck[] latestApprovalChecks)
   {
      saveRawLatestApprovalChecks(page, serializeApprovals(latestApprovalChecks));
   }

   @Override
   public void saveApprovalChecks(final AbstractPage page, final ApprovalCheck[] approvals)
   {
      String xml;
      // Null or empty input stores null text under APPROVALS_KEY and leaves the latest-checks
      // property as it was.
      if (approvals != null && approvals.length != 0)
      {
         xml = serializeApprovals(approvals);
         // run through approvals
         int i;
         // Walks back from the end while neighbouring state ids match, stopping at the first index
         // whose state differs from the one before it, or at 0. Example: state ids 1,2,2,3,3 stop
         // at i=3, so length is 2 and the last two checks are copied. If every id matches, i ends
         // at 0 and the whole array is kept; a single element gives i=0 and length 1.
         for (i = approvals.length - 1; i > 0; i--)
         {
            // find the first state id that's different
            if (approvals[i].getStateId() != approvals[i - 1].getStateId())
            {
               break;
            }
         }
         final int length = approvals.length - i;
         final ApprovalCheck[] latestApprovalChecks = new ApprovalCheck[length];
         System.arraycopy(approvals, i, latestApprovalChecks, 0, length);

         // The trailing run is saved as the latest checks before the full list is written.
         saveLatestApprovalChecks(page, latestApprovalChecks);
      }
      else
         xml = null;

      saveRawApprovals(page, xml);
   }

   @Override
   public void saveApprovalChecksBeforeLastFinalState(final AbstractPage page, final ApprovalCheck[] approvalChecks)
   {
      saveRawApprovalChecksBeforeLastFinalState(page, serializeApprovals(approvalChecks));
   }

   /**
    * Subclasses define the stored text format. tryFixingAmpersandError asks the deserializer to
    * attempt one repair of malformed text, and every getter here passes true.
    */
   protected abstract ApprovalCheck[] deserializeApprovals(AbstractPage page, String rawchecks, boolean tryFixingAmpersandError);
   protected abstract ApprovalCheck deserializeApproval(AbstractPage page, String rawchecks, boolean tryFixingAmpersandError);
   protected abstract String serializeApprovals(ApprovalCheck[] approvals);
   protected abstract String serializeApproval(ApprovalCheck approval);

   @Override
   public Integer getFinalApprovalCheckId(final AbstractPage page)
   {
      // NumberUtils.createInteger returns null for a missing property, so callers get null rather
      // than 0; a non-numeric stored value makes it throw NumberFormatException.
      return NumberUtils.createInteger(contentPropertyManager.getStringProperty(page, DefaultApprovalCheckDao.FINAL_APPROVAL_ID_KEY));
   }

   @Override
   public void setFinalApprovalCheckId(final AbstractPage page, final int approvalCheckId)
   {
      contentPropertyManager.setStringProperty(page, DefaultApprovalCheckDao.FINAL_APPROVAL_ID_KEY, Integer.toString(approvalCheckId));
   }

   @Override
   public void clearFinalApprovalId(final AbstractPage page)
   {
      contentPropertyManager.removeProperty(page, DefaultApprovalCheckDao.FINAL_APPROVAL_KEY);
      contentPropertyManager.removeProperty(page, DefaultApprovalCheckDao.FINAL_APPROVAL_ID_KEY);
   }

   private String getRawLatestApprovalChecks(final AbstractPage page)
   {
      return contentPropertyManager.getTextProperty(page, LATEST_APPROVALS_KEY);
   }

   private void saveRawLatestApprovalChecks(final AbstractPage page, final String xml)
   {
      contentPropertyManager.setTextProperty(page, LATEST_APPROVALS_KEY, xml);
   }

   @Override
   public void removeLatestApprovalChecks(final AbstractPage page)
   {
      contentPropertyManager.removeProperty(page, LATEST_APPROVALS_KEY);
   }

   private String getRawApprovalChecksBeforeLastFinalState(final AbstractPage page)
   {
      return contentPropertyManager.getTextProperty(page, PRE_LAST_FINAL_STATE_APPROVALS_KEY);
   }

   private void saveRawApprovalChecksBeforeLastFinalState(final AbstractPage page, final String xml)
   {
      contentPropertyManager.setTextProperty(page, PRE_LAST_FINAL_STATE_APPROVALS_KEY, xml);
   }

   @Override
   public void removeApprovalChecksBeforeLastFinalState(final AbstractPage page)
   {
      contentPropertyManager.removeProperty(page, PRE_LAST_FINAL_STATE_APPROVALS_KEY);
   }

   private String getRawChecks(final AbstractPage page)
   {
      return contentPropertyManager.getTextProperty(page, APPROVALS_KEY);
   }

   private void saveRawApprovals(final AbstractPage page, final String xml)
   {
      contentPropertyManager.setTextProperty(page, APPROVALS_KEY, xml);
   }

   @Override
   public void removeApprovalChecks(final AbstractPage page)
   {
      contentPropertyManager.removeProperty(page, APPROVALS_KEY);
   }

   @Override
   public boolean isAttachmentIDsMigrated(final AbstractPage page)
   {
      return contentPropertyManager.getStringProperty(page, ATTACHMENT_ID_UPGRADE_KEY) != null;
   }

   @Override
   public void setAttachmentIDsMigrated(final AbstractPage page)
   {
      // Stores the text "true", though any non-null value would satisfy isAttachmentIDsMigrated.
      contentPropertyManager.setStringProperty(page, ATTACHMENT_ID_UPGRADE_KEY, Boolean.TRUE.toString());
   }
}
