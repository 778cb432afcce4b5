// Stand-in for SAL's i18n resolver: texts from the plugin's i18n properties, arguments put in by MessageFormat.
package hoststub.sal;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class HostI18nResolver implements I18nResolver {
    private final List<ResourceBundle> bundles = new ArrayList<>();
    private final List<String> baseNames;

    public HostI18nResolver(List<String> baseNames) {
        this.baseNames = baseNames;
        for (String baseName : baseNames) {
            // The locale-less getText reads only these root-locale bundles, where the real
            // resolver uses the current user's locale.
            bundles.add(ResourceBundle.getBundle(baseName, Locale.ROOT, HostI18nResolver.class.getClassLoader()));
        }
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        for (ResourceBundle bundle : bundles) {
            try {
                String pattern = bundle.getString(key);
                return arguments == null || arguments.length == 0 ? pattern : new MessageFormat(pattern, Locale.ROOT).format(arguments);
            } catch (MissingResourceException e) {
                // next bundle
            }
        }
        return key;
    }

    @Override
    public String getText(Locale locale, String key, Serializable... arguments) {
        for (String baseName : baseNames) {
            try {
                String pattern = ResourceBundle.getBundle(baseName, locale, HostI18nResolver.class.getClassLoader()).getString(key);
                return arguments == null || arguments.length == 0 ? pattern : new MessageFormat(pattern, locale).format(arguments);
            } catch (MissingResourceException e) {
                // next bundle
            }
        }
        return key;
    }
}
