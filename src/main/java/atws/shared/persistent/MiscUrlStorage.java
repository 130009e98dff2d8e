/*
 * Holds the named URLs and flags that the server sends, in a plain-format MessageHolder that is
 * written out with serialize and read back with decode. The static accessors do not read this
 * instance. They call getMiscUrl on the SharedPersistentStorage singleton, and they choose a key
 * by build flavour (impact, global trader, debug build) and by whether AppConfig syncs misc URLs
 * over REST. The demo checks compare stored values such as "demo" or "wbdemo" with fixed words.
 * putUrls replaces the whole map while holding the map's lock and also passes any "log_upload"
 * entry to AppConfig.
 */
package atws.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import control.AllowedFeatures;
import control.ConnectionController;
import encoding.Encodable;
import encoding.MessageHolder;
import encoding.PersistentItem;
import text.StringUtils;
import utils.Logger2;

/**
 * MiscUrls storage.
 */
public class MiscUrlStorage implements PersistentItem, Encodable {
    // Map of url names to urls.
    public final MessageHolder urls = new MessageHolder() {
        @Override
        public MessageFormat getFormat() {
            return PLAIN_FORMAT;
        }
    };

    public static String getContinueApplicationUrl() {
        return getMiscUrl("continue_application");
    }

    public static String getFaqUrl() {
        return getMiscUrl("faq_tag");
    }

    /**
     * @return Gstat bulletin API url.
     */
    public static String getGstatUrl() {
        final String url = getMiscUrl("gstat_maintenance");
        // Uses the built-in bulletin endpoint when the stored value is null or empty.
        return !StringUtils.isNotEmpty(url) ? "https://api.acme.example/v1/gstat/bulletins" : url;
    }

    public static String getMiscUrl(String key) {
        // Stays null when the singleton is missing, after logging the error, so callers must
        // handle null.
        String result = null;
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            result = storage.getMiscUrl(key);
        } else {
            Logger2.err("MiscUrlStorage#getMiscUrlFromStorage(String key): SharedPersistentStorage is not initialized");
        }
        return result;
    }

    public static String getBrokerAuthUrl() {
        return getMiscUrl("ibroker_auth");
    }

    public static boolean isEmailDemo() {
        boolean result = false;
        // Direct demo always takes precedence, so both e-mail and password demo report false while
        // it is on.
        if (!isDirectDemo()) {
            final String demo = getMiscUrl("demo");
            // Example: demo = "pwd" on a debug build, not direct, makes this true through
            // isPasswordDemo.
            result = Logger2.areEqual(demo, "email") || MiscUrlStorage.isPasswordDemo();
        }
        return result;
    }

    /** The server's demo mode is on: demo users log in by e-mail. */
    public static boolean isActive() {
        return isEmailDemo();
    }

    public static boolean isPasswordDemo() {
        boolean result = false;
        if (!isDirectDemo()) {
            final String demo = getMiscUrl("demo");
            // A password demo also requires a debug build; the "pwd" value alone is not enough.
            result = ConnectionController.isDebugBuild() && Logger2.areEqual(demo, "pwd");
        }
        return result;
    }

    public static boolean isMaxUser63() {
        return Logger2.areEqual(getMiscUrl("maxuser"), "63");
    }

    public static boolean isDirectDemo() {
        // Both the stored "direct" value and a debug build are needed.
        return isDemoDirect() && ConnectionController.isDebugBuild();
    }

    public static boolean isDemoDirect() {
        // The key depends on REST sync: "demo" when it is on, "wbdemo" when it is off.
        return Logger2.areEqual(getMiscUrl(AppConfig.instance.isMiscUrlsRestSync() ? "demo" : "wbdemo"), "direct");
    }

    public static String getBaseUrl() {
        return AppConfig.instance.getLogUploadUrl();
    }

    public static String getPassResetUrl() {
        if (AppConfig.instance.isMiscUrlsRestSync()) {
            return getMiscUrl("pass_reset");
        } else {
            // Without REST sync the first flag that matches picks the key: impact (not global),
            // then global trader, then debug build. Example: a global-trader build gives
            // "pass_reset_gt".
            String this_key = "pass_reset";
            if (AllowedFeatures.isImpactNotGlobal()) {
                this_key = "pass_reset_impact";
            } else if (AllowedFeatures.isGlobalTrader()) {
                this_key = "pass_reset_gt";
            } else if (ConnectionController.isDebugBuild()) {
                this_key = "pass_reset_wb";
            }
            return getMiscUrl(this_key);
        }
    }

    public static String getPromoUrl() {
        if (AppConfig.instance.isMiscUrlsRestSync()) {
            return getMiscUrl("promo");
        } else {
            // Same precedence as the password reset key, but debug builds have no key of their own
            // here.
            String this_key = "promotion_atws";
            if (AllowedFeatures.isImpactNotGlobal()) {
                this_key = "promotion-imp";
            } else if (AllowedFeatures.isGlobalTrader()) {
                this_key = "promotion-gt";
            }
            return getMiscUrl(this_key);
        }
    }

    public static String getSignUpUrl() {
        if (AppConfig.instance.isMiscUrlsRestSync()) {
            return getMiscUrl("sign_up");
        } else {
            // An impact (not global) build takes precedence over global trader, and all other
            // builds use the plain key.
            String this_key = "sign_up";
            if (AllowedFeatures.isImpactNotGlobal()) {
                this_key = "sign_up_impact";
            } else if (AllowedFeatures.isGlobalTrader()) {
                this_key = "sign_up_gt";
            }
            return getMiscUrl(this_key);
        }
    }

    public static String getWhyUsUrl() {
       return getMiscUrl("whyib");
    }

    @Override
    public String serialize() {
        return urls.encode();
    }

    @Override
    public void decode(String miscUrls) {
        urls.decode(miscUrls);
    }

    /**
     * Returns url stored under the given name.
     *
     * @param urlName    url parameter name
     */
    public String getUrlString(String urlName) {
        // Any stored object is turned into text with toString, and an empty result comes back as
        // null.
        Object url = urls.get(urlName);
        if (url != null) {
            url = url.toString();
        }
        return StringUtils.nullIfEmpty((String) url);
    }

    public void logUrls() {
        Logger2.log("MiscUrlStorage urls:\n" + serialize(), true);
    }

    public Map copyUrls() {
        // Copies the map while holding its lock, so a concurrent putUrls cannot change the map
        // during the copy.
        synchronized (urls) {
            return new HashMap(urls);
        }
    }

    public void putUrls(Map urlsMap) {
        // A null or empty map is ignored, and the current URLs stay as they are.
        if (urlsMap != null && urlsMap.size() != 0) {
            synchronized (urls) {
                // The log upload URL goes to AppConfig before the map is replaced.
                if (urlsMap.containsKey("log_upload")) {
                    AppConfig.instance.setLogUploadUrl((String) urlsMap.get("log_upload"));
                }
                // Clearing first means that any key missing from the new map is dropped and not
                // kept.
                urls.clear();
                urls.putAll(urlsMap);
            }
            logUrls();
        }
    }



    /**
     * Returns the direct password reset url, falling back to the default one.
     *
     * @return password reset url
     */
    public String getPassResetDirUrl() {
        // Reads through the shared storage singleton. A null or whitespace-only value falls back
        // to the default reset URL.
        String url = getMiscUrl("pass_reset_dir");
        if (!StringUtils.isNotBlank(url)) {
            url = getDefaultPassResetUrl();
        }
        return url;
    }

    /**
     * Method returns default password reset url for specific build
     *
     * @return
     */
    public String getDefaultPassResetUrl() {
        // The configured reset key comes first. When it is blank, the build picks a fixed page:
        // global trader first, then impact, then the generic page.
        String url = getPassResetUrl();
        if (!StringUtils.isNotBlank(url)) {
            if (AllowedFeatures.isGlobalTrader()) {
                url = "https://login.acme.example/credential.recovery/login-help?globalt=T";
            } else {
                if (AllowedFeatures.isImpactBuild()) {
                    url = "https://login.acme.example/credential.recovery/login-help?impact=T";
                } else { // all other cases go to lite one
                    url = "https://login.acme.example/Universal/servlet/AccountAccess.PasswordReset";
                }
            }
        }
        return url;
    }

}
