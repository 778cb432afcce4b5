/*
 * Lists the plugins whose presence the statistics job reports. Each constant pairs a plugin key,
 * looked up through the plugin accessor, with a label written into the report as statParam.
 */
package com.brineren.confluence.workflow.stats;

public enum TrackedPluginsEnum {
	
	COMALA_PUBLISHING("com.brineren.publishing", "Brineren-Publishing"),
	SCROLL_VERSIONS("com.k15t.scroll.scroll-versions", "k15t-Scroll Versions"),
	SCROLL_PDF("com.k15t.scroll.scroll-pdf", "k15t-Scroll PDF Exporter"), 
	SCROLL_HTML("com.k15t.scroll.scroll-html", "k15t-Scroll HTML Exporter"),
	COMMUNARDO_METADATA("com.communardo.confluence.metadata", "Communardo-Metadata for Confluence"),
	SERVICEROCKET_REPORTING("net.customware.confluence.plugin.reporting", "Service Rocket-Reporting"),
	REFINEDWIKI_THEME("com.refinedwiki.confluence.plugins.theme.original", "Refined Wiki-Refined Theme for Confluence"),	
	ANDYARMSTRONG_METADATA("org.andya.confluence.plugins.metadata", "Andy Armstrong-Metadata"),
	COMALA_WORKFLOWS_FOR_SCROLL_VERSIONS("com.k15t.scroll.scroll-versions-comala-workflows-integration", "k15t-Scroll Versions Comala Workflows Integration"),	
	COMALA_WORKFLOWS_REMOTE_PUBLISHING("com.brineren.remotepublishing", "Brineren-Workflows Remote Publishing"),
	BRIKIT_THEME_PRESS("com.brikit.themepress", "Brikit Theme Press for Confluence");
	 
	/**
	 * Key handed to checkIfPluginInstalled. A key with no installed plugin is reported as Not
	 * Installed rather than omitted.
	 */
	private String key;
	/**
	 * Label sent as statParam. It alone tells the report entries apart, since the key itself is
	 * never written into the statistics.
	 */
	private String statParam;
	
	TrackedPluginsEnum(String key, String statParam) {
		this.key = key;
		this.statParam = statParam;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getStatParam() {
		return statParam;
	}
}
