/*
 * Exposes the installed plug-in's key, version and a combined info label.
 */
package com.brineren.confluence.license;

public interface ComalaDocumentAppManager {
    String getPluginKey();

    String getVersionNumber();

    String getAppInfo();
}
