/*
 * JAXB-mapped view of one user's read-ack state on a page. It holds the page and page state it
 * refers to, the user's status written through UserStatusTypeAdapter as a lowercase string, and
 * the acknowledgment time.
 */
package com.brineren.confluence.readack.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "readAckUserStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckUserStatus {
    private Long pageId;
    /**
     * A primitive int, so an instance made with the no-argument constructor reports page state 0
     * rather than null.
     */
    private int pageStateId;
    @XmlJavaTypeAdapter(ReadAckStatusType.UserStatusTypeAdapter.class)
    private ReadAckStatusType.UserStatusType userStatus;
    private Long ackTimestamp;

    public ReadAckUserStatus() {
    }

    /**
     * Sets only the page keys; userStatus and ackTimestamp stay null until their setters are
     * called.
     */
    public ReadAckUserStatus(Long pageId, int pageStateId) {
        this.pageId = pageId;
        this.pageStateId = pageStateId;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public int getPageStateId() {
        return pageStateId;
    }

    public void setPageStateId(int pageStateId) {
        this.pageStateId = pageStateId;
    }

    public ReadAckStatusType.UserStatusType getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(ReadAckStatusType.UserStatusType userStatus) {
        this.userStatus = userStatus;
    }

    public Long getAckTimestamp() {
        return ackTimestamp;
    }

    public void setAckTimestamp(Long ackTimestamp) {
        this.ackTimestamp = ackTimestamp;
    }

}
