/*
 * Base for the CSV activity processors, holding localization, the config for the current run and
 * shared cell helpers. Localized text uses the config's locale when it has one and the resolver's
 * default otherwise, so setPageActivityCsvConfig must be called before any text lookup.
 * generateHeaders writes the eight header cells that each subclass row must follow.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.workflow.model.SignatureType;

import org.apache.commons.text.StringEscapeUtils;

public abstract class PageActivityCsvProcessor implements PageActivityEntryProcessor {

	protected static final String COMMA = ",";
	
	/**
	 * Not final because it is replaced on every report run, so one processor instance serves
	 * successive configs.
	 */
	private PageActivityCsvConfig pageActivityCsvConfig;
	private final I18nResolver i18nResolver;
	
	public PageActivityCsvProcessor(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}

	protected void setPageActivityCsvConfig(PageActivityCsvConfig pageActivityCsvConfig) {
		this.pageActivityCsvConfig = pageActivityCsvConfig;
	}
	
	protected String getI18nText(final String key) {
    	if (pageActivityCsvConfig.getLocale() == null) {
    		return i18nResolver.getText(key);
    	}
        return i18nResolver.getText(pageActivityCsvConfig.getLocale(), key);
    }
    
    protected String getI18nText(final String key, final String... args) {
    	if (pageActivityCsvConfig.getLocale() == null) {
    		return i18nResolver.getText(key, args);
    	}
        return i18nResolver.getText(pageActivityCsvConfig.getLocale(), key, args);
    }
    
	/**
	 * Lets subclasses skip the historic version lookup when the run's config asks for it.
	 */
	protected boolean isSkipOtherVersion() {
		return pageActivityCsvConfig.isSkipOtherVersion();
	}
    
	/**
	 * The column order here defines the row layout, so a subclass that adds, drops or reorders
	 * cells must change these headers to match.
	 */
	protected void generateHeaders(CSVBuilder csv) {
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.date.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.username.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.contributors.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.activity.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.description.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.pageversion.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.pageId.header"));
		csv.addCell(getI18nText("com.brineren.activity.report.csvexport.usercomment.header"));
		csv.newLine();
	}
	
	/**
	 * Maps Confluence credential signatures: PASSWORD and USERID_AND_PASSWORD each have a
	 * localized label, and any other type gives an empty string.
	 */
	String getConfluenceSignatureMode(SignatureType signatureType) {
		switch (signatureType) {
			case PASSWORD:
				return getI18nText("com.brineren.activity.report.approval.esig.password");
			case USERID_AND_PASSWORD:
				return getI18nText("com.brineren.activity.report.approval.esig.user");
			default:
				return "";
		}
	}
	
	/**
	 * Same mapping as the Confluence variant, but with the OTP keys.
	 */
	protected String getOTPSignatureMode(SignatureType signatureType) {
		switch (signatureType) {
			case PASSWORD:
				return getI18nText("com.brineren.activity.report.approval.esig.otp.password");
			case USERID_AND_PASSWORD:
				return getI18nText("com.brineren.activity.report.approval.esig.otp.user");
			default:
				return "";
		}
	}
	
	/**
	 * Strips every leading +, -, @ or =. For example, "=SUM(A1)" becomes "SUM(A1)" and "==x"
	 * becomes "x".
	 */
	protected String removeCSVInjectionCharacters(String content) {
        if (content != null) {
            // The ^ anchor and + quantifier remove only the leading run; the same characters later
            // in the text stay, so "a=b" is unchanged.
            content = content.replaceFirst("^[\\+\\-\\@\\=]+", "");
        }
        return content;
    }
	
	/**
	 * Null stays null and a blank value becomes "". Other values have the leading characters
	 * removed, then are CSV-escaped, which quotes values containing commas, quotes or line breaks.
	 */
	protected String cleanCSVValue(String value) {
		if(value == null) {
			return null;
		}
		// Blank input returns before stripping, so whitespace such as " " becomes "" rather than
		// an escaped space.
		if (value.trim().length() == 0) {
			return "";
		} else {
			return StringEscapeUtils.escapeCsv(removeCSVInjectionCharacters(value));
		}
	}
}
