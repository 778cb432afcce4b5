/*
 * Reads and writes workflow markup and its bookkeeping. A page's own workflow is a content
 * property on the page's latest version, and everything else is a Bandana value named by a prefix
 * plus a name, in a space context or the global one. Page and production workflow reads try
 * several prefixes from WorkflowsFeatureManager in order and return the first hit, writes go to a
 * single key, and removals clear every prefix. Each template-to-space and template-to-label link
 * is kept as two lists, one per direction, and link and unlink change both. Each change bumps the
 * space's version counter and the global one together.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps a page's own workflow as a text content property of the page, under the page workflow key
 * of the installed app ("com.brineren.workflow.adhoc." + "workflow" for the full app; the keys of
 * the other apps the installed one reads are read too). Everything else lives in Bandana: a
 * space's production workflows under the app's space prefix + "template." + name in the space's
 * context (e.g. "com.brineren.workflow.production.template.Review"), templates under
 * "com.brineren.workflow.template." + name in the space's context or, for global templates, in
 * the global context, and the link lists and counters under the keys below. Every read is made
 * without falling back to the parent context, so a space never sees a global value as its own.
 */
@Component
public class DefaultAdhocWorkflowDao implements AdhocWorkflowDao {

    private static final Logger log = LoggerFactory.getLogger(DefaultAdhocWorkflowDao.class);

    /**
     * Appended to each page-workflow prefix of the feature manager to form the content property
     * key.
     */
    static final String PAGE_WORKFLOW_SUFFIX = "workflow";
    /**
     * Sits between a space workflow property key and the workflow name, so each production
     * workflow key is prefix + this + name.
     */
    static final String PRODUCTION_WORKFLOW_INFIX = "template.";
    static final String TEMPLATE_PREFIX = "com.brineren.workflow.template.";
    /**
     * Template and production backups use separate prefixes, so a template backup and a production
     * backup of the same name never overwrite each other.
     */
    static final String TEMPLATE_BACKUP_PREFIX = "com.brineren.workflow.backup.template.";
    static final String PRODUCTION_BACKUP_PREFIX = "com.brineren.workflow.backup.production.";
    /**
     * One list per space context, holding global template names; the reverse lists use
     * LINKED_SPACES_PREFIX + template name in the global context.
     */
    static final String LINKED_TEMPLATES_KEY = "com.brineren.workflow.linked.templates";
    static final String LINKED_SPACES_PREFIX = "com.brineren.workflow.linked.spaces.";
    static final String LINKED_LABELS_PREFIX = "com.brineren.workflow.linked.labels.";
    static final String LABEL_TEMPLATES_PREFIX = "com.brineren.workflow.linked.label.templates.";
    /**
     * The same key is used in each space context and in the global context; the counter is stored
     * as a decimal string.
     */
    static final String VERSION_KEY = "com.brineren.workflow.production.version";
    /**
     * Only a stored "true" marks a template disabled; an absent value means active, which is why
     * activation removes the value.
     */
    static final String GLOBAL_TEMPLATE_DISABLED_PREFIX = "com.brineren.workflow.global.disabled.";
    static final String SAMPLE_STATUS_PREFIX = "com.brineren.workflow.sample.status.";
    static final String SAMPLE_REGISTRATION_KEY = "com.brineren.workflow.sample.registered";

    private final BandanaManager bandanaManager;
    private final ContentPropertyManager contentPropertyManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Used only to enumerate the stored keys under a prefix when listing names.
     */
    private final BandanaKeysDao bandanaKeysDao;

    public DefaultAdhocWorkflowDao(@ComponentImport BandanaManager bandanaManager,
                                   @ComponentImport ContentPropertyManager contentPropertyManager,
                                   WorkflowsFeatureManager workflowsFeatureManager,
                                   BandanaKeysDao bandanaKeysDao) {
        this.bandanaManager = bandanaManager;
        this.contentPropertyManager = contentPropertyManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.bandanaKeysDao = bandanaKeysDao;
    }

    // ---------------------------------------------------------------- page workflow

    @Override
    public String getWorkflowBody(AbstractPage page) {
        // Reading from the latest version finds the property where setWorkflowBody stored it,
        // whichever version of the page the caller holds.
        AbstractPage latest = latest(page);
        for (String prefix : workflowsFeatureManager.getPageWorkflowPropertyKeys()) {
            String body = contentPropertyManager.getTextProperty(latest, prefix + PAGE_WORKFLOW_SUFFIX);
            // The first non-blank body wins, so a blank value under an earlier key falls through
            // to the next key in the list.
            if (StringUtils.isNotBlank(body)) {
                return body;
            }
        }
        return null;
    }

    @Override
    public void setWorkflowBody(AbstractPage page, String workflowBody) {
        AbstractPage latest = latest(page);
        // Writes under the installed app's own key, or under the first read key when it has none.
        String key = getPageWorkflowPropertyKey() + PAGE_WORKFLOW_SUFFIX;
        // an older body under another app's key would otherwise be read before the new one
        removeWorkflowBody(latest);
        contentPropertyManager.setTextProperty(latest, key, workflowBody);
        if (log.isDebugEnabled()) {
            log.debug("stored the workflow of {} under {}", latest, key);
        }
    }

    @Override
    public void removeWorkflowBody(AbstractPage page) {
        AbstractPage latest = latest(page);
        // Clears the key under every prefix getWorkflowBody reads, so afterwards it returns null.
        for (String prefix : workflowsFeatureManager.getPageWorkflowPropertyKeys()) {
            contentPropertyManager.removeProperty(latest, prefix + PAGE_WORKFLOW_SUFFIX);
        }
    }

    private String getPageWorkflowPropertyKey() {
        String key = workflowsFeatureManager.getPageWorkflowPropertyKey();
        // an unknown app has no key of its own; it reads (and so writes) the approval key
        return key != null ? key : workflowsFeatureManager.getPageWorkflowPropertyKeys().get(0);
    }

    private static AbstractPage latest(AbstractPage page) {
        // Falls back to the given page when it reports no latest version.
        AbstractPage latest = page.getLatestVersion();
        return latest != null ? latest : page;
    }

    // ---------------------------------------------------------------- templates

    @Override
    public String getWorkflowTemplateBody(String spaceKey, String templateName) {
        // getString never falls back to the parent context, so a space template lookup does not
        // return a global template with the same name.
        return getString(context(spaceKey), TEMPLATE_PREFIX + templateName);
    }

    @Override
    public void setWorkflowTemplateBody(String spaceKey, String templateName, String workflowBody) {
        bandanaManager.setValue(context(spaceKey), TEMPLATE_PREFIX + templateName, workflowBody);
    }

    @Override
    public void removeWorkflowTemplateBody(String spaceKey, String templateName) {
        bandanaManager.removeValue(context(spaceKey), TEMPLATE_PREFIX + templateName);
    }

    @Override
    public List<String> getWorkflowTemplateNames(String spaceKey) {
        // Templates have a single prefix, unlike production workflows, which may be stored under
        // several.
        return names(spaceKey, Collections.singletonList(TEMPLATE_PREFIX));
    }

    // ---------------------------------------------------------------- production workflows

    @Override
    public String getProductionWorkflowBody(String spaceKey, String workflowName) {
        // the installed app's own prefix first, then the other apps' prefixes it reads
        for (String prefix : getSpaceWorkflowPrefixes()) {
            String body = getString(context(spaceKey), prefix + workflowName);
            // Unlike page bodies, an empty string stored here counts as found and stops the
            // search.
            if (body != null) {
                return body;
            }
        }
        return null;
    }

    @Override
    public void setProductionWorkflowBody(String spaceKey, String workflowName, String workflowBody) {
        // Writes only under the first prefix, which is also the first one read, so the new value
        // shadows older copies under other prefixes.
        bandanaManager.setValue(context(spaceKey), getSpaceWorkflowPrefixes().get(0) + workflowName, workflowBody);
    }

    @Override
    public void removeProductionWorkflowBody(String spaceKey, String workflowName) {
        // Removing under every prefix stops an older copy under another app's prefix from
        // resurfacing on the next read.
        for (String prefix : getSpaceWorkflowPrefixes()) {
            bandanaManager.removeValue(context(spaceKey), prefix + workflowName);
        }
    }

    @Override
    public List<String> getProductionWorkflowNames(String spaceKey) {
        // A name stored under two prefixes is listed once.
        return names(spaceKey, getSpaceWorkflowPrefixes());
    }

    /**
     * The production workflow key prefixes, the installed app's own first.
     */
    private List<String> getSpaceWorkflowPrefixes() {
        // The LinkedHashSet keeps the app's own prefix first and drops it from the read list when
        // it appears there too; setProductionWorkflowBody needs at least one prefix here.
        Set<String> prefixes = new LinkedHashSet<>();
        String own = workflowsFeatureManager.getSpaceWorkflowPropertyKey();
        if (own != null) {
            prefixes.add(own + PRODUCTION_WORKFLOW_INFIX);
        }
        for (String prefix : workflowsFeatureManager.getSpaceWorkflowPropertyKeys()) {
            prefixes.add(prefix + PRODUCTION_WORKFLOW_INFIX);
        }
        return new ArrayList<>(prefixes);
    }

    // ---------------------------------------------------------------- backups

    @Override
    public String getWorkflowBackupBody(String spaceKey, String backupName, boolean production) {
        // The flag picks the backup prefix, so the same name can hold both a template backup and a
        // production backup in one scope.
        return getString(context(spaceKey), (production ? PRODUCTION_BACKUP_PREFIX : TEMPLATE_BACKUP_PREFIX) + backupName);
    }

    @Override
    public void setWorkflowBackupBody(String spaceKey, String backupName, boolean production, String workflowBody) {
        bandanaManager.setValue(context(spaceKey), (production ? PRODUCTION_BACKUP_PREFIX : TEMPLATE_BACKUP_PREFIX) + backupName, workflowBody);
    }

    // ---------------------------------------------------------------- links to spaces

    @Override
    public void setLinkedTemplate(String spaceKey, String templateName) {
        // The space-side list and the global reverse list are both updated, so getLinkedTemplates
        // and getLinkedSpaces agree.
        addToList(context(spaceKey), LINKED_TEMPLATES_KEY, templateName);
        addToList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LINKED_SPACES_PREFIX + templateName, spaceKey);
    }

    @Override
    public void unlinkTemplate(String spaceKey, String templateName) {
        // Mirrors setLinkedTemplate: an entry is dropped from both directions, and a list that
        // becomes empty is deleted.
        removeFromList(context(spaceKey), LINKED_TEMPLATES_KEY, templateName);
        removeFromList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LINKED_SPACES_PREFIX + templateName, spaceKey);
    }

    @Override
    public List<String> getLinkedTemplates(String spaceKey) {
        // getList returns a new list, empty when nothing is linked, so callers may change it
        // freely.
        return getList(context(spaceKey), LINKED_TEMPLATES_KEY);
    }

    @Override
    public List<String> getLinkedSpaces(String templateName) {
        return getList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LINKED_SPACES_PREFIX + templateName);
    }

    // ---------------------------------------------------------------- links to space labels

    @Override
    public void setSpaceLabelLink(String label, String templateName) {
        // Both directions of a label link live in the global context, under a key per label and a
        // key per template.
        addToList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LABEL_TEMPLATES_PREFIX + label, templateName);
        addToList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LINKED_LABELS_PREFIX + templateName, label);
    }

    @Override
    public void unlinkSpaceLabel(String label, String templateName) {
        removeFromList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LABEL_TEMPLATES_PREFIX + label, templateName);
        removeFromList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LINKED_LABELS_PREFIX + templateName, label);
    }

    @Override
    public List<String> getLinkedLabels(String templateName) {
        return getList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LINKED_LABELS_PREFIX + templateName);
    }

    @Override
    public List<String> getLinkedLabelTemplates(String label) {
        return getList(ConfluenceBandanaContext.GLOBAL_CONTEXT, LABEL_TEMPLATES_PREFIX + label);
    }

    // ---------------------------------------------------------------- versions and flags

    @Override
    public int getProductionWorkflowsVersion(String spaceKey) {
        String value = getString(context(spaceKey), VERSION_KEY);
        try {
            // A missing counter reads as 0, so a scope that was never changed reports version 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // An unparsable counter is logged and treated as 0, and the next increment overwrites
            // it with 1.
            log.warn("unreadable workflows version '{}' for space {}", value, spaceKey);
            return 0;
        }
    }

    @Override
    public synchronized void incrementProductionWorkflowsVersion(String spaceKey) {
        if (spaceKey != null) {
            bandanaManager.setValue(context(spaceKey), VERSION_KEY, Integer.toString(getProductionWorkflowsVersion(spaceKey) + 1));
        }
        // The global counter moves on every change, whether or not a space key is given.
        bandanaManager.setValue(context(null), VERSION_KEY, Integer.toString(getProductionWorkflowsVersion(null) + 1));
    }

    @Override
    public boolean isGlobalTemplateActive(String spaceKey, String templateName) {
        // Boolean.parseBoolean(null) is false, so an unset flag reads as active; a null space key
        // checks the global flag.
        return !Boolean.parseBoolean(getString(context(spaceKey), GLOBAL_TEMPLATE_DISABLED_PREFIX + templateName));
    }

    @Override
    public void setGlobalTemplateActive(String spaceKey, String templateName, boolean active) {
        if (active) {
            bandanaManager.removeValue(context(spaceKey), GLOBAL_TEMPLATE_DISABLED_PREFIX + templateName);
        } else {
            // Disabling stores the string "true", the only value isGlobalTemplateActive reads as
            // disabled.
            bandanaManager.setValue(context(spaceKey), GLOBAL_TEMPLATE_DISABLED_PREFIX + templateName, Boolean.TRUE.toString());
        }
    }

    @Override
    public String getSampleWorkflowStatus(String workflowName) {
        return getString(context(null), SAMPLE_STATUS_PREFIX + workflowName);
    }

    @Override
    public void setSampleWorkflowStatus(String workflowName, String status) {
        bandanaManager.setValue(context(null), SAMPLE_STATUS_PREFIX + workflowName, status);
    }

    @Override
    public String getSampleWorkflowsRegistration() {
        return getString(context(null), SAMPLE_REGISTRATION_KEY);
    }

    @Override
    public void setSampleWorkflowsRegistration(String build) {
        bandanaManager.setValue(context(null), SAMPLE_REGISTRATION_KEY, build);
    }

    // ---------------------------------------------------------------- helpers

    private static BandanaContext context(String spaceKey) {
        // Null, empty and whitespace-only keys all map to the global context.
        return StringUtils.isBlank(spaceKey) ? ConfluenceBandanaContext.GLOBAL_CONTEXT : new ConfluenceBandanaContext(spaceKey);
    }

    private String getString(BandanaContext context, String key) {
        // The false argument disables the parent-context lookup, and toString turns whatever type
        // is stored into a String.
        Object value = bandanaManager.getValue(context, key, false);
        return value == null ? null : value.toString();
    }

    /**
     * The names stored under any of the prefixes in the scope, each once, sorted.
     */
    private List<String> names(String spaceKey, List<String> prefixes) {
        Set<String> names = new LinkedHashSet<>();
        // BandanaKeysDao takes null for the global scope, matching context(spaceKey) for blank
        // keys.
        String scope = StringUtils.isBlank(spaceKey) ? null : spaceKey;
        for (String prefix : prefixes) {
            for (String key : bandanaKeysDao.getKeys(scope, prefix)) {
                // Removes the prefix to get the name; a key equal to the bare prefix yields an
                // empty name and is skipped.
                String name = key.substring(prefix.length());
                // Re-reading the value skips keys that are listed but hold no value.
                if (!name.isEmpty() && getString(context(spaceKey), key) != null) {
                    names.add(name);
                }
            }
        }
        List<String> sorted = new ArrayList<>(names);
        // Sorting ignores case, e.g. "beta", "Alpha", "Gamma" become "Alpha", "beta", "Gamma".
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private List<String> getList(BandanaContext context, String key) {
        Object value = bandanaManager.getValue(context, key, false);
        List<String> list = new ArrayList<>();
        // A stored value that is not a List yields an empty list; null items are dropped and the
        // others are converted with toString.
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    list.add(item.toString());
                }
            }
        }
        return list;
    }

    /**
     * Synchronized with removeFromList on this instance, so a concurrent add and remove do not
     * overwrite each other's list; an item already present causes no write.
     */
    private synchronized void addToList(BandanaContext context, String key, String item) {
        List<String> list = getList(context, key);
        if (!list.contains(item)) {
            list.add(item);
            bandanaManager.setValue(context, key, list);
        }
    }

    private synchronized void removeFromList(BandanaContext context, String key, String item) {
        List<String> list = getList(context, key);
        // List.remove drops the first match; when the item is absent nothing is written.
        if (list.remove(item)) {
            if (list.isEmpty()) {
                // An emptied list is removed rather than stored empty, so getList and a fresh
                // scope look the same.
                bandanaManager.removeValue(context, key);
            } else {
                bandanaManager.setValue(context, key, list);
            }
        }
    }
}
