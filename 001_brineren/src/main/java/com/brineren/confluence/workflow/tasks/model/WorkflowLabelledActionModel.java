package com.brineren.confluence.workflow.tasks.model;

/**
 * A label to add to or remove from a page later, as the user who queued it (the label actions queue one
 * per child page).
 */
public class WorkflowLabelledActionModel implements QueuedJobModel {

    private long pageId;
    private String userName;
    private String labelName;
    private boolean add;

    public WorkflowLabelledActionModel() {
    }

    public WorkflowLabelledActionModel(long pageId, String userName, String labelName, boolean add) {
        this.pageId = pageId;
        this.userName = userName;
        this.labelName = labelName;
        this.add = add;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * True to add the label, false to remove it.
     */
    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    @Override
    public String toString() {
        return "WorkflowLabelledActionModel{pageId=" + pageId + ", userName=" + userName + ", label=" + labelName + ", add=" + add + "}";
    }
}
