package com.brineren.confluence.workflowreports.model;

/**
 * A column of a space's workflow report: whether it is shown and its position (from 0).
 */
public class SpaceReportColumn {

    private boolean visible;
    private int position;

    public SpaceReportColumn() {
    }

    public SpaceReportColumn(boolean visible, int position) {
        this.visible = visible;
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
