package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * An abstract wrapper class around a confluence XHTML transformer that aids in
 * delegating the actual transformation. Solely transform the XHTML if the
 * shouldApply method returns true.
 */
public abstract class AbstractTransformer implements Transformer {
    /**
     * Context property key. While it is present, UpdateMacroDefinitionsTransformer leaves macros
     * untouched.
     */
    public static final String SNAPSHOTS_MODE = "snapshots-mode";

    /**
     * The whole reader is read into one String before shouldApply runs, so both hooks see the full
     * body. When the transform does not apply, the input is returned unchanged. An IOException
     * surfaces as XhtmlException.
     */
    @Override
    public String transform(final Reader reader, final ConversionContext conversionContext) throws XhtmlException {
        final String content = readContent(reader);
        return shouldApply(content, conversionContext) ? transform(content, conversionContext) : content;
    }

    public abstract boolean shouldApply(String content, ConversionContext conversionContext);

    public abstract String transform(String content, ConversionContext conversionContext) throws XhtmlException;

    protected String readContent(final Reader reader) throws XhtmlException {
        try {
            return IOUtils.toString(reader);
        } catch (final IOException e) {
            throw new XhtmlException(e);
        }
    }
}
