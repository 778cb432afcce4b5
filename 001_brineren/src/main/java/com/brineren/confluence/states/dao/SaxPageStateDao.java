/*
 * Stores a page's workflow states as XML text in three content properties of that page: the whole
 * history, the latest state and the latest final state. Writes go through
 * PageStateConverter.convertToXml. Reads go through a fresh PageStateConverter, and each returned
 * state is then linked back to its page with setPage. setPageStates keeps the latest copies in
 * step with the history, and getLatestPageState rebuilds a missing latest copy from the history
 * inside a read-write transaction. The history is treated as ordered oldest first, so its last
 * element is the latest.
 */
package com.brineren.confluence.states.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.states.dao.sax.PageStateConverter;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.util.ReadWriteTransactionService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SaxPageStateDao implements PageStateDao {
    private static final Logger log = LoggerFactory.getLogger(SaxPageStateDao.class);

    /**
     * These are property keys on the page; removePageStates deletes all three, so any new key
     * added here must also be removed there.
     */
    public static final String LATEST_STATE_KEY = "com.brineren.states.latest";
    public static final String LATEST_FINAL_STATE_KEY = "com.brineren.states.final";
    public static final String STATES_KEY = "com.brineren.states";

    private final UserAccessor userAccessor;
    private final SAXParserFactory saxParserFactory;
    private final ReadWriteTransactionService transactionService;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final DarkFeatureManager darkFeatureManager;

    public SaxPageStateDao(@ComponentImport UserAccessor userAccessor,
                           ComalaPropertiesSetManager contentPropertyManager,
                           ReadWriteTransactionService transactionService,
                           @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.transactionService = transactionService;
        this.darkFeatureManager = darkFeatureManager;
        this.saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(false);
    }

    @Override
    public void setPageStates(AbstractPage abstractPage, List<PageState> pageStates) {
        PageState latest = null;
        // A null or empty list leaves latest null, so only the history property is written and the
        // two latest copies keep whatever they held before.
        if(pageStates!=null && !pageStates.isEmpty())
            latest = pageStates.get(pageStates.size()-1);
        contentPropertyManager.setTextProperty(abstractPage,STATES_KEY, PageStateConverter.convertToXml(pageStates));
        if(latest != null) {
            setLatestPageState(abstractPage,latest);
            // The final copy is written only when the last state's final status is "final" and the
            // dark feature lookup gives false; orElse(true) makes an empty result count as
            // enabled, so Optional.empty() or Optional.of(true) skips the write and
            // Optional.of(false) performs it.
            if("final".equals(latest.getFinalStatus()) && !darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.DOC_ACTIVITIES_LISTENER_DISABLED).orElse(true))
                setLatestFinalPageState(abstractPage, latest);
        }
    }

    @Override
    public void removePageStates(AbstractPage abstractPage) {
        contentPropertyManager.removeProperty(abstractPage,LATEST_STATE_KEY);
        contentPropertyManager.removeProperty(abstractPage,LATEST_FINAL_STATE_KEY);
        contentPropertyManager.removeProperty(abstractPage,STATES_KEY);
    }

    @Override
    public void setLatestPageState(AbstractPage abstractPage, PageState pageState) {
        contentPropertyManager.setTextProperty(abstractPage,LATEST_STATE_KEY,PageStateConverter.convertToXml(pageState));
    }


    @Override
    public PageState getLatestFinalPageState(AbstractPage abstractPage) {
        PageState latestFinal = null;
        String latestFinalXml = contentPropertyManager.getTextProperty(abstractPage,LATEST_FINAL_STATE_KEY);
        // A missing or blank property yields null without parsing.
        if(StringUtils.isNotBlank(latestFinalXml)) {
            latestFinal = deserializePageState(latestFinalXml);
            if(latestFinal!=null)
                latestFinal.setPage(abstractPage);
        }
        return latestFinal;
    }

    @Override
    public void setLatestFinalPageState(AbstractPage abstractPage, PageState pageState) {
        contentPropertyManager.setTextProperty(abstractPage,LATEST_FINAL_STATE_KEY,PageStateConverter.convertToXml(pageState));
    }

    @Override
    public PageState getLatestPageState(AbstractPage abstractPage) {
        PageState latest = null;
        String latestXml =  contentPropertyManager.getTextProperty(abstractPage,LATEST_STATE_KEY);
        if(StringUtils.isNotBlank(latestXml))
            latest = deserializePageState(latestXml);
        // This branch runs when the latest property is blank or its XML produced no state; the
        // last history element is then written back as the latest copy, so later reads skip the
        // history parse.
        if(latest == null) {
            List<PageState> allStates = getPageStates(abstractPage);
            if(allStates!=null && !allStates.isEmpty()) {
                latest = allStates.get(allStates.size()-1);
                // Store the latest state in a read-write transaction
                PageState finalLatest = latest;
                // Returns whatever the transaction callback yields, here the same state, which
                // getPageStates has already linked to the page.
                return transactionService.executeInReadWriteTransaction(() -> {
                    setLatestPageState(abstractPage, finalLatest);
                    return finalLatest;
                });
            }
        } else {
            // Only the direct read needs setPage here, because the fallback path returns states
            // already linked by getPageStates.
            latest.setPage(abstractPage);
        }
        return latest;
    }

    @Override
    public List<PageState> getPageStates(AbstractPage abstractPage) {
        String statesXml = contentPropertyManager.getTextProperty(abstractPage,STATES_KEY);
        // Always returns a new, possibly empty list, never null, so callers can iterate without a
        // null check.
        List<PageState> list = new ArrayList<>();
        if(StringUtils.isNotBlank(statesXml)) {
            List<PageState> pageStates = deserializePageStates(statesXml);
            if(pageStates!=null) {
                for(PageState pageState : pageStates) {
                    pageState.setPage(abstractPage);
                    list.add(pageState);
                }
            }
        }
        return list;
    }

    private PageState deserializePageState(String xml) {
        // A new converter is built for each call, since the results are read back from the
        // converter after extractFromXml.
        PageStateConverter converter = new PageStateConverter(userAccessor);
        converter.extractFromXml(xml);
        return converter.getPageState();
    }

    private List<PageState> deserializePageStates(String xml) {
        PageStateConverter converter = new PageStateConverter(userAccessor);
        converter.extractFromXml(xml);
        List<PageState> pageStates = converter.getPageStates();
        // An empty parse result becomes null, which getPageStates treats the same as a missing
        // property.
        return pageStates!=null && !pageStates.isEmpty() ? pageStates : null;
    }

}
