// Stand-in for Confluence's space.
package com.atlassian.confluence.spaces;

public class Space {
    private long id;
    private String key;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the space's own content object, made the first time it is asked for */
    public synchronized SpaceDescription getDescription() {
        if (description == null) {
            description = new SpaceDescription(this);
        }
        return description;
    }

    private SpaceDescription description;

    private com.atlassian.confluence.pages.Page homePage;

    /** the space's home page: the first top-level page created in it, unless another is set */
    public com.atlassian.confluence.pages.Page getHomePage() {
        return homePage;
    }

    public void setHomePage(com.atlassian.confluence.pages.Page homePage) {
        this.homePage = homePage;
    }

    /** the path of the space's home, relative to the site */
    public String getUrlPath() {
        return "/display/" + key;
    }
}
