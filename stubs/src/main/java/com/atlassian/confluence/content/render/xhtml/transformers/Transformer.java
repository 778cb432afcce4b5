// Stand-in for Confluence's transformer of stored content: the host's renderer runs the registered transformers
// over a body before it renders it.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.Reader;

public interface Transformer {
    String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException;
}
