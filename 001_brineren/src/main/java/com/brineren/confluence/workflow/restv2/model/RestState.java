/*
 * Describes one workflow state as the "restState" root element: its name, transitions, display and
 * assignment flags, due-date settings, and the approvals, tasks, read acknowledgement and required
 * parameters that belong to it. Boolean flags use wrappers, so a missing value reads as null
 * rather than false.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restState")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestState {
	public String name;
	public String description;
	public RestTransitions transitions;
	/**
	 * final is a Java keyword and cannot be a field name, so finalState is mapped to "final" for
	 * JAXB and for both Jackson libraries.
	 */
	@XmlElement(name = "final")
	@JsonProperty("final")
	@org.codehaus.jackson.annotate.JsonProperty("final")
	public Boolean finalState;

	public Boolean assignable;
	public Boolean taskable;
	public String dueDate;
	public Boolean changeDueDate;
	public Boolean hideFromPath;
	public Boolean hideSelection;
	public Boolean versionsCompleted;

	public String colour;
	public List<RestApproval> approvals;
	public List<RestTask> tasks;
	public RestReadAck readAck;
	public List<String> requiredParams;

}
