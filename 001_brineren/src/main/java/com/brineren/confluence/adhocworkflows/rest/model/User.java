/*
 * Describes one user for the REST layer: a login name, a role name, a full name, an avatar path
 * and a short display name that is derived from the full name. The four-argument constructor fills
 * every field and computes the short name. JAXB reads and writes the fields directly, and Swagger
 * documents the same properties.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "User related information")
public class User {
	/**
	 * Cut-off length used when the short name is derived from the full name.
	 */
	private static final int MAX_NAME_LENGTH = 30;
	
	@ApiModelProperty(value = "User name", dataType = "string", example = "user_1")
	String name;

	@ApiModelProperty(value = "Role name", dataType = "string", example = "Project Manager")
	String rolename;

	@ApiModelProperty(value = "Users' short name", dataType = "string", example = "user_1")
	String shortName;

	@ApiModelProperty(value = "Users' full name", dataType = "string", example = "User One")
	String fullName;

	@ApiModelProperty(value = "ink to the user's avatar", dataType = "string", example = "/images/icons/profilepics/user1.png")
	String pictureUrl;

	/**
	 * Needed for REST/JSON marshalling.
	 */
	public User() {
	}

	/**
	 * The full name must be non-null, because its length is read here; a null value throws
	 * NullPointerException. The short name is fixed at this point and is never recomputed.
	 */
	public User(String name, String rolename, String fullName, String pictureUrl) {
		this.name = name;
		this.rolename = rolename;
		this.fullName = fullName;
		this.pictureUrl = pictureUrl;

		// A 35-character full name keeps its first 30 characters plus "...", giving 33 characters.
		// A name of 30 characters or fewer is used unchanged.
		if (fullName.length() > MAX_NAME_LENGTH) {
			shortName = fullName.substring(0, MAX_NAME_LENGTH) + "...";
		} else {
			shortName = fullName;
		}
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Only the full name changes here; the short name keeps the value set by the constructor, or
	 * stays null after the no-argument constructor.
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getShortName() {
		return shortName;
	}

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String rolename) {
		this.rolename = rolename;
	}

	@Override
	public String toString() {
		return "User [name=" + name + ", rolename=" + rolename + ", shortName=" + shortName + ", fullName=" + fullName + ", pictureUrl=" + pictureUrl + "]";
	}
}
