/*
 * Base action for a Confluence admin page that installs, removes and reports a plugin license,
 * while subclasses supply the plugin name, EULA path, documentation link, validity check and the
 * LicenseManager itself. execute dispatches on which request parameter was bound: uninstall first,
 * then install, otherwise the input view. Install takes an uploaded "licenseFile" part or
 * Base64-decodes pasted text into a temp file, hands it to the lazily created LicenseManager, and
 * then sends identification and tracking events through the analytics service. The holder, issuer
 * and expiry getters verify the license again on every call and fall back to null or a sentinel
 * when verification fails.
 */
package net.customware.license.confluence;

import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.xwork.ParameterSafe;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventServiceImpl;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import net.customware.license.confluence.analytics.LicenseEventData;
import net.customware.license.support.util.LicenseUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

public abstract class AbstractLicenseAction extends ConfluenceActionSupport
{
    // Conversion constants.
    private static final long MILLIS_PER_DAY = 86400000L;
    // End conversion constants.


    // String Literals
    private static final String PLUGIN_KEY_IDENTIFIER = "pluginKey";
    private static final String EMAIL_ADDRESS = "EMAILADDRESS";
    private static final String LITE = "lite";
    private static final String PATHWAYS_LITE = "pathways.lite";
    /**
     * Infixes of the tracking event key; for plugin name "composition" with a commercial license,
     * installing gives "composition.license.commercial.started".
     */
    private static final String LICENSE_OTHER = ".license.other.";
    private static final String LICENSE_EVALUATION = ".license.evaluation.";
    private static final String LICENSE_COMMERCIAL = ".license.commercial.";
    private static final String NOT_AVAILABLE = "n/a";
    private static final String APPS_LICENSE_MARKETPLACE = "apps_license_marketplace";
    private static final String LICENSE_TYPE = "LICENSE_TYPE";
    private static final String TIER = "TIER";
    private static final String START_DATE = "START_DATE";
    private static final String END_DATE = "END_DATE";
    private static final String EVALUATION = "EVALUATION";
    private static final String COMMERCIAL = "COMMERCIAL";
    /**
     * Key in the license's extra map under which the tier (user-count restriction) is stored.
     */
    private static final String ATLASSIAN_LICENSE_RESTRICTION_USER_COUNT_RESTRICTION = "net.customware.license.atlassian.restriction.UserCountRestriction";

    // End String Literals

    /**
     * Event names tracked when a license is installed or removed.
     */
    public static final String STARTED = "started";
    public static final String REMOVED = "removed";


    /**
     * Created on first use by getLicenseManager and kept for the life of this action instance;
     * retrieveSRLicenseInfo reads this field directly, and each of its callers has already gone
     * through getLicenseManager (doInstall, or getLicenseEventKey evaluated as an argument).
     */
    private LicenseManager licenseManager = null;
    private final AnalyticsService analyticsService;
    private final ConfluenceDataEventService confluenceDataEventService;
    private final PluginLicenseManager pluginLicenseManager;
    private final ServletActionContextCompatManager servletActionContextCompatManager;
    /**
     * Bound from request parameters; execute only tests whether each is non-null and ignores its
     * value.
     */
    private String install;
    private String uninstall;
    /**
     * Pasted license, expected as Base64 text; used only when no file was uploaded.
     */
    private String licenseText;

    protected AbstractLicenseAction(ServletActionContextCompatManager servletActionContextCompatManager,
                                    AnalyticsService analyticsService, PluginLicenseManager pluginLicenseManager,
                                    ConfluenceDataEventService confluenceDataEventService) {
        this.servletActionContextCompatManager = servletActionContextCompatManager;
        this.analyticsService = analyticsService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.confluenceDataEventService = confluenceDataEventService;
    }

    public String execute()
    {
        // Uninstall is tested first, so a request carrying both parameters only uninstalls.
        if (uninstall != null)
        {
            return doUninstall();
        }
        else if (install != null)
        {
            return doInstall();
        }
        else {
            return "input";
        }
    }

    public abstract String getPluginName();

    public abstract String getEulaPath();

    public abstract String getDocumentationURL();

    public abstract boolean isLicenseValid();

    /**
     * Returned as Object so doInstall can cast it to whichever multipart wrapper the running
     * Confluence version provides.
     */
    public Object useActionContextForRequest() {
        return servletActionContextCompatManager.getRequest();
    }

    public LicenseContent getLicenseContent()
    {
        try
        {
            // verify throws both when no license is installed and when the license fails its
            // checks; null stands for either case in the getters below.
            return getLicenseManager().verify();
        }
        catch (Exception e)
        {
            // Probably invalid
            return null;
        }
    }

    public String getLicenseHolder()
    {
        LicenseContent content = getLicenseContent();
        return content == null ? null : LicenseUtils.formatX500Principal(content.getHolder());
    }

    public String getLicenseIssuer()
    {
        LicenseContent content = getLicenseContent();
        return content == null ? null : LicenseUtils.formatX500Principal(content.getIssuer());
    }

    public int getLicenseExpiring()
    {
        LicenseContent lc = getLicenseContent();
        // A missing license and a license without an end date both count as never expiring.
        if (lc == null || lc.getNotAfter() == null) { return Integer.MAX_VALUE; }
        long now = System.currentTimeMillis();
        long expires = lc.getNotAfter().getTime();

        // Whole days, truncated toward zero: 36 hours left gives 1, and a license that expired 12
        // hours ago still gives 0 rather than -1.
        return (int) ((expires - now) / MILLIS_PER_DAY);
    }

    public String getInstall()
    {
        return install;
    }

    @ParameterSafe
    public void setInstall(String upload)
    {
        install = upload;
    }

    public String getUninstall()
    {
        return uninstall;
    }

    @ParameterSafe
    public void setUninstall(String uninstall)
    {
        this.uninstall = uninstall;
    }

    public String getWebItemLinkKey() {
        // Strips everything up to "plugins/" and everything from an optional "!" plus "/license"
        // onward; "/confluence/plugins/foo/license.action" becomes "foo-license".
        return servletActionContextCompatManager.getRequest().getRequestURI().replaceAll(".*plugins\\/|(!?)\\/license.*", "") + "-license";
    }

    public String getAbsoluteEulaPath() {
        String eulaPath = getEulaPath();
        // Only paths beginning with "/" get the base URL prepended; full URLs and null are
        // returned as is.
        if (eulaPath != null && eulaPath.startsWith("/")) {
            eulaPath = getGlobalSettings().getBaseUrl() + eulaPath;
        }
        return eulaPath;
    }

    public String getPluginKey() {
        Plugin pluginKey = pluginAccessor.getPlugin(getPluginName());
        return pluginKey.getKey();
    }

    public String getLicenseText()
    {
        return licenseText;
    }

    @ParameterSafe
    public void setLicenseText(String licenseText)
    {
        this.licenseText = licenseText;
    }

    protected LicenseManager getLicenseManager()
    {
        // Caches the first non-null manager, so createLicenseManager normally runs once per action
        // instance.
        if (licenseManager == null)
        {
            licenseManager = createLicenseManager();
        }
        return licenseManager;
    }

    protected abstract LicenseManager createLicenseManager();

    private String doUninstall()
    {
        try
        {
            this.getLicenseManager().uninstall();
            // Reached only if uninstall did not throw; on failure the exception's localized
            // message is looked up as a text key and added as an action error.
            sendAnalyticsServiceRocketLicense(getLicenseEventKey(REMOVED), pluginLicenseManager.getPluginKey());
            return SUCCESS;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            addActionError(getText(e.getLocalizedMessage()));
            return ERROR;
        }
    }

    private String doInstall()
    {
        try
        {
            File file = null;

            // Install license from file upload, falling back to the pasted license text
            if(isConfluence7()) {
                MultiPartRequestWrapper multiPartRequestWrapper = (MultiPartRequestWrapper) useActionContextForRequest();
                File[] licenseFiles = multiPartRequestWrapper.getFiles("licenseFile");
                // With no uploaded file, falls back to the pasted text; null from
                // createTempLicenseFile means the text was blank and an action error is already
                // recorded.
                if (licenseFiles == null || licenseFiles.length < 1 || licenseFiles[0] == null) {
                    file = createTempLicenseFile();
                    if (file == null) {
                        return "error";
                    }
                } else {
                    file = licenseFiles[0];
                }
            } else {
                PluginHttpRequestWrapper pluginHttpRequestWrapper = (PluginHttpRequestWrapper) useActionContextForRequest();
                // The intermediate (Object) cast lets the compiler accept the cast to the Struts
                // wrapper; a request of another type raises ClassCastException, which the catch
                // turns into ERROR.
                org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper multiPartRequest = (org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper) (Object) pluginHttpRequestWrapper.getRequest();
                UploadedFile[] licenseFiles = multiPartRequest.getFiles("licenseFile");
                if (licenseFiles == null || licenseFiles.length < 1 || licenseFiles[0] == null) {
                    file = createTempLicenseFile();
                    if (file == null) {
                        return "error";
                    }
                } else {
                    file = (File) licenseFiles[0].getContent();
                }
            }


            LicenseManager manager = getLicenseManager();
            // install throws on a rejected license, so the analytics calls and file deletion below
            // run only after a successful install.
            manager.install(file);

            // Runs after install so that retrieveSRLicenseInfo reads the newly installed license.
            sendIdentification(pluginLicenseManager.getPluginKey());

            sendAnalyticsServiceRocketLicense(getLicenseEventKey(STARTED), pluginLicenseManager.getPluginKey());

            // Delete the license file once installed
            if (file != null)
            {
                // Deletes whichever file was installed, the uploaded one included, not just a temp
                // file.
                file.delete();
            }
            return SUCCESS;
        }
        catch (Exception e)
        {
            // The exception message is tried as a resource key; a MissingResourceException falls
            // back to getMessage.
            try {
                addActionError(getText(e.getLocalizedMessage()));
                e.printStackTrace();
            }catch (MissingResourceException resourceError) {
                addActionError(getText(e.getMessage()));
            }
            return ERROR;
        }
    }

    private File createTempLicenseFile() throws IOException {
        // Null or whitespace-only text yields an action error and null instead of an empty key
        // file.
        if (StringUtils.isNotBlank(licenseText))
        {
            File file = File.createTempFile("plugin_", ".key");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The text is taken as US-ASCII bytes and Base64-decoded, so the file holds the
                // binary license key; try-with-resources closes the stream before the file is
                // returned.
                out.write(Base64.decodeBase64(licenseText.getBytes(StandardCharsets.US_ASCII)));
            }
            return file;
        } else {
            addActionError(getText("license.error.licenseRequired"));
            return null;
        }
    }

    private void sendIdentification(String pluginKey) {
        // Sent only when analytics is enabled for this plugin key and the instance is not in dev
        // mode, the same gate that sendAnalyticsServiceRocketLicense uses.
        if (analyticsService.isAnalyticsEnabled(pluginKey) && !isDevMode()) {
            String addonName = getPluginNamefromPluginKey(pluginKey);
            // Keys embed the add-on name, so for "composition" the type goes under
            // "apps_composition_license_type".
            analyticsService.sendIdentification(confluenceDataEventService.getIdentificationData(ImmutableMap.<String, Object>builder()
                            .put("apps_" + addonName + "_license_marketplace", "sr")
                            .put("apps_" + addonName + "_license_type", retrieveSRLicenseInfo(LICENSE_TYPE))
                            .put("apps_" + addonName + "_license_expiry_date", retrieveSRLicenseInfo(END_DATE))
                            .build()),
                    new LicenseEventData());
        }
    }

    private boolean isConfluence7() {
        return GeneralUtil.getVersionNumber().startsWith("7");
    }

    private void sendAnalyticsServiceRocketLicense(String licenseEvent, String pluginKey) {
        if (analyticsService.isAnalyticsEnabled(pluginKey) && !isDevMode()) {
            ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.<String, Object>builder();
            mapBuilder.put(APPS_LICENSE_MARKETPLACE, "sr")
                    .put(ConfluenceDataEventServiceImpl.ADDON_INFO.APP_LICENSE_TIER.toString(), retrieveSRLicenseInfo(TIER))
                    .put(ConfluenceDataEventServiceImpl.ADDON_INFO.APP_LICENSE_TYPE.toString(), retrieveSRLicenseInfo(LICENSE_TYPE))
                    .put(ConfluenceDataEventServiceImpl.ADDON_INFO.APP_LICENSE_STARTDATE.toString(), retrieveSRLicenseInfo(START_DATE))
                    .put(ConfluenceDataEventServiceImpl.ADDON_INFO.APP_LICENSE_ENDDATE.toString(), retrieveSRLicenseInfo(END_DATE));
            analyticsService.sendTracking(licenseEvent,
                    confluenceDataEventService.getEventData(mapBuilder.build(), pluginKey),
                    new LicenseEventData());
        }
    }

    private Object retrieveSRLicenseInfo(String key) {
        try {
            // Verifies again for every key, so one tracking event verifies the license four times.
            LicenseContent licenseContent = licenseManager.verify();
            switch (key) {
                case START_DATE:
                    return licenseContent.getNotBefore();
                case END_DATE:
                    return licenseContent.getNotAfter();
                case TIER:
                    // The tier is whatever the extra map holds under the user-count key, or null
                    // if that key is absent.
                    final Map<String, Object> map = (HashMap) licenseContent.getExtra();
                    return map.get(ATLASSIAN_LICENSE_RESTRICTION_USER_COUNT_RESTRICTION);
                case LICENSE_TYPE:
                    return DualLicenseHelper.isEvaluation(licenseManager) ? EVALUATION : COMMERCIAL;
                default:
                    return NOT_AVAILABLE;
            }
        } catch (Exception e) {
            // Any failure, including an unverifiable license, maps to "n/a", so the event is still
            // sent with placeholder values.
            return NOT_AVAILABLE;
        }
    }

    private String getLicenseEventKey(final String eventName) {
        String pluginName = getPluginNamefromPluginKey(pluginLicenseManager.getPluginKey());
        // evaluation licenses send the evaluation event
        if (DualLicenseHelper.isEvaluation(getLicenseManager())) {
            return pluginName + LICENSE_EVALUATION + eventName;
        } else {
            // if the license has been verified, its a servicerocket commercial
            // otherwise send other
            if (DualLicenseHelper.isSRLicenseVerified(getLicenseManager())) {
                return pluginName + LICENSE_COMMERCIAL + eventName;
            } else {
                return pluginName + LICENSE_OTHER + eventName;
            }
        }
    }

    private String getPluginNamefromPluginKey(final String pluginKey) {
        // Takes the last dot-separated segment: "com.example.composition" gives "composition".
        final List<String> strings = Splitter.on('.').splitToList(pluginKey);
        String addonName = "servicerocket.addon";
        if (strings.size() > 0) {
            addonName = strings.get(strings.size() - 1);
        }
        // A last segment of "lite" (in any case) is reported as "pathways.lite"; every other name
        // passes through unchanged.
        return LITE.equalsIgnoreCase(addonName) ? PATHWAYS_LITE : addonName;
    }
}
