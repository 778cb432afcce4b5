/*
 * Visits every macro in a storage-format body and changes matching ones in place before rendering,
 * unless the conversion context carries the snapshots-mode property. An inner updater pins one
 * macro type to the attachment version recorded in the page's final approval check, but only while
 * releaseview is set. When the space enables macro transforms, it also renames excerpt-include and
 * include macros to the plugin's own variants. Failures in either step, or in the whole pass, are
 * logged and leave the content as it was instead of breaking the render.
 */
package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateMacroDefinitionsTransformer extends AbstractTransformer {
    private static final Logger log = LoggerFactory.getLogger(UpdateMacroDefinitionsTransformer.class);

    private final AttachmentManager attachmentManager;
    private final XhtmlContent xhtmlContent;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final ApprovalAccessor approvalAccessor;

    public UpdateMacroDefinitionsTransformer(final AttachmentManager attachmentManager,
                                             final XhtmlContent xhtmlContent,
                                             final WorkflowConfigurationManager workflowConfigurationManager,
                                             ApprovalAccessor approvalAccessor) {
        this.attachmentManager = attachmentManager;
        this.xhtmlContent = xhtmlContent;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.approvalAccessor = approvalAccessor;
    }

    @Override
    public boolean shouldApply(final String xhtml, final ConversionContext conversionContext) {
        // Only the presence of the key matters; its value is never read.
        return !conversionContext.hasProperty(SNAPSHOTS_MODE);
    }

    @Override
    public String transform(final String xhtml, final ConversionContext conversionContext) throws XhtmlException {
        String result = xhtml;
        // pin gliffy macros to published attachment versions and swap excerpt/include macros
        try {
            // A new updater is built per call because it holds this conversion context.
            result = xhtmlContent.updateMacroDefinitions(result, conversionContext, new GiffyAndExcerptMacroUpdater(conversionContext));
        } catch (final Exception e) {
            log.warn("Error while transforming Gliffy or ExcerptMacro " + conversionContext.getEntity(), e);
        }
        return result;
    }

    protected class GiffyAndExcerptMacroUpdater implements MacroDefinitionUpdater {
        private final ConversionContext context;

        private GiffyAndExcerptMacroUpdater(final ConversionContext context) {
            this.context = context;
        }

        @Override
        public MacroDefinition update(final MacroDefinition macroDefinition) {
            // releaseview is the property PublishedContentStorageTransformer sets when it renders
            // a published version; without it the macro's attachment version is left alone.
            if (context.getProperty("releaseview") != null
                    && macroDefinition.getName().equalsIgnoreCase("gliffy")) {
                try {
                    updateGliffyMacro(macroDefinition);
                } catch (Exception e) {
                  log.warn("Error while transforming Gliffy Macro " + context.getEntity(), e);
                }
            }

            // Checked for every macro against the context's space. Each step has its own try, so a
            // failure in one still lets the other run.
            if (workflowConfigurationManager.isMacroTransformEnable(context.getSpaceKey())) {
                try {
                    updateExcerptMacro(macroDefinition);
                } catch (Exception e) {
                    log.warn("Error while transforming ExcerptMacro " + context.getEntity(), e);
                }
            }

            // The same definition object is returned after being changed in place.
            return macroDefinition;
        }

        protected void updateGliffyMacro(final MacroDefinition macroDefinition) {
            if (log.isDebugEnabled()) {
                log.debug("found gliffy macro:" + macroDefinition);
            }
            final Map<String, String> macroDefinitionParameters = macroDefinition.getParameters();
            final String gliffyName = macroDefinitionParameters.get("name");
            final Object gliffyVersion = macroDefinitionParameters.get("version");

            // A macro that already names a version keeps it.
            if (gliffyVersion == null) {
                final AbstractPage content = (AbstractPage) context.getEntity();
                ApprovalCheck.CheckedAttachment[] publishedAttachments = null;

                if (content != null) {
                    // The final approval check is looked up on the latest version of the entity.
                    // With no check, or a check listing no attachments, the macro is left
                    // unchanged.
                    ApprovalCheck approvalCheck = approvalAccessor.getFinalApprovalCheck(content.getLatestVersion());
                    if (approvalCheck != null) {
                        publishedAttachments = approvalCheck.getAttachments();
                    } else {
                        log.warn("Final ApprovalCheck does not exist for content: " + content.getIdAsString());
                    }
                }

                if (publishedAttachments != null && publishedAttachments.length > 0) {
                    List<ApprovalCheck.CheckedAttachment> publishedAttachemtsList = Lists.newArrayList(publishedAttachments);
                    // Takes the first approved attachment whose file name has no dot and equals
                    // the macro's name parameter, ignoring case. Example: name "flow" against
                    // approved attachments "flow.png" and "Flow" at version 4 skips the first
                    // because of the dot and sets version to "4".
                    final ApprovalCheck.CheckedAttachment checkedAttachment = publishedAttachemtsList.stream()
                            .filter(input -> {
                                final Attachment attachment = attachmentManager.getAttachment(input.getId());
                                // match the gliffy attachment by filename, requiring that it has no extension
                                return attachment != null &&
                                        !attachment.getFileName().contains(".") &&
                                        gliffyName.equalsIgnoreCase(attachment.getFileName());
                            })
                            .findFirst()
                            .orElse(null);

                    if (null != checkedAttachment) {
                        // update version as macro parameter
                        final Map<String, Object> updatedParameters = macroDefinition.getTypedParameters();
                        updatedParameters.put("version", "" + checkedAttachment.getVersion());
                        macroDefinition.setTypedParameters(updatedParameters);
                    }
                }
            }
        }

        protected void updateExcerptMacro(final MacroDefinition macroDefinition) {
            // replace the excerpt-include and include macros with the plugin's own variants
            if (macroDefinition.getName().equals("excerpt-include")) {
                macroDefinition.setName("awp-excerpt-include");
            }
            // Names are compared case-sensitively. Renaming excerpt-include yields a name that is
            // not include, so this second test cannot rename the same macro again.
            if (macroDefinition.getName().equals("include")) {
                macroDefinition.setName("awp-include");
            }
        }
    }
}
