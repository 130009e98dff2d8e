/*
 * Hosts the tax optimizer web app and builds its start intent from whichever contract and account
 * values the caller has. createFragment hands the intent extras, including those params, to the
 * fragment as arguments. Back presses are delegated to the fragment, and the toolbar title is set
 * to the tax optimizer string.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.web.WebAppParams;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.OptionalValue;

public class TaxOptimizerWebAppActivity extends RestWebAppActivity<TaxOptimizerWebAppFragment> {

    @Override
    public TaxOptimizerWebAppFragment createFragment() {
        TaxOptimizerWebAppFragment result = new TaxOptimizerWebAppFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    /**
     * Every argument is optional, and only values that are present get written into the params.
     */
    public static Intent getStartIntent(Context context, Integer conid, String accountId, String symbol, String secType,
                                        String currency) {
        Intent intent = new Intent(context, TaxOptimizerWebAppActivity.class);

        WebAppParams params = new WebAppParams();

        // A null conid leaves the params without a contract.
        if (conid != null) {
            params.conid(conid);
        }
        // A null or empty account id is skipped, so the fragment's currentAccount falls back to
        // the current or first allocation account instead of looking up "".
        if (StringUtils.isNotEmpty(accountId)) {
            params.accountId(accountId);
        }
        if (StringUtils.isNotEmpty(symbol)) {
            params.symbol(symbol);
        }
        if (StringUtils.isNotEmpty(secType)) {
            params.secType(secType);
        }
        if (StringUtils.isNotEmpty(currency)) {
            params.currency(currency);
        }
        intent.putExtra("atws.activity.webapp.url.data", params);
        return intent;
    }

    @Override
    public OptionalValue backPressAction() {
        TaxOptimizerWebAppFragment f = fragment();
        // Returns an empty value while no fragment is attached.
        return f != null ? f.backPressAction() : OptionalValue.empty();
    }

    @Override
    public void setupTitle() {
        ((TextView) getTwsToolbar().getTitleView()).setText(ResourceStrings.getString(R.string.TAX_OPTIMIZER));
    }
}
