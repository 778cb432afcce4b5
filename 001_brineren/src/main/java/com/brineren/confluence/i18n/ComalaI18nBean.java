/*
 * Resolves the plugin's message keys to text through the host's I18nResolver. It also keeps the
 * last constructed bean in a static field, for code that is not injected.
 */
package com.brineren.confluence.i18n;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.springframework.stereotype.Component;

/**
 * The plugin's texts, from its i18n resources. Classes that are not beans reach the one instance through
 * {@link #getComalaI18nBean()}.
 */
@Component
public class ComalaI18nBean {
    private static ComalaI18nBean instance;
    private final I18nResolver i18nResolver;

    public ComalaI18nBean(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        // Until the container constructs this bean, getComalaI18nBean returns null.
        ComalaI18nBean.instance = this;
    }

    public static ComalaI18nBean getComalaI18nBean() {
        return instance;
    }

    public String getText(String key, Object... args) {
        java.io.Serializable[] values = new java.io.Serializable[args == null ? 0 : args.length];
        for (int i = 0; i < values.length; i++) {
            // The resolver takes Serializable values. Any other argument is passed as its
            // String.valueOf text, and a null argument becomes "null". A null args array gives no
            // values.
            values[i] = args[i] instanceof java.io.Serializable ? (java.io.Serializable) args[i] : String.valueOf(args[i]);
        }
        return i18nResolver.getText(key, values);
    }
}
