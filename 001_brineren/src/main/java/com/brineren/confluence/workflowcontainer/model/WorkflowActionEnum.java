/*
 * Describes the actions offered on space, global and production workflows. Each constant carries
 * an action name, a text key, a hint key and an icon file name, and some also carry a confirmation
 * text key or a dialog flag. The three constructors all chain to the four-argument one, which
 * builds the icon name. The other two add only the confirmation key or the dialog flag, so
 * otherwise those stay null and false.
 */
package com.brineren.confluence.workflowcontainer.model;

/**
 * Data for space workflow operations
 */
public enum WorkflowActionEnum {
    /**
     * Constants without a fifth argument have no confirmation key, so getConfirmationTextKey
     * returns null for them.
     */
    CREATE_SPACE_WORKFLOW("createSpaceWorkflow", "brineren.awp.create", "brineren.awp.create.template.hint", "create"),
    EDIT_SPACE_WORKFLOW("editSpaceWorkflow", "brineren.awp.edit", "brineren.awp.edit.hint", "edit"),
    DISABLE_SPACE_WORKFLOW("disableSpaceWorkflow", "brineren.awp.disable", "brineren.awp.disable.hint", "disable"),
    ENABLE_SPACE_WORKFLOW("enableSpaceWorkflow", "brineren.awp.enable", "brineren.awp.enable.hint", "enable"),
    /**
     * Confirmation keys are shared between constants; for example, COPY_SPACE_WORKFLOW,
     * COPY_GLOBAL_WORKFLOW and COPY_PRODUCTION_WORKFLOW use the same copy confirmation key.
     */
    COPY_SPACE_WORKFLOW("copySpaceWorkflow", "brineren.awp.copy", "brineren.awp.copy.hint", "copy", "brineren.awp.spaceworkflows.copy.confirm"),
    DELETE_SPACE_WORKFLOW("deleteSpaceWorkflow", "brineren.awp.delete", "brineren.awp.delete.hint", "delete", "brineren.awp.spaceworkflows.delete.confirm"),
    PROMOTE_SPACE_WORKFLOW("promoteSpaceWorkflow", "brineren.awp.promote", "brineren.awp.promote.hint", "promote", "brineren.awp.spaceworkflows.promote.confirm"),
    PROMOTE_PRODUCTION_WORKFLOW("makeProductionWorkflow", "brineren.awp.production", "brineren.awp.production.hint", "production", "brineren.awp.spaceworkflows.production.confirm"),
    /**
     * Reuses the action name of DISABLE_GLOBAL_WORKFLOW, and the next three constants likewise
     * share action names with their global counterparts below, so actionName alone cannot tell
     * them apart. The pairs differ at most in hint and confirmation keys, and the delete pair
     * carries identical values.
     */
    DISABLE_SPACE_GLOBAL_WORKFLOW("disableGlobalWorkflow", "brineren.awp.disable", "brineren.awp.disable.hint", "disable"),
    ENABLE_SPACE_GLOBAL_WORKFLOW("enableGlobalWorkflow", "brineren.awp.enable", "brineren.awp.enable.hint", "enable"),
    COPY_SPACE_GLOBAL_WORKFLOW("copyGlobalWorkflow", "brineren.awp.copy", "brineren.awp.copy.space.hint", "copy", "brineren.awp.spaceworkflows.copy.space.confirm"),
    DELETE_SPACE_GLOBAL_WORKFLOW("deleteGlobalWorkflow", "brineren.awp.delete", "brineren.awp.delete.global.hint", "delete", "brineren.awp.spaceworkflows.delete.confirm"),
    //global workflows in spaceWorkflows
    UNLINK_GLOBAL_WORKFLOW("unlinkGlobalWorkflow", "brineren.awp.unlink", "brineren.awp.unlink.hint", "delete", "brineren.awp.spaceworkflows.unlink.confirm"),

    //global workflow actions
    EDIT_GLOBAL_WORKFLOW("editGlobalWorkflow", "brineren.awp.edit", "brineren.awp.edit.hint", "edit"),
    DISABLE_GLOBAL_WORKFLOW("disableGlobalWorkflow", "brineren.awp.disable", "brineren.awp.disable.global.hint", "disable"),
    ENABLE_GLOBAL_WORKFLOW("enableGlobalWorkflow", "brineren.awp.enable", "brineren.awp.enable.global.hint", "enable"),
    COPY_GLOBAL_WORKFLOW("copyGlobalWorkflow", "brineren.awp.copy", "brineren.awp.copy.global.hint", "copy", "brineren.awp.spaceworkflows.copy.confirm"),
    DELETE_GLOBAL_WORKFLOW("deleteGlobalWorkflow", "brineren.awp.delete", "brineren.awp.delete.global.hint", "delete", "brineren.awp.spaceworkflows.delete.confirm"),
    /**
     * Uses the boolean constructor, so it is a dialog action with no confirmation key;
     * INITIALIZE_PRODUCTION_WORKFLOW is the only other such constant.
     */
    PROMOTE_GLOBALPRODUCTION_WORKFLOW("promoteToSpaceWorkflowDialog", "brineren.awp.production", "brineren.awp.production.hint", "production", true),

    //space workflow actions
    CREATE_PRODUCTION_WORKFLOW("createProductionWorkflow", "brineren.awp.create", "brineren.awp.create.spaceworkflow.hint", "create"),
    EDIT_PRODUCTION_WORKFLOW("editProductionWorkflow", "brineren.awp.edit", "brineren.awp.edit.hint", "edit"),
    /**
     * Shares every key and the icon with EDIT_PRODUCTION_WORKFLOW; only the action name differs.
     */
    EDIT_PRODUCTION_WORKFLOW_WITH_ERROR("editProductionWorkflowWithError", "brineren.awp.edit", "brineren.awp.edit.hint", "edit"),
    DISABLE_PRODUCTION_WORKFLOW("disableProductionWorkflow", "brineren.awp.disable", "brineren.awp.disable.production.hint", "disable"),
    ENABLE_PRODUCTION_WORKFLOW("enableProductionWorkflow", "brineren.awp.enable", "brineren.awp.enable.production.hint", "enable"),
    COPY_PRODUCTION_WORKFLOW("copyProductionWorkflow", "brineren.awp.copy", "brineren.awp.copy.hint", "copy", "brineren.awp.spaceworkflows.copy.confirm"),
    DELETE_PRODUCTION_WORKFLOW("deleteProductionWorkflow", "brineren.awp.delete", "brineren.awp.delete.hint", "delete", "brineren.awp.spaceworkflows.delete.confirm"),
    //(dialog) initialize workflow
    INITIALIZE_PRODUCTION_WORKFLOW("workflowInitDialog", "com.brineren.workflow.state.init.initialize", "com.brineren.workflow.state.init.initialize.hint", "initialize", true),

    /**
     * Its action name is a slash-separated value, unlike the single camel-case identifiers of the
     * other constants.
     */
    EDIT_LEGACY_WORKFLOW("pages/viewpage", "brineren.awp.edit", "brineren.awp.edit.hint", "edit");

    private String textKey;
    private String actionName;
    private String hintTextKey;
    private String confirmationTextKey;
    private String icon;
    /**
     * False unless the boolean constructor sets it; read through isDialog.
     */
    private boolean dialog;


    /**
     * The parameter order differs from the field order: action name comes first, then text key.
     * The icon argument is a stem, so "delete" becomes "workflow.delete.png".
     */
    WorkflowActionEnum(String actionName, String textKey, String hintTextKey, String icon) {
        this.textKey = textKey;
        this.actionName = actionName;
        this.hintTextKey = hintTextKey;
        this.icon = "workflow." + icon + ".png";
    }

    WorkflowActionEnum(String actionName, String textKey, String hintTextKey, String icon, String confirmationTextKey) {
        this(actionName, textKey, hintTextKey, icon);
        this.confirmationTextKey = confirmationTextKey;
    }

    WorkflowActionEnum(String actionName, String textKey, String hintTextKey, String icon, boolean isDialog) {
        this(actionName, textKey, hintTextKey, icon);
        this.dialog = isDialog;
    }

    public String getTextKey() {
        return textKey;
    }

    public String getActionName() {
        return actionName;
    }

    public String getHintTextKey() {
        return hintTextKey;
    }

    public String getConfirmationTextKey() {
        return confirmationTextKey;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isDialog() {
        return dialog;
    }
}
