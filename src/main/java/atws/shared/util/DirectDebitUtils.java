/*
 * Static helpers for the direct debit flow. They decide whether the feature is enabled or
 * supported, turn push extras, bundles and links into transaction data or an entry point, open the
 * direct debit screen, report analytics events and build the refresh message for the web app.
 * Transaction data travels as a DirectDebitTransactionData: putTransactionData stores it under the
 * bundle key "dd_transaction_data" and getTransactionData reads it back. handleDeepLink ties these
 * together. It checks enablement and parses the link, then for a push message replaces open bottom
 * sheets with the review notification sheet; when the feature is off it shows a not-available
 * message instead.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.ActivityUiHost;
import atws.lorvavia.DirectDebitNotificationBottomSheetDialogFragment;
import atws.lorvavia.DirectDebitNotificationType;
import atws.shared.app.Analytics;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.orderstrades.OrdersTradesUtils;
import atws.shared.persistent.AppConfig;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.ConnectionController;

import app.lorvavia.support.LorvaViaPlatformAccessor;

import resources.StringIds;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import lorvavia.LorvaViaFlags;
import lorvavia.LorvaViaState;
import app.resources2.ResourceStrings;
import text.Logger;
import text.StringUtils;
import utils.FeaturesHelper;
import utils.TripleData;
import utils.UrlUtil;

import app.navigation.FeatureNavigator;
import app.navigation.NavigationHub;

public abstract class DirectDebitUtils {

    /**
     * Enablement is judged from the current LorvaViaState. The platform accessor is built from the
     * context held by the portfolio intents.
     */
    public static boolean isDirectDebitEnabled() {
        return AllowedFeatures.isLorvaViaDirectDebitEnabled(LorvaViaState.current(), new LorvaViaPlatformAccessor(NavigationHub.getPortfolioIntents().getContext()));
    }

    /**
     * Dismisses every bottom sheet in the manager except one tagged
     * DirectDebitNotificationBottomSheetDialogFragment, and leaves other fragment types alone.
     * Both filters must run before dismissFragment, because its cast only holds for bottom sheets.
     */
    public static void dismissNotificationSheets(FragmentManager fragmentManager) {
        fragmentManager.getFragments()
                .stream()
                .filter(DirectDebitUtils::isBottomSheetFragment)
                .filter(DirectDebitUtils::isNotDdNotificationSheet)
                .forEach(DirectDebitUtils::dismissFragment);
    }

    /**
     * With a request id this yields
     * {"action":"refresh","data":{"request_id":...,"type":"lorvavia/dd"}}. A null or empty id, or a
     * JSON failure, yields only {"action":"refresh"}.
     */
    public static String buildRefreshMessage(String requestId, Logger logger) {
        if (StringUtils.isNotEmpty(requestId)) {
            try {
                JSONObject params = new JSONObject();
                params.put("request_id", requestId);
                params.put("type", "lorvavia/dd");

                // org.json escapes '/' as "\/", so "lorvavia/dd" would come out as "lorvavia\/dd"
                // without the replace. The replace also unescapes slashes inside the request id.
                return new JSONObject()
                        .put("action", "refresh")
                        .put("data", params)
                        .toString().replace("\\/", "/");
            } catch (JSONException e) {
                logger.err("DirectDebitUtils.composeCallBackMessageForWebApp can't create JSON Object", e);
                return "{\"action\":\"refresh\"}";
            }
        }
        return "{\"action\":\"refresh\"}";
    }

    /**
     * A null transactionData leaves the bundle untouched. The same bundle is returned so calls can
     * be chained, as createTransactionArgs does.
     */
    public static Bundle putTransactionData(Bundle args, DirectDebitTransactionData transactionData) {
        if (transactionData != null) {
            args.putSerializable("dd_transaction_data", transactionData);
        }
        return args;
    }

    public static Bundle createTransactionArgs(DirectDebitTransactionData transactionData) {
        return putTransactionData(new Bundle(), transactionData);
    }

    /**
     * Two link forms are accepted. For an app scheme, host plus path must join to "lorvavia/dd" (host
     * "lorvavia" + path "/dd"), and AppFuncEntryPoints picks the entry point. Any other link whose
     * path is exactly "/ibkr/lorvavia/dd" is a DEEP_LINK. Anything else, or null, gives null.
     */
    public static AppFuncEntryPoints parseEntryPoint(Uri data) {
        AppFuncEntryPoints entryPoint = null;
        if (data != null) {
            if (UrlUtil.isAppScheme(data.getScheme()) && "lorvavia/dd".equals(data.getHost() + data.getPath())) {
                entryPoint = AppFuncEntryPoints.getEntryPoint(data);
            } else if ("/ibkr/lorvavia/dd".equals(data.getPath())) {
                entryPoint = AppFuncEntryPoints.DEEP_LINK;
            }
        }
        return entryPoint;
    }

    /**
     * Reads what putTransactionData stored. API 33 and later use the typed getSerializable, and
     * older releases use the untyped overload plus a cast. A null bundle or a missing key gives
     * null.
     */
    public static DirectDebitTransactionData getTransactionData(Bundle args) {
        DirectDebitTransactionData transactionData = null;
        if (args != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                transactionData = (DirectDebitTransactionData) args.getSerializable("dd_transaction_data", DirectDebitTransactionData.class);
            } else {
                transactionData = (DirectDebitTransactionData) args.getSerializable("dd_transaction_data");
            }
        }
        return transactionData;
    }

    /**
     * The payload's "type" becomes the second value, which getType returns. If any of the three
     * values is missing or empty the result is null, so a partial payload never yields half-filled
     * data. A non-String value under one of these keys throws ClassCastException at the cast.
     */
    public static DirectDebitTransactionData parseTransactionData(Map pushExtras) {
        if (pushExtras == null) {
            return null;
        }

        String requestId = (String) pushExtras.get("request_id");
        String account = (String) pushExtras.get("account");
        String action = (String) pushExtras.get("type");

        boolean allFieldsFilled = StringUtils.isNotEmpty(requestId) && StringUtils.isNotEmpty(account) && StringUtils.isNotEmpty(action);
        return allFieldsFilled ? new DirectDebitTransactionData(requestId, action, account) : null;
    }

    public static boolean isDdAvailable() {
        return AllowedFeatures.isNotCnOrImpact();
    }

    /**
     * Requires both the AllowedFeatures check behind isDdAvailable and the FeaturesHelper flag. It
     * does not consult LorvaViaState, unlike isDirectDebitEnabled.
     */
    public static boolean isDirectDebitSupported() {
        return isDdAvailable() && FeaturesHelper.instance().isDirectDebitFeatureOn();
    }

    public static boolean isBottomSheetFragment(Fragment fragment) {
        return fragment instanceof BottomSheetDialogFragment;
    }

    /**
     * A fragment with no tag counts as not being the notification sheet, so
     * dismissNotificationSheets dismisses it.
     */
    public static boolean isNotDdNotificationSheet(Fragment fragment) {
        return !("DirectDebitNotificationBottomSheetDialogFragment".equals(fragment.getTag()));
    }

    /**
     * The cast throws ClassCastException for anything but a BottomSheetDialogFragment;
     * dismissNotificationSheets filters before calling this.
     */
    public static void dismissFragment(Fragment fragment) {
        ((BottomSheetDialogFragment) fragment).dismiss();
    }

    /**
     * Takes a View so it can serve as the snackbar action listener; only the view's context is
     * used.
     */
    public static void openDirectDebitSettings(View view) {
        NavigationHub.getSettingsIntents().openSettings(view.getContext(), AppConfig.PinSettings.get(), LorvaViaFlags.settingsFlags());
    }

    public static void openDirectDebitScreen(Activity activity, DirectDebitTransactionData transactionData) {
        ConnectionController controller = ConnectionController.getInstance();
        boolean isAuthorized = controller.isAuthorizedFlag();
        FeatureNavigator navigator = NavigationHub.getSettingsIntents();
        // Without data there are three routes: show in place when the navigator can; otherwise,
        // for an authorized session, open the orders/trades direct-debits page; otherwise start
        // the settings intent. The invalidate broadcast follows the in-place show. After
        // orders/trades it is sent only for OPENED_AS_LEAF or LEAF_RECONFIGURED, and the intent
        // route sends none.
        if (transactionData == null) {
            if (navigator.canShowFrom(activity)) {
                navigator.showFrom(activity, null);
                sendInvalidateBroadcast();
            } else if (isAuthorized) {
                OrdersTradesUtils.ScreenOpenResult screenOpenResult = OrdersTradesUtils.openOrdersTrades(activity, OrdersTradesPageType.DIRECT_DEBITS, false);
                if (screenOpenResult == OrdersTradesUtils.ScreenOpenResult.OPENED_AS_LEAF || screenOpenResult == OrdersTradesUtils.ScreenOpenResult.LEAF_RECONFIGURED) {
                    sendInvalidateBroadcast();
                }
            } else {
                activity.startActivity(NavigationHub.getSettingsIntents().createIntent(activity));
            }
        } else {
            // With data no broadcast is sent. When the screen can't be shown in place, it is
            // started for a result under RequestCodes.DIRECT_DEBIT.
            if (navigator.canShowFrom(activity)) {
                navigator.showFrom(activity, transactionData);
            } else {
                activity.startActivityForResult(navigator.createIntentFor(activity, transactionData), RequestCodes.DIRECT_DEBIT);
            }
        }
    }

    public static void reportDdEnabled() {
        Analytics.report(Analytics.Event.DD_ENABLED, Boolean.toString(true));
    }

    /**
     * Every reported event carries the value "true". A URI that parseEntryPoint rejects, or an
     * entry point with no case in the switch, leaves presetEvent null, so the call only logs.
     */
    public static void reportEntryPoint(Uri data, Logger logger) {
        Analytics.Event presetEvent = null;
        AppFuncEntryPoints entryPoint = parseEntryPoint(data);
        if (entryPoint != null) {
            switch (entryPoint) {
                case DEEP_LINK:
                    presetEvent = Analytics.Event.DD_LINK;
                    break;
                case PUSH_MSG:
                case NOTIFICATION:
                    presetEvent = Analytics.Event.DD_PUSH;
                    break;
                case WEBAPP:
                    presetEvent = Analytics.Event.DD_WEBAPP;
                    break;
            }
        }

        if (presetEvent != null) {
            Analytics.report(presetEvent, Boolean.toString(true));
        } else {
            logger.err(String.format(".DirectDebitUtils.reportEntryPoint: can't report event. URI = %s]", data));
        }
    }

    /**
     * Approved and denied events carry fromMobile as "true" or "false" rather than a fixed value.
     */
    public static void reportDdApproved(boolean fromMobile) {
        Analytics.report(Analytics.Event.DD_APPROVED, Boolean.toString(fromMobile));
    }

    public static void reportDdDenied(boolean fromMobile) {
        Analytics.report(Analytics.Event.DD_DENIED, Boolean.toString(fromMobile));
    }

    /**
     * Goes through LocalBroadcastManager on the application context, so only receivers registered
     * with it in this process for "INVALIDATE_LORVAVIA_PAGES" get it.
     */
    public static void sendInvalidateBroadcast() {
        LocalBroadcastManager.getInstance(NavigationHub.getPortfolioIntents().getContext().getApplicationContext())
                .sendBroadcast(new Intent("INVALIDATE_LORVAVIA_PAGES"));
    }

    /**
     * When LorvaViaState is active the plain message is shown. Otherwise the message names the key
     * app and offers a set-up action. If the activity is not an ActivityUiHost, or has no snackbar
     * view, a toast shows the same text.
     */
    public static void showDdNotAvailableSnackbar(Activity activity, Logger logger) {
        boolean isDdAvailable = LorvaViaState.isActive();
        String snackbarText = isDdAvailable
                ? ResourceStrings.getString(StringIds.dd_not_available)
                : ResourceStrings.getWithPlaceholder(StringIds.dd_not_available_key_app, "${keyApp}");

        boolean shown = false;
        try {
            // The cast throws for activities that aren't ActivityUiHost. The catch below swallows
            // that and shown stays false, which sends the text to a toast.
            ViewGroup snackBarView = ((ActivityUiHost) activity).snackBarView();
            if (snackBarView != null) {
                Snackbar snackbar = Snackbar.make(snackBarView, snackbarText, Snackbar.LENGTH_LONG);
                if (!isDdAvailable) {
                    snackbar.setAction(ResourceStrings.getWithPlaceholder(StringIds.set_up_key_app, "${keyApp}"), DirectDebitUtils::openDirectDebitSettings);
                }
                snackbar.show();
                shown = true;
            }
        } catch (ClassCastException ignored) {
        }

        if (!shown) {
            logger.err("DirectDebitUtils.showDdNotAvailableSnackbar(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
            showToast(activity, snackbarText);
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when it consumed the link: either the feature is disabled and the not-available
     * message was shown, or a PUSH_MSG link in a FragmentActivity opened the review sheet. Any
     * other entry point, or an activity that isn't a FragmentActivity, returns false and leaves
     * the link to the caller.
     */
    public static boolean handleDeepLink(Activity activity, Uri deepLinkUri, DirectDebitTransactionData transactionData, Logger logger) {
        boolean handled = false;

        if (isDirectDebitEnabled()) {
            AppFuncEntryPoints entryPoint = parseEntryPoint(deepLinkUri);
            if (entryPoint == AppFuncEntryPoints.PUSH_MSG && activity instanceof FragmentActivity) {
                final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

                // Other bottom sheets are dismissed before the review sheet is shown. A sheet
                // already tagged as the notification sheet stays.
                dismissNotificationSheets(fm);

                // A null transactionData still yields an empty bundle, and the sheet gets that
                // empty bundle.
                Bundle args = createTransactionArgs(transactionData);

                DirectDebitNotificationBottomSheetDialogFragment.show(fm, DirectDebitNotificationType.REVIEW_DIRECT_DEBITS, args);
                handled = true;
            }
        } else {
            showDdNotAvailableSnackbar(activity, logger);
            handled = true;
        }

        return handled;
    }

    /**
     * Holds the request id, raw notification type and account as the three TripleData values. Each
     * getter throws NullPointerException when its value is null. parseTransactionData only builds
     * instances with all three non-empty, but the public constructor accepts nulls.
     */
    public static class DirectDebitTransactionData extends TripleData {
        public DirectDebitTransactionData(String requestId, String rawNotificationType, String account) {
            super(requestId, rawNotificationType, account);
        }

        public String getRequestId() {
            return Objects.requireNonNull((String) getValOne());
        }

        public String getType() {
            return Objects.requireNonNull((String) getValTwo());
        }

        public String getAccount() {
            return Objects.requireNonNull((String) getValThree());
        }
    }
}
