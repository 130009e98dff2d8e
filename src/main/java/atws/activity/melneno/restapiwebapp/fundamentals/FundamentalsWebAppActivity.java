/*
 * Opens the fundamentals web app for one instrument and passes ESG settings results to it.
 * createIntent takes the fundamentals manager's init params, adds the instrument fields on a
 * clone, and packs them as extras for a transparent activity. createFragment then hands those
 * extras to the fragment. When the ESG settings screen returns, the page is told to refresh and
 * this activity reports a changed-setting result to its own caller.
 */
package atws.activity.melneno.restapiwebapp.fundamentals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebAppParams;

import utils.Logger2;

import melneno.RestWebAppType;
import melneno.WebDrivenManager;

public class FundamentalsWebAppActivity extends RestWebAppActivity<FundamentalsWebAppFragment>  {

    /**
     * The result reported to this activity's caller after ESG settings return, whatever result
     * code that screen gave.
     */
    public static int ACTIVITY_RESULT_ESG_SETTING_CHANGED = 10;

    @Override
    public FundamentalsWebAppFragment createFragment() {
        FundamentalsWebAppFragment fragment = new FundamentalsWebAppFragment();
        Bundle bundle = getIntent().getExtras();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static android.content.Intent createIntent(Context parent, String symbol, Integer conid,
                                                      String currency, String[] exchanges,  String secType,
                                                      String userPreferredTitle, String tickerTitle) {
        // Returns null when no manager exists for the fundamentals type, so callers must check the
        // intent before starting it.
        WebDrivenManager webDrivenManager = WebDrivenManager.forType(RestWebAppType.FUNDAMENTALS);
        if (webDrivenManager != null) {
            // The instrument fields are set on a clone of the manager's init params rather than on
            // those params directly.
            WebAppParams cData = webDrivenManager.initData().clone().symbol(symbol).conid(conid)
                    .secType(secType).userPreferredTitle(userPreferredTitle).currency(currency).exchanges(exchanges).tickerTitle(tickerTitle);
            Intent intent = new Intent(parent, FundamentalsWebAppActivity.class);
            // The extra key must match the one the web app host reads its params from.
            intent.putExtra("atws.activity.webapp.url.data", cData);
            intent.putExtra("atws.activity.transparent", true);
            return intent;
        }
        return null;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.ESG_SETTINGS) {
            FundamentalsWebAppFragment fragment = fragment();
            if (fragment != null) {
                // The refresh is sent for any result code from the settings screen. If the
                // fragment is missing, the changed-setting result is not set either.
                fragment.sendToWebApp("{\"action\":\"refresh\"}");
                setResult(ACTIVITY_RESULT_ESG_SETTING_CHANGED);
            } else {
                Logger2.err("FundamentalsWebAppActivity.onActivityResultGuarded fragment not found. Can't refresh webapp");
            }
        } else {
            // Every other request code goes to the base handling.
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }
}
