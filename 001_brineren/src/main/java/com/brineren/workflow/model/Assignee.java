/*
 * Serializable pair of a user name and an optional role name, bound field by field for XML and
 * described for Swagger as two strings.
 */
package com.brineren.workflow.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel
public class Assignee implements Serializable {

	@ApiModelProperty(dataType = "string")
	public String username;

	@Nullable
	@ApiModelProperty(dataType = "string")
	public String rolename;


	public Assignee() {}

	public Assignee(String username, @Nullable String rolename) {
		this.username = username;
		this.rolename = rolename;
	}

	@Override
	public String toString() {
		// A null, empty or whitespace role prints only the user name; otherwise username "u1" with
		// rolename "lead" prints "u1 (lead)".
		return StringUtils.isBlank(rolename) ? username : username + " (" + rolename + ")";
	}
}
