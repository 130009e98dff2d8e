/*
 * Hosts the trading settings web fragment and offers static entry points that build its Intent.
 * getStartingIntent puts an optional conidExchange string and an oppisim flag into the extras, and
 * createFragment hands those extras to TradingSettingsFragment as its arguments. An optional title
 * extra is read in onCreateGuarded. Every launch goes through RoRwSwitchLogic2.startActivity, and
 * a requestCode of 0 becomes no result code.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.util.BaseUIUtil;

import text.StringUtils;

public class TradingSettingsActivity extends WebDrivenFragmentActivity<TradingSettingsFragment> {

    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    /**
     * Reads the CEX query parameter as the preset id and OPIM as the flag. Boolean.parseBoolean
     * gives false for a missing or non-"true" value, so OPIM=yes opens without the flag.
     */
    public static Intent getStartingIntent(Activity context, Uri extra) {
        String presetId = null;
        boolean isOppisim = false;
        if (extra != null) {
            presetId = extra.getQueryParameter("CEX");
            isOppisim = Boolean.parseBoolean(extra.getQueryParameter("OPIM"));
        }
        return getStartingIntent(context, presetId, isOppisim);
    }

    public static void openMainScreen(BaseActivity activity, String title) {
        openMainScreen(activity, 0, title);
    }

    public static void openSpecificTickerPreset(BaseActivity activity, String conid, boolean isOppisim, int requestCode) {
        Intent intent = getStartingIntent(activity, conid, isOppisim);
        startActivity(activity, intent, requestCode);
    }

    public static void openMainScreen(BaseActivity activity, int requestCode, String title) {
        Intent intent = getStartingIntent(activity, null, false);
        // getStartingIntent returns null only for a null context; in that case no title is added.
        if (intent != null) {
            intent.putExtra("atws.activity.title", title);
        }
        startActivity(activity, intent, requestCode);
    }

    public static void openSpecificTickerPreset(BaseActivity activity, String conid, boolean isOppisim, int requestCode, String title) {
        Intent intent = getStartingIntent(activity, conid, isOppisim);
        if (intent != null) {
            intent.putExtra("atws.activity.title", title);
        }
        startActivity(activity, intent, requestCode);
    }

    @Override
    public TradingSettingsFragment createFragment() {
        TradingSettingsFragment result = new TradingSettingsFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    public static Intent getStartingIntent(Activity context, String conid, boolean isOppisim) {
        if (context == null) return null;

        Intent intent = new Intent(context, TradingSettingsActivity.class);
        Bundle extras = null;
        // Extras are created only when needed: with no conid and no flag, the intent carries no
        // extras at all.
        if (StringUtils.isNotEmpty(conid)) {
            extras = new Bundle();
            extras.putString("atws.activity.conidExchange", conid);
        }
        if (isOppisim) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("atws.activity.trading.settings.oppisim", true);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void openDecisionMaker(BaseActivity activity, int requestCode) {
        // Uses the fixed DECISION_MAKER value in place of a conid, so the fragment receives it as
        // the preset id.
        Intent intent = getStartingIntent(activity, DECISION_MAKER_CONID, false);
        startActivity(activity, intent, requestCode);
    }

    public static void openDeliveryPage(BaseActivity context) {
        final Intent intent = BaseUIUtil.createIntent(context, DeliveryIntentActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing DeliveryIntentActivity in the task
        // rather than stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_in_root", false);
        intent.putExtra("no_collapse", "true");
        startActivity(context, intent, 0);
    }

    private static void startActivity(BaseActivity activity, Intent intent, int requestCode) {
        // A requestCode of 0 becomes null; any other value, for example 5, is boxed and passed on.
        RoRwSwitchLogic2.startActivity(activity, intent, requestCode != 0 ? Integer.valueOf(requestCode) : null);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofeedback_back_multiline;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // A title extra from openMainScreen or openSpecificTickerPreset wins; otherwise the
        // activity's current title is set again.
        if (getIntent().hasExtra("atws.activity.title")) {
            setTitle(getIntent().getStringExtra("atws.activity.title"));
        } else {
            setTitle(getTitle());
        }
    }

}
