/*
 * Keeps the app's UI language, held in s_appLocale, in step with the saved language settings in
 * AppConfig, the per-app locales in AppCompatDelegate and the system locales. onAppCreate picks a
 * starting locale from the saved and requested language codes. onFirstActivity then reconciles
 * these with AppCompatDelegate and writes the result back to AppConfig. Activity and fragment
 * lifecycle hooks log locale state and, before Android 13, put s_appLocale back on the application
 * resources and the default Locale. The settings preference and LanguageDialog both list entries
 * from languageItems, so a chosen index maps straight back to a LanguageItem. A choice is stored
 * as the requested language and then announced with a dialog.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.LocaleManagerCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import app.navigation.NavigationHub;

import atws.shared.app.BaseTwsPlatform;

import atws.shared.persistent.AppConfig;

import resources.StringIds;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import utils.FeatureDef;
import utils.ListUtils;
import utils.Logger2;

/**
 * Helper utilities to work with language switching in app.
 */
public abstract class LanguageManager {

    // ------------------------ public and protected constants ------------------------
    // language tags
    public    static final LanguageItem autoItem                 = new LanguageItem();
    /**
     * Locale.ENGLISH has an empty country, so this item's language-and-country code is just "en".
     */
    public    static final LanguageItem englishItem             = new LanguageItem(Locale.ENGLISH);
    public    static final LanguageItem germanItem              = new LanguageItem(Locale.GERMAN);
    public    static final LanguageItem spanishItem             = new LanguageItem("es");
    public    static final LanguageItem frenchItem              = new LanguageItem(Locale.FRENCH);
    public    static final LanguageItem italianItem             = new LanguageItem(Locale.ITALIAN);
    public    static final LanguageItem russianItem             = new LanguageItem("ru");
    public    static final LanguageItem dutchItem               = new LanguageItem("nl");
    /**
     * The builder keeps zh and CN and adds the Hans script, so the code is "zh_CN" and the display
     * name comes from the script rather than the full locale.
     */
    public    static final LanguageItem simplifiedChineseItem   = new LanguageItem(new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setScript("Hans").build());
    /**
     * Built the same way with the Hant script, this gives the code "zh_TW".
     */
    public    static final LanguageItem traditionalChineseItem  = new LanguageItem(new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setScript("Hant").build());
    public    static final LanguageItem japaneseItem            = new LanguageItem(Locale.JAPANESE);
    public    static final LanguageItem hebrewItem              = new LanguageItem(new Locale("iw"));
    public    static final LanguageItem arabicItem              = new LanguageItem(new Locale("ar"));
    public    static final LanguageItem hungarianItem           = new LanguageItem("hu");
    public    static final LanguageItem portugueseItem          = new LanguageItem("pt");

    /**
     * The list's order is the order of entries in the preference and in LanguageDialog, so a
     * selected index is an index into this list. autoItem must stay at index 0: lookups that skip
     * it start at 1, and fallbacks use index 0 to mean automatic.
     */
    public static final List languageItems = new ArrayList<>(Arrays.asList(
            autoItem,
            englishItem,
            germanItem,
            spanishItem,
            frenchItem,
            italianItem,
            russianItem,
            dutchItem,
            simplifiedChineseItem,
            traditionalChineseItem,
            japaneseItem,
            portugueseItem,
            hebrewItem,
            arabicItem
    ));

    static {
        // Hungarian is added only when the feature is on, and always at the end, so indexes of the
        // earlier entries don't change.
        if (FeatureDef.isHungarianEnabled()) {
            languageItems.add(hungarianItem);
        }
    }

    /**
     * The last per-app locale that onAppConfigurationChanged acted on, so the same change is not
     * handled twice.
     */
    public static Locale lastAppLocale; // used on Android 13+ to detect language changes
    /**
     * The locale the app is shown in, which most getters here read. It starts as the JVM default
     * and is set by onAppCreate and onFirstActivity.
     */
    public static Locale s_appLocale = Locale.getDefault();
    /**
     * The first system locale whose language is in languageItems, or English if none is. It is set
     * only in onAppCreate and stays null before that.
     */
    public static Locale systemLocale; // system language

    /**
     * One selectable language: a locale, or null for automatic, plus the code and display name
     * derived from it.
     */
    public static class LanguageItem {
        public final String m_languageCode;
        public final Locale m_locale;
        public final String m_displayName;
        public final String m_country;

        public LanguageItem() {
            this((Locale) null);
        }

        public LanguageItem(String language) {
            this(new Locale(language));
        }

        /**
         * A null locale makes the automatic entry, with code "*" and no country. For a real locale
         * the code is its language, and the name is written in that same language with the first
         * letter capitalised, e.g. GERMAN gives "Deutsch". When the locale has a script, the
         * script's own name is shown instead.
         */
        public LanguageItem(Locale locale) { // null means automatic language
            m_locale = locale;
            if (m_locale == null) {
                m_languageCode = "*";
                m_displayName = "Automatic";
                m_country = null;
                return;
            }
            m_languageCode = m_locale.getLanguage();
            m_country = locale.getCountry();
            String settingName = locale.getScript().isEmpty() ? m_locale.getDisplayName(m_locale) : m_locale.getDisplayScript(m_locale);
            m_displayName = Character.toUpperCase(settingName.charAt(0)) + settingName.substring(1);
        }

        /**
         * Gives "zh" + "CN" → "zh_CN". A null or empty country leaves only the language, e.g.
         * "en".
         */
        public static String joinLanguageAndCountry(String languageCode, String country) {
            return languageCode + (StringUtils.isEmpty(country) ?  "" : "_" + country);
        }

        public String getDisplayName() {
            return m_displayName;
        }

        public String getLanguageAndCountry() {
            return joinLanguageAndCountry(m_languageCode, m_country);
        }

        public String getLanguageCode() {
            return m_languageCode;
        }

        public Locale getLocale() {
            return m_locale;
        }

        @Override
        public String toString() {
            return "LanguageItem["
                    + "language=" + m_languageCode
                    + ", country=" + m_country
                    + ", displayName=" + m_displayName
                    + "]";
        }
    }

    // ------------------------ public/protected methods ------------------------

    /**
     * Called when the application configuration changes.
     */
    public static void onAppConfigurationChanged(Application baseActivity) {
        // Logs the locales of the application's contexts and the current global locale state
        // before anything is compared.
        logContextLocales("TwsApp.onConfigurationChanged", baseActivity, baseActivity.getBaseContext(), baseActivity.getApplicationContext(), baseActivity);
        logLocaleState("TwsApp.onConfigurationChanged");
        // isLoggingEnabled returns true, so the detail line below is logged on every call.
        boolean isLoggingEnabled = isLoggingEnabled();
        Locale obtainAppLocale = getApplicationLocale();
        // A change means the per-app locale, or the default list when there is none, no longer
        // matches the locale the app is showing. s_appLocale itself is not updated here.
        boolean localeChanged = !StringUtils.objectsEqual(s_appLocale, obtainAppLocale);
        if (localeChanged || isLoggingEnabled) {
            Configuration cfg = baseActivity.getResources().getConfiguration();
            Logger2.log("onTwsAppConfigurationChanged applicationContext.locales:" + cfg.getLocales() + " s_appLocale=" + s_appLocale + "; obtainAppLocale=" + obtainAppLocale
                    + "; localeChanged=" + localeChanged, true);
        }
        if (localeChanged) {
            // Only on Android 13 and later. There the system can change the per-app language from
            // outside, so the running app has to react.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The check against lastAppLocale means a repeat notification for the same new
                // locale does nothing.
                if (!StringUtils.objectsEqual(lastAppLocale, obtainAppLocale)) {
                    lastAppLocale = obtainAppLocale;
                    final boolean b = BaseTwsPlatform.isInBackgroundMode();
                    Logger2.debug("NewApi: locale change detected: s_appLocale=" + s_appLocale + " => obtainAppLocale=" + obtainAppLocale + "; inBackgroundMode=" + b);
                    // In the background the app is shut down through the platform, if one exists,
                    // instead of showing UI.
                    if (b) {
                        final BaseTwsPlatform baseTwsPlatform = BaseTwsPlatform.instance();
                        Logger2.debug("killing application. baseTwsPlatform=" + baseTwsPlatform);
                        if (baseTwsPlatform != null) {
                            baseTwsPlatform.killApplication(true, true, false);
                        }
                    } else {
                        final Activity topActivity = NavigationHub.getCurrentActivity();
                        Logger2.debug("show language change dialog. topActivity=" + topActivity);
                        if (topActivity != null) {
                            final String displayName = obtainAppLocale.getDisplayName();
                            final Bundle dialogParams = new Bundle();
                            dialogParams.putString("LANGUAGE_NAME", displayName);
                            // Dialog id 218 is shown on the top activity, with the new locale's
                            // name in LANGUAGE_NAME. displayLanguageNameDialog uses the same id
                            // and key.
                            topActivity.showDialog(218, dialogParams);
                        }
                    }
                }
            }
        }
    }

    public static void onAppCreate(Application baseActivity) {
        logContextLocales("onTwsAppCreate", baseActivity, baseActivity.getBaseContext(), baseActivity.getApplicationContext(), baseActivity);
        logLocaleState("onTwsAppCreate");
        Locale betterSystemLocale = null;
        // Looks for the first system locale whose language is in languageItems. If the system list
        // is empty, the default list is scanned instead, and English is used when nothing matches.
        LocaleListCompat systemLocales = LocaleManagerCompat.getSystemLocales(baseActivity);
        Log.d("aTws", "systemLocales=" + systemLocales);
        if (systemLocales.isEmpty()) {
            systemLocales = LocaleListCompat.getDefault();
        }
        for (int i = 0, n = systemLocales.size(); i < n; ++i) {
            Locale sysLocale = systemLocales.get(i);
            if (!isUnsupportedLocale(sysLocale)) {
                betterSystemLocale = sysLocale;
                Log.d("aTws", " supported systemLocale=" + betterSystemLocale);
                break;
            }
        }
        if (betterSystemLocale == null) {
            betterSystemLocale = Locale.ENGLISH;
        }
        Log.d("aTws", "betterSystemLocale=" + betterSystemLocale);
        systemLocale = betterSystemLocale;
        String configLanguage = AppConfig.instance.getLanguage();
        // An empty saved language is stored as "*", so later comparisons always see a value.
        if (StringUtils.isEmpty(configLanguage)) {
            configLanguage = "*";
            AppConfig.instance.setLanguage(configLanguage);
        }

        // Read before Locale.setDefault below, so it is the default the process started with.
        Locale appStartupLocale = Locale.getDefault();

        String languageRequested = AppConfig.instance.getRequestedLanguage();
        Log.d("aTws", "systemLocale: " + systemLocale + ", appStartupLocale=" + appStartupLocale + "; configLanguage: " + configLanguage + "; requestedLanguage=" + languageRequested);
        String appLanguage = configLanguage;
        if (!StringUtils.isEmpty(languageRequested)) {
            // On Android 13 and later, a requested language equal to the saved one is not trusted:
            // the system may have changed the per-app language. A default list the same size as
            // the system list is treated as automatic. Otherwise the startup default locale is
            // used, e.g. a startup locale of fr_FR gives "fr".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && StringUtils.stringsEqual(languageRequested, configLanguage)) {
                if (LocaleList.getDefault().size() == systemLocales.size()) {
                    appLanguage = "*";
                } else {
                    appLanguage = toLanguageCode(appStartupLocale);
                }
            } else {
                appLanguage = languageRequested;
            }
        }

        Log.d("aTws", "calculated appLanguage=" + appLanguage);

        Locale appLocale = null;
        if (!StringUtils.stringsEqual(appLanguage, "*")) {
            // Starts at 1 to skip autoItem. The match is on the language-and-country code, so
            // "zh_TW" selects the Traditional Chinese item, and any code not in the list falls
            // back to English.
            for (int i = 1, n = languageItems.size(); i < n; ++i) {
                LanguageItem languageItem = (LanguageItem) languageItems.get(i);
                if (StringUtils.stringsEqual(languageItem.getLanguageAndCountry(), appLanguage)) {
                    Log.d("aTws", " got supported language, setting language " + languageItem + " ...");
                    appLocale = languageItem.getLocale();
                    break;
                }
            }
            if (appLocale == null) {
                appLocale = Locale.ENGLISH;
            }
        } else {
            // betterSystemLocale is already either supported or English, so this check keeps it as
            // it is.
            if (isUnsupportedLocale(betterSystemLocale)) {
                appLocale = Locale.ENGLISH;
            } else {
                appLocale = betterSystemLocale;
            }
        }
        s_appLocale = appLocale;
        Log.d("aTws", " set Locale to appLocale=" + appLocale);
        try {
            // An error here is only logged; the configuration below is updated anyway.
            Locale.setDefault(s_appLocale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + s_appLocale + ") error: " + e, e);
        }

        Resources baseActivityRes = baseActivity.getResources();
        Configuration cfg = baseActivityRes.getConfiguration();
        // Both the locale and the layout direction are set, so right-to-left languages such as
        // Arabic or Hebrew also mirror the layout.
        cfg.setLocale(s_appLocale);
        cfg.setLayoutDirection(s_appLocale);
        baseActivityRes.updateConfiguration(cfg, null);
    }

    public static void onActivityCreate(Activity activity) {
        logActivityEvent(activity, "onCreate");
    }

    /**
     * Saves "en" as both the saved and the requested language, then sets English as the per-app
     * locale through AppCompatDelegate.
     */
    public static void resetToEnglish(Context baseActivity) {
        final LanguageItem languageItem = englishItem;
        final String newLanguageCode = languageItem.getLanguageAndCountry();
        AppConfig.instance.setLanguage(newLanguageCode);
        AppConfig.instance.setRequestedLanguage(newLanguageCode);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(languageItem.getLocale()));
    }

    public static String loadLanguagePreference(final ListPreference preference) {
        final String newLanguage = AppConfig.instance.getRequestedLanguage();
        setupLanguagePreference(preference, newLanguage);
        return newLanguage;
    }

    /**
     * Entries and values come from languageItems in the same order. An unknown language, or "*",
     * selects index 0, the automatic entry, and the summary shows that entry's name.
     */
    public static void setupLanguagePreference(ListPreference languagePref, final String language) {
        final String[] entryCaptions = getLanguageNames();
        languagePref.setEntries(entryCaptions);
        final String[] entryValues = getLanguageCodes();
        languagePref.setEntryValues(entryValues);
        int entryIndex = ListUtils.indexOfElement(entryValues, language);
        if (entryIndex < 0) {
            entryIndex = 0;
        }
        if (StringUtils.stringsEqual(language, "*")) {
            entryIndex = 0;
        }
        languagePref.setValueIndex(entryIndex);
        languagePref.setSummary(entryCaptions[entryIndex]);
    }

    /**
     * Builds the dialog and shows it at once, so m_dialog is set before any item is chosen.
     */
    public static LanguageDialog createLanguageDialog(final Activity activity) {
        LanguageDialog languageDialog = new LanguageDialog((Activity) activity);
        languageDialog.showDialog();
        return languageDialog;
    }

    public static void showLanguageNameDialog(final Activity activity, final String displayName) {
        // Posted to the UI thread, so it can be called from any thread.
        activity.runOnUiThread(() -> displayLanguageNameDialog(displayName, activity));
    }

    /**
     * Only the requested language is saved here; the saved language is left for onFirstActivity or
     * onAppCreate to reconcile. Choosing the language that is already requested does nothing. With
     * a preference, the value shown is reloaded from AppConfig and the dialog names that value.
     */
    public static void onLanguageSelected(final String languageCode, final Activity activity, final ListPreference languagePref) {
        final String languageCurrent = AppConfig.instance.getLanguage();
        String languageRequested = AppConfig.instance.getRequestedLanguage();
        Logger2.info("LANG selected " + languageCode + "; language=" + languageCurrent + "; languageRequested=" + languageRequested);
        if (!StringUtils.stringsEqual(languageRequested, languageCode)) {
            AppConfig.instance.setRequestedLanguage(languageCode);
            languageRequested = languageCode;
            if (languagePref != null) {
                languageRequested = loadLanguagePreference(languagePref);
            }
            final String displayName = findLanguageItem(languageRequested).getDisplayName();
            showLanguageNameDialog(activity, displayName);
        }
    }

    public static List getLanguageItems() {
        return languageItems;
    }

    /**
     * A single-choice dialog over languageItems, starting on the requested language or on
     * automatic when that language isn't listed.
     */
    public static class LanguageDialog extends AlertDialog.Builder {
        /**
         * Set only by showDialog. dismissDialog and selectLanguage need showDialog to have run
         * first.
         */
        public AlertDialog m_dialog;

        public LanguageDialog(final Activity activity) {
            super((Context) activity);
            setTitle(StringIds.language);
            final String languageRequested = AppConfig.instance.getRequestedLanguage();
            final String[] entryValues = getLanguageCodes();
            int entryIndex = ListUtils.indexOfElement(entryValues, languageRequested);
            if (entryIndex < 0) {
                entryIndex = 0;
            }
            setSingleChoiceItems(
                    getLanguageNames(),
                    entryIndex,
                    (dialog, which) -> {
                        onItemClick(activity, dialog, which);
                    });
            // Cancel only closes the dialog; the requested language stays unchanged.
            setNegativeButton(StringIds.cancel, LanguageDialog::onCancelClick);
        }

        private static void onCancelClick(final DialogInterface dialog, int which) {
            dialog.cancel();
        }

        public void dismissDialog() {
            m_dialog.dismiss();
        }

        public final void onItemClick(final Activity activity, final DialogInterface dialog, int which) {
            selectLanguage(activity, which);
        }

        public final void selectLanguage(final Activity activity, int which) {
            // which is the position in getLanguageNames(), which has the same order as
            // languageItems.
            LanguageItem languageItem = (LanguageItem) getLanguageItems().get(which);
            final String languageAndCountry = languageItem.getLanguageAndCountry();
            Logger2.log("User selected: languageAndCountry = " + languageAndCountry + ", name=" + languageItem.getDisplayName(), true);
            // No preference is passed, so no summary is refreshed; onLanguageSelected saves the
            // choice and shows the language-name dialog.
            LanguageManager.onLanguageSelected(languageAndCountry, activity, null);
            m_dialog.dismiss();
        }

        public void showDialog() {
            m_dialog = show();
        }
    }

    // Before Android 13, restores the app locale on the application resources and the default locale
    public static void checkLocaleMix(Object object) {
        // From Android 13 the locale is managed per app through AppCompatDelegate, so nothing is
        // restored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ;
        }
        final Resources appContextResources = NavigationHub.getPortfolioIntents().applicationContext().getResources();
        final Configuration appContextCfg = appContextResources.getConfiguration();
        final Locale appContextLocale = appContextCfg.locale;
        // If anything reset the application context's locale, it is set back to s_appLocale,
        // together with its layout direction.
        if (!StringUtils.objectsEqual(appContextLocale, s_appLocale)) {
            Logger2.debug("locale mix: appContextLocale=" + appContextLocale + "; restore to s_appLocale=" + s_appLocale + " on " + object);
            appContextCfg.setLocale(s_appLocale);
            appContextCfg.setLayoutDirection(s_appLocale);
            appContextResources.updateConfiguration(appContextCfg, null);
        }
        final Locale defLocale = Locale.getDefault();
        // The JVM default is restored too, so locale-aware formatting follows the app language.
        if (!StringUtils.objectsEqual(defLocale, s_appLocale))  {
            Logger2.debug("locale mix: defLocale=" + defLocale + "; restore to s_appLocale=" + s_appLocale + " on " + object);
            Locale.setDefault(s_appLocale);
        }
    }

    public static boolean isLoggingEnabled() {
        return true;
    }


    /**
     * Returns autoItem for "*". Otherwise it returns the first item whose language code or
     * language-and-country code matches, so "zh" finds Simplified Chinese, which comes before
     * Traditional. Anything unmatched logs a warning and gives English.
     */
    public static LanguageItem findLanguageItem(String languageAndCountryOrAuto) {
        if (StringUtils.stringsEqual(languageAndCountryOrAuto, "*")) {
            return autoItem;
        }
        for (LanguageItem lang : (List<LanguageItem>) languageItems) {
            if (languageAndCountryOrAuto.equals(lang.getLanguageCode())) {
                return lang;
            }
            if (languageAndCountryOrAuto.equals(lang.getLanguageAndCountry())) {
                return lang;
            }
        }
        Logger2.warning("findLanguageItem: not found for language=" + languageAndCountryOrAuto + "; fallback to ENGLISH_LANGUAGE");
        return englishItem;
    }

    public static Pair<String, String> getLocalePair() {
        // First is the app language, second the system language, both in toLanguageCode form.
        // systemLocale must already be set by onAppCreate.
        return new Pair<>(getAppLanguage(), toLanguageCode(systemLocale));
    }

    /** The app's language code (as sent to the server). */
    public static String getLanguage() {
        return getAppLanguage();
    }

    public static String getAppLanguage() {
        return toLanguageCode(getAppLocale());
    }

    public static Locale getAppLocale() {
        return s_appLocale;
    }

    /**
     * Display names in languageItems order, index for index with getLanguageCodes.
     */
    public static String[] getLanguageNames() {
        final int num = languageItems.size();
        String[] arr = new String[num];
        for (int i = 0; i < num; i++) {
            arr[i] = ((LanguageItem) languageItems.get(i)).getDisplayName();
        }
        return arr;
    }

    /**
     * Language-and-country codes in languageItems order. Index 0 is "*" for automatic.
     */
    public static String[] getLanguageCodes() {
        final int num = languageItems.size();
        String[] arr = new String[num];
        for (int i = 0; i < num; i++) {
            arr[i] = ((LanguageItem) languageItems.get(i)).getLanguageAndCountry();
        }
        return arr;
    }

    public static int getLayoutDirection() {
        // Follows s_appLocale, so Arabic or Hebrew give right-to-left.
        return TextUtils.getLayoutDirectionFromLocale(s_appLocale);
    }

    /**
     * True for English, and for any language not in languageItems, since such languages are shown
     * in English.
     */
    public static boolean isDefaultLanguage() {
        String languageCode = getAppLocale().getLanguage();
        return languageCode.equals(Locale.ENGLISH.getLanguage()) ||
                // all unknown languages should fallback to English
                !isSupportedLanguage(languageCode);
    }

    public static boolean isHebrewLocale() {
        String languageCode = getAppLocale().getLanguage();
        return StringUtils.stringsEqual(hebrewItem.getLanguageCode(), languageCode);
    }

    public static boolean isChineseOrJapanese() {
        String languageCode = getAppLocale().getLanguage();
        // Both Chinese items have the language "zh", so either one counts here.
        return StringUtils.stringsEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), languageCode) ||
                StringUtils.stringsEqual(Locale.JAPANESE.getLanguage(), languageCode);
    }

    /**
     * Compares only the bare language code, so a country or script in the argument prevents a
     * match: "de" matches, "zh_CN" doesn't.
     */
    public static boolean isSupportedLanguage(String languageCode) {
        for (LanguageItem lang : (List<LanguageItem>) languageItems) {
            if (languageCode.equals(lang.getLanguageCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no item's language equals the locale's language. The country is ignored, so de_AT
     * counts as supported through German.
     */
    public static boolean isUnsupportedLocale(final Locale sysLocale) {
        boolean isUnsupported = true;
        for (int i = 0, n = languageItems.size(); i < n; ++i) {
            final LanguageItem languageItem = (LanguageItem) languageItems.get(i);
            if (StringUtils.stringsEqual(languageItem.getLanguageCode(), sysLocale.getLanguage())) {
                isUnsupported = false;
                break;
            }
        }
        return isUnsupported;
    }

    /**
     * True only when the saved setting is automatic and the resolved app language is "ar", meaning
     * Arabic came from the system.
     */
    public static boolean isArabicAutomatic() {
        String language = AppConfig.instance.getLanguage();
        String languageAndCountryApp =  LanguageManager.getAppLanguage();
        return StringUtils.stringsEqual("*", language) && arabicItem.getLanguageAndCountry().equals(languageAndCountryApp);
    }

    public static void displayLanguageNameDialog(String displayName, final Activity activity) {
        final Bundle bundle = new Bundle();
        bundle.putString("LANGUAGE_NAME", displayName);
        activity.showDialog(218, bundle);
    }

    /**
     * Only Chinese keeps its country, e.g. zh-Hans-CN gives "zh_CN" and zh-Hant-TW gives "zh_TW",
     * so the two variants stay apart. All other languages give just the language, e.g. de_DE gives
     * "de".
     */
    public static String toLanguageCode(final Locale appLocale) {
        String code;
        String languageCode = appLocale.getLanguage();
        if (StringUtils.stringsEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), languageCode)) {
            code = languageCode + "_" + appLocale.getCountry();
        } else {
            code = languageCode;
        }
        return code;
    }

    public static void logFragmentEvent(Fragment fragment, String name) {
        name = "Fragment." + name;
        // Logs the fragment's context, its activity and the application context, then restores the
        // locale before Android 13.
        LanguageManager.logContextLocales(name, fragment.getContext(), fragment.getActivity(), NavigationHub.getPortfolioIntents().applicationContext(), fragment);
        LanguageManager.logLocaleState(name);
        LanguageManager.checkLocaleMix(fragment);
    }

    public static void onFirstActivity(Context res) {
        final boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        final LocaleList localeList = res.getResources().getConfiguration().getLocales();
        final LocaleListCompat localesComp = LocaleManagerCompat.getSystemLocales(res);
        final Locale def = Locale.getDefault();
        final LocaleListCompat languageSettingsLocales = AppCompatDelegate.getApplicationLocales();
        // An empty per-app list means the language is set to follow the system.
        final boolean appLanguageAutomatic = languageSettingsLocales.isEmpty();
        if (isLoggingEnabled()) {
            LocaleList localeListDef = LocaleList.getDefault();
            Log.e("LangMgr", "====== LanguageManager.onFirstActivity ; isNewApi: " + isNewApi + "(" + Build.VERSION.SDK_INT + ")" +
                    "; systemLocales=" + localesComp +
                    "; AppCompatDelegate.getApplicationLocales=" + languageSettingsLocales +
                    "; isAppLocaleAutomatic=" +appLanguageAutomatic +
                    "; Locale.getDefault=" + def +
                    "; LocaleList.getDefault=" + localeListDef +
                    "; ApplicationContext.locales=" + localeList);
        }

        final String configLanguage = AppConfig.instance.getLanguage();
        String languageRequested = AppConfig.instance.getRequestedLanguage();
        // The language currently set through AppCompatDelegate, written as a code that matches the
        // language-and-country codes in languageItems.
        final String desiredConfigLanguage = appLanguageAutomatic ? "*" : toLanguageCode(languageSettingsLocales.get(0));
        Log.d("aTws", "system Locale: " + systemLocale + ", config language: " + configLanguage + "; requestedLanguage=" + languageRequested + "; appSettingsLanguage=" + desiredConfigLanguage);

        final String appLanguage;
        // On first use the requested language is copied from the saved one and used as is.
        if (StringUtils.isEmpty(languageRequested)) {
            languageRequested = configLanguage;
            AppConfig.instance.setRequestedLanguage(languageRequested);
            appLanguage = languageRequested;
        } else {
            // On Android 13 and later, when requested equals saved, the per-app setting wins,
            // since it may have been changed in system settings. A different requested value is a
            // new choice from inside the app and wins. Before 13 the requested value is always
            // used.
            appLanguage = isNewApi ? (StringUtils.stringsEqual(languageRequested, configLanguage) ? desiredConfigLanguage : languageRequested) : languageRequested;
        }
        Log.d("aTws", "calculated appLanguage=" + appLanguage);

        final boolean isAutomaticLanguage = StringUtils.stringsEqual(appLanguage, "*");
        if (!isAutomaticLanguage) {
            final String systemLanguage = toLanguageCode(systemLocale);
            Log.d("aTws", "systemLanguage=" + systemLanguage + "; configLanguage=" + configLanguage);
            Locale locale = null;

            // Same lookup as in onAppCreate: autoItem is skipped, and an unknown code falls back
            // to English.
            for (int i = 1, n = languageItems.size(); i < n; ++i) {
                final LanguageItem languageItem = (LanguageItem) languageItems.get(i);
                if (StringUtils.stringsEqual(languageItem.getLanguageAndCountry(), appLanguage)) {
                    Log.d("aTws", " got supported language, setting language " + languageItem + " ...");
                    locale = languageItem.getLocale();
                    break;
                }
            }

            if (locale == null) {
                locale = Locale.ENGLISH;
            }

            s_appLocale = locale;

            LocaleListCompat locales = LocaleListCompat.create(locale);

            Log.d("aTws", "locales=" + locales);
            // Sets the per-app locale through AppCompatDelegate, which can make the system
            // re-create activities in the new language.
            AppCompatDelegate.setApplicationLocales(locales);

            final String languageCode = toLanguageCode(s_appLocale);
            // Saved and requested are both set to the resolved code, so the next run sees them
            // equal. E.g. requested "de" with saved "en" ends with both "de" and the change flag
            // set.
            AppConfig.instance.setLanguage(languageCode);
            AppConfig.instance.setRequestedLanguage(languageCode);
            if (StringUtils.notEqual(configLanguage, languageCode)) {
                AppConfig.instance.setLanguageChanged(true); // LanguageManager.onFirstActivity: set language changed to true
            }
        } else {
            // An empty per-app list gives control of the language back to the system.
            final LocaleListCompat locales = LocaleListCompat.getEmptyLocaleList();
            Log.d("aTws", "isAutomaticLanguage: locales=" + locales);
            AppCompatDelegate.setApplicationLocales(locales);

            AppConfig.instance.setLanguage("*");
            AppConfig.instance.setRequestedLanguage("*");
            if (StringUtils.notEqual(configLanguage, "*")) {
                AppConfig.instance.setLanguageChanged(true); // LanguageManager.onFirstActivity: set language changed to true
            }
            // In automatic mode the app language is the supported system locale chosen in
            // onAppCreate.
            s_appLocale = systemLocale;
        }
    }

    public static void logLocaleState(String action) {
        final Locale def = Locale.getDefault();
        final LocaleListCompat localeListApp = AppCompatDelegate.getApplicationLocales();
        final LocaleList localeListCurrent = LocaleList.getDefault();
        Log.i("LangMgr", action + ": defaultLocale=" + def + "; applicationLocales=" + localeListApp + "; defaultLocales=" + localeListCurrent + "; s_appLocale=" + s_appLocale);
    }

    public static void logContextLocales(String action, Context context, Context baseContext, Context applicationContext, Object activity) {
        Log.i("LangMgr", action + ": Locales=" + (context == null ? "null" : context.getResources().getConfiguration().getLocales()) +
                "; baseContextLocales=" + (baseContext == null ? "null" : baseContext.getResources().getConfiguration().getLocales()) +
                "; applicationContextLocales=" + (applicationContext == null ? "null" : applicationContext.getResources().getConfiguration().getLocales()) + " on " + activity);

        // A null context logs null system locales instead of querying them.
        LocaleListCompat systemLocales = context == null ? null : LocaleManagerCompat.getSystemLocales(context);

        final Locale def = Locale.getDefault();
        final LocaleListCompat localeListApp = AppCompatDelegate.getApplicationLocales();
        final LocaleList localeListCurrent = LocaleList.getDefault();
        Log.i("LangMgr", " systemLocales = " + systemLocales + "; defaultLocale=" + def + "; applicationLocales=" + localeListApp + "; defaultLocales=" + localeListCurrent);
    }

    /**
     * The first per-app locale if one is set, otherwise the first entry of the default list.
     */
    public static Locale getApplicationLocale() {
        final LocaleListCompat localeListApp = AppCompatDelegate.getApplicationLocales();
        if (localeListApp.isEmpty()) {
            final LocaleList localeListCurrent = LocaleList.getDefault();
            return localeListCurrent.get(0);
        }
        return localeListApp.get(0);
    }


    /**
     * Runs on every activity create and resume, so a locale reset before Android 13 is fixed as
     * soon as the next screen appears.
     */
    public static void logActivityEvent(Activity activity, String name) {
        name = "Activity." + name;
        LanguageManager.logContextLocales(name, activity, activity.getBaseContext(), activity.getApplicationContext(), activity);
        LanguageManager.logLocaleState(name);
        LanguageManager.checkLocaleMix(activity);
    }


    public static void onActivityResume(Activity activity) {
        logActivityEvent(activity, "onResume");
    }


    public static void onFragmentResume(Fragment fragment) {
        logFragmentEvent(fragment, "onResume");
    }

    public static void onFragmentCreate(Fragment f) {
        logFragmentEvent(f, "onCreate");
    }
}
