// Stand-in for Confluence's search content types, each with the type name content carries.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"), BLOG("blogpost"), COMMENT("comment"), ATTACHMENT("attachment"), SPACE_DESCRIPTION("spacedesc");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }
}
