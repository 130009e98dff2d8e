/*
 * Reads a record's trade permission code and opens the trading permissions page through single
 * sign-on. Both open methods share one builder that chooses the server request by build type and
 * permission, then merges parameters with the request's defaults last.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.text.Html;

import control.AllowedFeatures;
import control.Record;

import java.util.HashMap;
import java.util.Map;

import navigation2.AssoAuthenticator;

import ssoserver.ServerRequest;

import text.StringUtils;

import utils.Logger2;

public abstract class TradingPermissionUtils {

    /**
     * Null gives "". {"a","b"} becomes "a<br>b" before HTML parsing, so each line is shown on its
     * own line.
     */
    public static CharSequence joinHtmlLines(String[] lines) {
        if (lines == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]);
            if (i < lines.length - 1) {
                sb.append("<br>");
            }
        }
        return Html.fromHtml(sb.toString(), 0);
    }

    /**
     * Each check parses tradePermission with Logger2.toInt(value, 1); 1 means buy, 0 sell and -1
     * neutral.
     */
    public static boolean isBuyPermission(Record rec) {
        return 1 == Logger2.toInt(rec.tradePermission(), 1);
    }

    public static boolean isSellPermission(Record rec) {
        return Logger2.toInt(rec.tradePermission(), 1) == 0;
    }

    public static boolean isNeutralPermission(Record rec) {
        return -1 == Logger2.toInt(rec.tradePermission(), 1);
    }

    public static void openEnableTradeSso(Activity activity, Map tradeParams) {
        openTradingPermissionSso(null, activity, tradeParams);
    }

    public static void openEnableTradeSsoForRecord(Record rec, Activity activity) {
        openTradingPermissionSso(rec, activity, null);
    }

    public static void openTradingPermissionSso(Record rec, final Activity activity, Map tradeParams) {
        if (activity != null) {
            ServerRequest request = AllowedFeatures.isImpactBuild() ? ServerRequest.IMPACT_TRADING_PERMISSIONS : ServerRequest.TRADING_PERMISSIONS;
            Map<String, String> params = new HashMap<>();
            // Explicit tradeParams win: the record is then ignored, so neither the neutral request
            // nor the conid is applied.
            if (StringUtils.isEmptyMap(tradeParams)) {
                if (rec != null) {
                    // A neutral permission switches to the neutral request even in an impact
                    // build.
                    if (TradingPermissionUtils.isNeutralPermission(rec)) {
                        request = ServerRequest.NEUTRAL_TRADING_PERMISSIONS;
                    }
                    params.put("conid", String.valueOf(rec.conidExch().conid()));
                } else {
                    // A null record with no params only logs; the page still opens with the
                    // default params.
                    Logger2.logError("Record should not be null during opening Trading permission page.");
                }
            } else {
                params.putAll(tradeParams);
            }
            // Added last, so a default parameter overwrites a caller or conid entry of the same
            // name.
            params.putAll(request.getDefaultParams());
            AssoAuthenticator.openSsoByBrowserType(activity, new ServerRequest(request.getUrl(), request.getTarget(), true, params));
        } else {
            Logger2.logError("Activity is null during opening Enable Trade sso.");
        }
    }

    /** A contract without trading permission details cannot be traded. */
    public static boolean isNotTradable(Record rec) {
        return !hasTradingPermission(rec);
    }

    public static boolean hasTradingPermission(Record rec) {
        return rec.getPermission() != null;
    }
}
