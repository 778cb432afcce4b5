/*
 * Supplies the query that the generated reporter macro runs. createQuery wraps the MacroInfo in a
 * WorkflowQuery whose value type is AbstractPage. When the reporting framework asks that query for
 * items, findItems calls findContent, which drives the workflow report manager entirely through
 * reflection: makeOptions from the MacroInfo, getMaxEntries, createReport with a PaginationSupport
 * sized to that maximum, then each entry's page. Pages are then kept only if they satisfy every
 * criterion the framework passes in.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criterion;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.customware.reporting.core.query.AbstractQuery;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import org.randombits.confluence.support.MacroInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowReporterMacroDelegate {

    private static final Logger log = LoggerFactory.getLogger(WorkflowReporterMacroDelegate.class);

    /**
     * Held as Object, and its methods are looked up on the class loaded by name in findContent, so
     * the instance must be of that class for invoke to accept it.
     */
    private final Object workflowReportManager;

    public WorkflowReporterMacroDelegate(Object workflowReportManager) {
        this.workflowReportManager = workflowReportManager;
    }

    /**
     * Creates the query used by the WorkflowReporterMacro.
     *
     * @param macroInfo the MacroInfo instance from the macro.
     *
     * @return the created Query
     *
     * @throws QueryException if there is a problem building the query.
     */
    public Query createQuery( MacroInfo macroInfo ) throws QueryException {
        // The inner query captures this delegate, which gives it access to workflowReportManager.
        return new WorkflowQuery( macroInfo );
    }

    class WorkflowQuery extends AbstractQuery<AbstractPage> {

        MacroInfo macroInfo;

        @SuppressWarnings( "unchecked" )
        public WorkflowQuery( MacroInfo macroInfo ) throws QueryException {
            super( false );
            this.macroInfo = macroInfo;
        }

        @Override
        public Class<AbstractPage> getValueType() {
            return AbstractPage.class;
        }

        /**
         * Chains four reflective calls: options from the macro's parameters, the maximum entry
         * count from those options, a report built with those options and a PaginationSupport
         * sized to that count, and the report's entries. The page of each entry is collected in
         * entry order.
         */
        private List<ContentEntityObject> findContent(MacroInfo macroInfo) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            List<ContentEntityObject> pages = new ArrayList<>();
            ClassLoader cl = getClass().getClassLoader();

            Class<?> workflowReportManagerClass = cl.loadClass("com.brineren.confluence.workflowreports.WorkflowReportManager");
            Class<?> workflowReportOptionsClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReportOptions");
            Class<?> workflowReportClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReport");
            Class<?> workflowReportEntryClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReportEntry");

            Object workflowReportOptions = workflowReportManagerClass.getMethod("makeOptions", MacroInfo.class)
                    .invoke(workflowReportManager, macroInfo);
            // The returned value is cast to Integer to size the pagination, so makeOptions
            // determines how many entries the report returns.
            Object optionsMaxEntries = workflowReportOptionsClass.getMethod("getMaxEntries").invoke(workflowReportOptions);
            Object workflowReport = workflowReportManagerClass.getMethod("createReport", workflowReportOptionsClass, PaginationSupport.class)
                    .invoke(workflowReportManager, workflowReportOptions, new PaginationSupport((Integer) optionsMaxEntries));
            Object reportEntries = workflowReportClass.getMethod("getEntries").invoke(workflowReport);

            // Entries come back as a raw List; each page is cast to ContentEntityObject, so an
            // entry whose page is another type fails the whole lookup.
            for (Object workflowReportEntry : (List) reportEntries) {
                Object workflowReportEntryPage = workflowReportEntryClass.getMethod("getPage").invoke(workflowReportEntry);
                pages.add((ContentEntityObject) workflowReportEntryPage);
            }

            return pages;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void findItems(List<AbstractPage> abstractPages, Criteria criteria) throws QueryException {
            // Any failure in findContent, including reflection errors, is only logged; findItems
            // then returns without adding anything, so the report is empty rather than failing.
            List<ContentEntityObject> pages = null;
            try {
                pages = findContent(macroInfo);
            } catch (Exception e) {
                log.error("findContent error {}", e.getMessage(), e);
            }

            if (Objects.isNull(pages)) {
                return;
            }
            for (ContentEntityObject page : pages) {
                boolean add = true;

                // A page is kept only if every criterion matches, and checking stops at the first
                // mismatch; an empty criteria list keeps every page.
                for (Criterion criterion : criteria.getCriteria()) {
                    if (!criterion.matches(page)) {
                        add = false;
                        break;
                    }
                }

                if (add) {
                    // This cast is outside the try, so each collected page must be an
                    // AbstractPage.
                    abstractPages.add((AbstractPage)page);
                }
            }
        }
    }
}
