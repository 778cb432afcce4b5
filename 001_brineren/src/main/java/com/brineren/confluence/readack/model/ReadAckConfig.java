/*
 * JAXB-mapped record of a page's read-ack setup. It holds the page id, version and state id, the
 * creation date and an optional due date, whether the due date may be changed, and an overall page
 * status written in lowercase form.
 */
package com.brineren.confluence.readack.model;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "readAckConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckConfig implements Serializable {
    public Long pageId;
    public Integer pageVersion;
    public Integer pageStateId;
    @Nullable
    public Long dueDate;
    public Long creationDate;
    public Boolean changeDueDate;
    /**
     * Starts as PENDING with either constructor. The adapter writes it as "pending" and on reading
     * accepts only the exact lowercase names.
     */
    @XmlJavaTypeAdapter(ReadAckStatusType.PageStatusTypeAdapter.class)
    public ReadAckStatusType.PageStatusType status = ReadAckStatusType.PageStatusType.PENDING;

    public ReadAckConfig() {
    }

    public ReadAckConfig(Long pageId, Integer pageVersion, Integer pageStateId, Long creationDate, Long dueDate, Boolean changeDueDate) {
        this.pageId = pageId;
        this.pageVersion = pageVersion;
        this.pageStateId = pageStateId;
        this.status = ReadAckStatusType.PageStatusType.PENDING;
        this.creationDate = creationDate;
        this.dueDate = dueDate;
        // A null changeDueDate counts as allowed, which mirrors the macro's default of true.
        if (changeDueDate == null)
            this.changeDueDate = true;
        else {
            this.changeDueDate = changeDueDate;
        }
    }
}
