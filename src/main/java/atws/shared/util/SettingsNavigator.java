/*
 * Opens the system data-usage settings screen and opens mobile tools found by URI.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import resources.StringIds;

import utils.CommonUtils;
import utils.UrlUtil;

import app.resources2.ResourceStrings;

import placeholders.AppStrings;

public abstract class SettingsNavigator extends UrlUtil {

    /**
     * The explicit settings component is started only when BaseUIUtil.canResolveIntent accepts it;
     * otherwise an error is logged. Any exception while building or starting the intent is caught
     * and logged, so the call never throws.
     */
    public static void openDataUsageSettings(Context context) {
        try {
            CommonUtils.logInfo("opening Android/Settings/DataUsage...", true);

            Intent intent  = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if(BaseUIUtil.canResolveIntent(intent)) {
                context.startActivity(intent);
            } else {
                CommonUtils.logErrorMessage("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
            }

        } catch (Exception e) {
            CommonUtils.logError("Unable to open Android/Settings/DataUsage: " + e, e);
        }
    }

    /**
     * Finds the tool matching the URI and opens it.
     * @return  result of opening the tool, or a formatted error message if no tool matches the URI
     */
    public static String openMobileTool(Activity activity, Uri uri, MobileTool.PageConfigListener listener) {
        // A matched tool's own open result is returned; without a match the result is the
        // not-found message formatted with the URI text.
        MobileTool mobileTool = MobileTool.getMobileToolByURI(uri);
        if (mobileTool != null) {
            return mobileTool.open(activity, uri, listener);
        }
        return AppStrings.format(ResourceStrings.getString(StringIds.mobile_tool_not_found), uri.toString());
    }
}
