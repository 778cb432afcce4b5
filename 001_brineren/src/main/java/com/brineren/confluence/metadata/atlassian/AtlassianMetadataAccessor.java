/*
 * Reads a page-properties value from content for use as metadata. getValue checks the recursion
 * depth, then collects the property rows of every page-properties macro on the content and renders
 * the named row's storage-format value. HTML output is reduced to a comma-separated list of user
 * names or to escaped plain text. Rendering goes through a PagePropertiesRenderingContext that
 * carries the property name and depth into nested lookups.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroInstance;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroReport;
import com.atlassian.confluence.plugins.pageproperties.api.model.PageProperty;
import com.atlassian.confluence.plugins.pageproperties.api.service.PagePropertiesService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.metadata.MetadataAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AtlassianMetadataAccessor implements MetadataAccessor {
	private static final Logger log = LoggerFactory.getLogger(AtlassianMetadataAccessor.class);
	private final PagePropertiesService pagePropertiesService;
	private final Renderer renderer;

	public AtlassianMetadataAccessor(@ComponentImport PagePropertiesService pagePropertiesService,
			@ComponentImport Renderer renderer) {
		this.pagePropertiesService = pagePropertiesService;
		this.renderer = renderer;
	}

	/**
	 * Depth below MAX_NUM_ITERATIONS gets a lookup. At or above it, or when a missing or failed
	 * lookup returns null, the result is an empty string, so callers never get null. A nested
	 * self-reference arrives with depth MAX_NUM_ITERATIONS via PagePropertiesRenderingContext and
	 * stops here.
	 */
	@Override
	public String getValue(ContentEntityObject ceo, String propertyName, int loopIterations) {
		if (loopIterations < PagePropertiesRenderingContext.MAX_NUM_ITERATIONS) {
			String valueFromPageProperties = getValueFromPageProperties(ceo, propertyName, loopIterations);
			// because the value could be an empty string, we only want to skip processing if the value returned is null
			if (null != valueFromPageProperties) {
				return valueFromPageProperties;
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Skipping metadata: retrieval :" + propertyName + ", the max number of iterations "
						+ PagePropertiesRenderingContext.MAX_NUM_ITERATIONS
						+ " was reached or the page property name matched the name of the property being retrieved");
			}
		}
		return "";
	}

	private String getValueFromPageProperties(ContentEntityObject ceo, String propertyName, int loopIterations) {
		String output = null;
		try {
			// Rows of all macros are merged into one map; when two macros define the same name,
			// the later instance in the report wins.
			final Map<String, PageProperty> allPropertiesMap = new HashMap<>();
			final PagePropertiesMacroReport report = pagePropertiesService.getReportFromContent(ceo);
			for (PagePropertiesMacroInstance instance : report.getAllMacroInstances()) {
				allPropertiesMap.putAll(instance.getPagePropertyReportRow());
			}
			final PageProperty result = allPropertiesMap.get(propertyName);
			if (result != null) {
				// The stored value is rendered with a context holding this name and depth, so
				// metadata lookups made while rendering can detect self-reference and count depth.
				output = renderer.render(result.getDetailStorageFormat().trim(),
						new DefaultConversionContext(new PagePropertiesRenderingContext(ceo, propertyName, loopIterations)));
				if (isHtml(output)) {
					output = getInnerTextFromHtml(output);
				}
			}
		} catch (Exception e) {
			// A failure is logged and leaves output null, which getValue turns into an empty
			// string.
			log.error("error parsing " + ceo, e);
		}
		return output;
	}

	/**
	 * True when the text contains anything shaped like a tag, e.g. "a <b>x</b>" matches while "a <
	 * b" does not.
	 */
	private boolean isHtml(String string) {
		return Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(string).find();
	}

	/**
	 * Wrapped in a div so fragments parse under one root. User references win: if any element
	 * carries a non-blank data-username, those names are returned, otherwise the escaped text
	 * content.
	 */
	private String getInnerTextFromHtml(String htmlString) {
		final Element rootElement = Jsoup.parse("<div>" + htmlString + "</div>").selectFirst("div");
		final String users = makeUsers(rootElement);
		if (null != users) {
			return users;
		}
		return getInnerHtml(rootElement);
	}

	/**
	 * Joins non-blank data-username values in document order with commas, e.g. two user links for
	 * u1 and u2 give "u1,u2"; returns null when none is non-blank.
	 */
	private String makeUsers(Element element) {
		if (null == element) {
			return null;
		}
		final Elements users = element.getElementsByAttribute("data-username");
		if(users.isEmpty()){
		    return null;
		}
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Element user : users) {
			final String userName = user.attr("data-username");
			if (StringUtils.isNotBlank(userName)) {
				if (!first) {
					sb.append(",");
				}
				sb.append(userName);
				first = false;
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;
	}

	/**
	 * Returns the element's combined text, HTML-escaped, so text "a & b" comes back as "a &amp;
	 * b".
	 */
	private String getInnerHtml(Element element) {
		if (null == element) {
			return "";
		}
		return StringEscapeUtils.escapeHtml4(element.text());
	}
}
