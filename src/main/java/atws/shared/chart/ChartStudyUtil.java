package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.study.NumberUtil;

import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import atws.shared.chart.ChartSettingsDialog.BarSize;
import atws.shared.chart.ChartSettingsDialog.ChartPeriod;

import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import navigation2.AssoAuthenticator;

import resources.StringIds;

import ssoserver.ServerRequest;

import text.StringUtils;

import utils.DelimitedVector;
import utils.Logger2;

/**
 * Set of utility methods to operate with Study data
 */
public abstract class ChartStudyUtil extends NumberUtil {

    /**
     * Overwritten by findSelectedPeriod when it falls back to the last available period; shared by
     * all callers.
     */
    public static String defaultPeriod = "1m";

    /**
     * Shows dialog asking user to subscribe on study.
     *
     * @param args     arguments, expected to provide service IDs and the research study name
     * @param activity window that should show this dialog
     */
    public static Dialog showStudySubscriptionDialog(final Bundle args, final Activity activity) {
        // Without args there is no study name to show, so no dialog is built and null is returned.
        if (args == null) {
            Logger2.err("failed to open Subscription Dialog for studies since no arguments provided.");
            return null; //cannot open dialog with study name if field missing
        }

        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
        builder.setCancelable(true).setMessage(ResourceStrings.format(StringIds.subscribe_study_message, args.getString("atws.study.name")));

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {

                    Logger2.log(String.format("subscribe for study='%s', serviceIDs='%s'", args.getString("atws.study.name"), args.getString("atws.study.service_ids")), true);

                    AssoAuthenticator.openSsoByBrowserType( activity, ServerRequest.SUBSCRIPTION );
                }
                // Both buttons and cancel remove managed dialog 86, so the next show rebuilds it
                // with new args.
                activity.removeDialog(86);
            }
        };

        builder.setPositiveButton(ResourceStrings.getString(StringIds.subscribe), listener);
        builder.setNegativeButton(ResourceStrings.getString(StringIds.cancel), listener);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(86);
            }
        });

        return builder.create();
    }

    /**
     * Analyze automatic subscription action. Only Forex studies may be auto-subscribed.
     *
     * @return TRUE - Auto Subscribe Study, FALSE - do not auto-subscribe.
     */
    public static Boolean isAutoSubscribe(final String secType) {
        // Only forex can auto-subscribe; for forex the answer follows the FX precision setting.
        if (!SecType.FOREX.getCode().equals(secType))
            return Boolean.FALSE;
        else return AppConfig.instance.isShowFxPrecision();
    }

    /**
     * Translate data provider period to UI-recognized BarSize/Period code.
     *
     * @param duration requested duration.
     * @return duration code to obtain UI-recognized BarSize/Period.
     */
    static public String translatePeriod(final String duration) {
        // Bar sizes are tried first, so a code known to both resolves as a bar size. Unknown codes
        // are logged and returned unchanged.
        final BarSize barSize = BarSize.find(duration);
        if (barSize != null)
            return barSize.getLabel();

        final ChartPeriod period = ChartPeriod.find(duration);
        if (period != null)
            return period.getLabel();

        Logger2.err("no translation for BarSize/ChartPeriod[" + duration + "]");
        return duration;
    }


    public static String resolvePeriodChange(final DelimitedVector periods) {
        // Changer values used here are PARTIAL_PERIOD_CHANGER, FULL_PERIOD_CHANGER and
        // SUBSCRIPTION_CHANGER. This method always leaves FULL_PERIOD_CHANGER.
        if (StringUtils.equalsIgnoreCase(AppConfig.instance.getChartPeriodChanger(), "PARTIAL_PERIOD_CHANGER")) {
            // If User have chosen partial data period then switch to full data and return back.
            final String fullPeriod = AppConfig.instance.getDefaultFullChartPeriod();
            AppConfig.instance.setChartPeriod(fullPeriod);
            AppConfig.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
            return fullPeriod;
        } else {
            // if user chose full period then set it as default full data period.
            String result = null;
            final String period = AppConfig.instance.getChartPeriodDefault();
            // A null periods list counts as empty.
            int size = !Logger2.isNull(periods) ? periods.size() : 0;
            AppConfig.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
            for (int i = 0; i < size; i++) {
                if (StringUtils.equals(periods.get(i), period)) {
                    AppConfig.instance.setDefaultFullChartPeriod(period);
                    return period;
                }
            }
            // otherwise fall back to the default full data period
            if (size > 0) {
                result = AppConfig.instance.getDefaultFullChartPeriod();
            }
            return result;
        }
    }

    public static String findSelectedPeriod(final DelimitedVector periods) {
        final String period = AppConfig.instance.getChartPeriodDefault();
        // periods must not be null here, unlike in resolvePeriodChange.
        final int size = periods.size();
        for (int i = 0; i < size; i++) {
            if (StringUtils.equals(periods.get(i), period)) {
                // if period was set automatically by subscribe check then keep it as is
                if (!StringUtils.equalsIgnoreCase(AppConfig.instance.getChartPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
                    AppConfig.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
                }
                return period;
            }
        }

        // if available data points do not have saved default period, return the last one
        if( size > 0){
            AppConfig.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
            defaultPeriod = (String) periods.lastElement(); // make sure to save default period
            return defaultPeriod;
        }

        return null;
    }

    /** The chart of a contract carries the chart disclaimer: every contract's chart does (none without one). */
    public static boolean needsDisclaimer(final Record record) {
        return record != null && record.getConidEx() != null;
    }

    public static boolean isTradable( final Record contract ) {
        if( contract != null ) {
            // An explicit flag on the record wins; the contract details decide only when it is
            // null. A null contract is never tradable.
            final Boolean tradable = contract.getNotTradable();

            if( tradable == null ) {
                return !contract.getContractDetails().isNotTradable();
            }

            return !tradable;
        }

        return false;
    }

}
