// Stand-in for Confluence's XStream: turns objects into XML and back.
package com.atlassian.confluence.setup.xstream;

public interface ConfluenceXStream {
    String toXML(Object object);

    Object fromXML(String xml);
}
