/*
 * Pairs an attachment id with a version number, the element type of State.getAttachmentVersions.
 */
package com.brineren.workflow.model;

public interface AttachmentVersion
{
    String getAttachmentId();
    int getVersion();
}
