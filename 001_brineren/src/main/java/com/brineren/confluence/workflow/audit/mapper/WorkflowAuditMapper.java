/*
 * Converts a workflow AuditRecord into a Confluence AuditEvent in the workflows audit category.
 * toAuditEvent collects the affected space and page resources and adds extra attributes for the
 * description and for a workflow parameter's name. It fills changed values from the difference
 * between the record's old and new value maps. Resource URIs join the global base URL with each
 * object's URL path. Changed values and the description attribute pass through ensureValueSize so
 * that each stays under 256 characters.
 */
package com.brineren.confluence.workflow.audit.mapper;

import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.audit.model.AuditRecord;
import com.brineren.confluence.workflow.audit.model.PageAuditRecord;
import com.brineren.confluence.workflow.audit.model.SpaceAuditRecord;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowAuditMapper {

    private static final Logger log = LoggerFactory.getLogger(WorkflowAuditMapper.class);

    private final GlobalSettingsManager globalSettingsManager;
    private final ComalaI18nBean comalaI18nBean;

    public WorkflowAuditMapper(final GlobalSettingsManager globalSettingsManager, final ComalaI18nBean comalaI18nBean) {
        this.globalSettingsManager = globalSettingsManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    public AuditEvent toAuditEvent(final AuditRecord auditRecord) {

        // The translated summary is only used in the debug log below; the event type is built from
        // the untranslated key further down.
        final String summary = comalaI18nBean.getText("awp.auditlog.event." + auditRecord.getEventName());

        if (log.isDebugEnabled()) {
            log.debug("summary: " + summary + "  date: " + auditRecord.getCreated() + "  eventType: " + auditRecord.getEventName() + "  value: " + auditRecord.getDescription());
        }

        final List<AuditResource> affectedObjects = new ArrayList<>();
        final List<AuditAttribute> extraAttributes = new ArrayList<>();

        // A page record with a space adds resources only if its content is also non-null, and it
        // then never reaches the space-only branch, so a page record without content lists no
        // affected object.
        if (auditRecord instanceof PageAuditRecord && ((PageAuditRecord) auditRecord).getSpace() != null) {

            final PageAuditRecord pageAuditRecord = (PageAuditRecord) auditRecord;

            if (pageAuditRecord.getContent() != null) {
                // The space resource is added before the page resource, so the page's space comes
                // first in the list.
                affectedObjects.add(buildSpaceResource(pageAuditRecord.getSpace()));
                affectedObjects.add(buildPageResource(pageAuditRecord.getContent()));
            }
        } else if (auditRecord instanceof SpaceAuditRecord && ((SpaceAuditRecord) auditRecord).getSpace() != null) {

            final SpaceAuditRecord spaceAuditRecord = (SpaceAuditRecord) auditRecord;
            affectedObjects.add(buildSpaceResource(spaceAuditRecord.getSpace()));
        }

        // A description becomes an attribute only when it is non-blank and the event maps to an
        // object type label; configuration and state-initialisation events map to null and add
        // nothing.
        if (StringUtils.isNotBlank(auditRecord.getDescription())) {

            String objectType = getAssociatedObjectType(auditRecord);

            if(objectType != null) {
                final AuditAttribute extraAttribute = AuditAttribute.fromI18nKeys(objectType, ensureValueSize(auditRecord.getDescription())).build();
                extraAttributes.add(extraAttribute);
            }
        }

        // The event name must be non-null here. For parameter events with new values, a second
        // attribute carries the "name" entry; when the description is also set, both attributes
        // share the workflow-parameter label.
        if(auditRecord.getEventName().contains("SpaceWorkflowParameter") && auditRecord.getNewValues() != null) {

            final AuditAttribute extraAttribute = AuditAttribute.fromI18nKeys(comalaI18nBean.getText("audit.logging.affected.object.workflow.parameter"), auditRecord.getNewValues().get("name")).build();
            extraAttributes.add(extraAttribute);
        }

        // The event type key uses the same "awp.auditlog.event." prefix as the summary lookup, at
        // coverage area AUDIT_LOG and BASE level.
        final AuditEvent.Builder auditEventBuilder = AuditEvent.builder(
                AuditType.fromI18nKeys(
                        CoverageArea.AUDIT_LOG, CoverageLevel.BASE,
                        "audit.logging.category.comala.workflows",
                        "awp.auditlog.event." + auditRecord.getEventName()
                ).build()
        );

        // Changed values are always set, as an empty list when there is nothing to report.
        auditEventBuilder.changedValues(getChangedValues(auditRecord));

        // Affected objects and extra attributes are set only when at least one was collected.
        if (!affectedObjects.isEmpty()) {
            auditEventBuilder.affectedObjects(affectedObjects);
        }

        if (!extraAttributes.isEmpty()) {
            auditEventBuilder.extraAttributes(extraAttributes);
        }

        return auditEventBuilder.build();
    }

    /**
     * Diffs old against new values with Guava's Maps.difference, treating null old values as an
     * empty map. For example, old {name=A, color=red} and new {name=B, size=3} give name A→B and
     * size →3; color, which was removed, and keys with equal values are not reported. A null
     * record or null new values gives an empty list.
     */
    private static List<ChangedValue> getChangedValues(final AuditRecord auditRecord) {
        final List<ChangedValue> changedValues = new ArrayList<>();

        if (auditRecord != null && auditRecord.getNewValues() != null) {

            final Map<String, String> oldValues = auditRecord.getOldValues() == null ? new HashMap<String, String>()
                    : auditRecord.getOldValues();
            final MapDifference<String, String> difference = Maps.difference(oldValues, auditRecord.getNewValues());
            final Map<String, MapDifference.ValueDifference<String>> entriesDiffering = difference.entriesDiffering();

            for (final Map.Entry<String, MapDifference.ValueDifference<String>> entry : entriesDiffering.entrySet()) {
                final String key = entry.getKey();
                final MapDifference.ValueDifference<String> value = entry.getValue();

                if (value.leftValue() != null || value.rightValue() != null) {
                    final ChangedValue changedValue = ChangedValue.fromI18nKeys(key)
                            .from(ensureValueSize(value.leftValue()))
                            .to(ensureValueSize(value.rightValue()))
                            .build();
                    changedValues.add(changedValue);
                }
            }


            final Map<String, String> entriesOnlyOnRight = difference.entriesOnlyOnRight();

            for (final Map.Entry<String, String> entry : entriesOnlyOnRight.entrySet()) {
                // A key present only in the new values yields a change with no "from" side, unless
                // its new value is null.
                if (entry.getValue() != null) {
                    final ChangedValue changedValue = ChangedValue.fromI18nKeys(entry.getKey())
                            .to(ensureValueSize(entry.getValue()))
                            .build();
                    changedValues.add(changedValue);
                }
            }
        }

        return changedValues;
    }

    /**
     * Truncates values of 256 characters or more to 252 characters followed by "...".
     *
     * @param value Original value
     * @return Value with fewer than 256 characters
     */
    private static String ensureValueSize(final String value) {
        // Example: a 300-character value becomes its first 252 characters plus "...", 255 in
        // total; a 255-character value is returned unchanged, and null stays null.
        return value == null || value.length() < 256 ? value : value.substring(0, 252) + "...";
    }

    /**
     * Picks the label for the description attribute from substrings of the event name. The
     * parameter check runs first, so a name that matches it is never tested against the later
     * substrings. The configuration-update and state-initialisation events return null. All other
     * events get the workflow template label.
     */
    private String getAssociatedObjectType(final AuditRecord auditRecord) {

        final String objectType;

        if(auditRecord.getEventName().contains("SpaceWorkflowParameter")) {
            objectType = comalaI18nBean.getText("audit.logging.affected.object.workflow.parameter");
        }
        else if(auditRecord.getEventName().contains("SpaceWorkflowStatesInitialization")
                || auditRecord.getEventName().contains("WorkflowConfigurationUpdated")
                || auditRecord.getEventName().contains("WorkflowNotificationConfigurationUpdated") ) {
            objectType = null;
        }
        else {
            objectType = comalaI18nBean.getText("audit.logging.affected.object.workflow.template");
        }

        return objectType;
    }

    /**
     * The resource is named by the space key, typed with the translated space label, and
     * identified by the numeric space id as a string.
     */
    private AuditResource buildSpaceResource(final Space space) {
        return AuditResource.builder(space.getKey(), comalaI18nBean.getText("audit.logging.affected.object.space"))
                .uri(globalSettingsManager.getGlobalSettings().getBaseUrl() + space.getUrlPath())
                .id(String.valueOf(space.getId()))
                .build();
    }

    /**
     * The resource is named by the page title, typed with the translated page label, and
     * identified by the content id as a string.
     */
    private AuditResource buildPageResource(final ContentEntityObject content) {
        return AuditResource.builder(content.getTitle(), comalaI18nBean.getText("audit.logging.affected.object.page"))
                .uri(globalSettingsManager.getGlobalSettings().getBaseUrl() + content.getUrlPath())
                .id(String.valueOf(content.getId()))
                .build();
    }
}
