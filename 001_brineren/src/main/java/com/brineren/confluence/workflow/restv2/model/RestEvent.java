/*
 * Models workflow events for the REST layer: a base type holding only the event name, plus nested
 * subclasses that each add the fields for one kind of event (state, approval, task, label,
 * parameter, custom, read acknowledgement). Every class binds its public fields directly and has a
 * no-argument constructor, so it can be built by deserialization. Unknown JSON properties are
 * ignored under both the com.fasterxml and the org.codehaus Jackson annotations.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RestEvent {
	public String name;

	public RestEvent() {}

	public RestEvent(String name) {
		this.name = name;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestContentEvent extends RestEvent {

		public RestContentEvent() {
		}

		public RestContentEvent(String name) {
			super(name);
		}
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestAttachmentEvent extends RestEvent {
		public RestAttachmentEvent() {
		}

		public RestAttachmentEvent(String name) {
			super(name);
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestTaskEvent extends RestEvent {
		/**
		 * task and state are both free text that the constructor stores as given.
		 */
		public String task;
		public String state;

		public RestTaskEvent() {
		}

		public RestTaskEvent(String name, String task, String state) {
			super(name);
			this.task = task;
			this.state = state;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestStateEvent extends RestEvent {
		public String state;
		public Boolean initial; // either true or null
		public String sourceEvent;

		public RestStateEvent() {
		}

		public RestStateEvent(String name, String state, Boolean initial) {
			super(name);
			this.state = state;
			// Only true is kept; false and null are both stored as null, so initial=false becomes
			// null.
			this.initial = (initial != null && initial) ? true : null;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestApprovalEvent extends RestEvent {
		public String content;
		public String approval; // the approval name

		/**
		 * Set only by the four-argument constructor; the three-argument constructor leaves it
		 * null.
		 */
		public Boolean partial;

		public RestApprovalEvent() {
		}

		public RestApprovalEvent(String name, String content, String approval) {
			super(name);
			this.content = content;
			this.approval = approval;
		}

		public RestApprovalEvent(String name, String content, String approval, Boolean partial) {
			this(name, content, approval);
			// Same rule as RestStateEvent.initial: partial=false is stored as null and
			// partial=true stays true.
			this.partial = (partial != null && partial) ? true : null;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestLabelEvent extends RestEvent {
		public String label;

		public RestLabelEvent() {
		}

		public RestLabelEvent(String name, String label) {
			super(name);
			this.label = label;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestWorkflowPageParameterEvent extends RestEvent {
		public String parameter;

		public RestWorkflowPageParameterEvent() {
		}

		public RestWorkflowPageParameterEvent(String name, String parameter) {
			super(name);
			this.parameter = parameter;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestCustomEvent extends RestEvent {
		/**
		 * Unlike initial and partial, success is stored as given, so false stays false.
		 */
		public Boolean success;

		public RestCustomEvent() {
		}

		public RestCustomEvent(String name, Boolean success) {
			super(name);
			this.success = success;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestReadAckEvent extends RestEvent {
		public String content;
		/**
		 * Each constructor sets at most one of users and ackTimestamp; the other stays null.
		 */
		public Set<ConfluenceUser> users;
		public Long ackTimestamp;

		public RestReadAckEvent() {
		}

		public RestReadAckEvent(String name, String content) {
			super(name);
			this.content = content;
		}

		public RestReadAckEvent(String name, String content, Long ackTimestamp) {
			super(name);
			this.content = content;
			this.ackTimestamp = ackTimestamp;
		}

		public RestReadAckEvent(String name, String content, Set<ConfluenceUser> users) {
			super(name);
			this.content = content;
			this.users = users;
		}
	}
}
