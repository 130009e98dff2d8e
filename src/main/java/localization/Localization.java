package localization;

import app.resources2.ResourceStrings;

/**
 * The app's texts (lang.AppStrings) under this name; numbers are string resource ids.
 */
public class Localization extends lang.AppStrings {

    public static String getString(int resId) {
        return ResourceStrings.getString(resId);
    }
}
