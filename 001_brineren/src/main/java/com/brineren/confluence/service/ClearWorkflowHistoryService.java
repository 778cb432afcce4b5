package com.brineren.confluence.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.ipc.MetadataValueAccessor;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.states.dao.PageStateDao;
import com.brineren.confluence.workflow.ApprovalAccessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Clears the workflow history of pages and blog posts: their state history (with its tasks and
 * timers) and their approval checks, and on request the metadata values the workflow set on them.
 * The page workflow itself stays.
 */
@Component
public class ClearWorkflowHistoryService {
    private static final Logger log = LoggerFactory.getLogger(ClearWorkflowHistoryService.class);
    /**
     * The content property that lists the keys of a page's metadata values, as
     * {@link MetadataValueAccessor} keeps it.
     */
    private static final String METADATA_KEYS = "metadatakeys";

    private final PageStateDao pageStateDao;
    private final ApprovalAccessor approvalAccessor;
    private final MetadataValueAccessor metadataValueAccessor;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final PageMessageManager pageMessageManager;

    public ClearWorkflowHistoryService(PageStateDao pageStateDao,
                                       ApprovalAccessor approvalAccessor,
                                       MetadataValueAccessor metadataValueAccessor,
                                       ComalaPropertiesSetManager contentPropertyManager,
                                       PageMessageManager pageMessageManager) {
        this.pageStateDao = pageStateDao;
        this.approvalAccessor = approvalAccessor;
        this.metadataValueAccessor = metadataValueAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.pageMessageManager = pageMessageManager;
    }

    /**
     * @param removeData     removes the state history and the approval checks
     * @param removeMetaData removes the metadata values
     * @return false when there is no current page or blog post to clear (nothing is removed), else
     * true
     */
    public boolean clearPageWorkflowHistory(AbstractPage page, boolean removeData, boolean removeMetaData) {
        if (page == null || !page.isLatestVersion()) {
            log.warn("No workflow history cleared: {} is not a current page or blog post", page);
            return false;
        }
        if (removeData) {
            pageStateDao.removePageStates(page);
            approvalAccessor.removeApprovalChecks(page);
        }
        if (removeMetaData) {
            String keys = contentPropertyManager.getTextProperty(page, METADATA_KEYS);
            if (keys != null) {
                for (String key : keys.split("\\|")) {
                    if (!key.trim().isEmpty()) {
                        metadataValueAccessor.removeValue(page, key);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes the workflow messages stored for users about the given pages (ids as strings).
     */
    public void clearUserMessages(List<String> pageIds) {
        pageMessageManager.removeUserMessages(pageIds);
    }

    /**
     * The space-wide step of clearing a space's workflow history, after its pages. No code of the
     * plugin stores a roles history for a space, so there is nothing to remove here.
     *
     * @return always true
     */
    public boolean clearSpaceRolesHistory(String spaceKey) {
        log.debug("No space roles history is kept for space {}: nothing to clear", spaceKey);
        return true;
    }
}
