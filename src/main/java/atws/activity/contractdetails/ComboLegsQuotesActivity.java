/*
 * Quotes screen listing the legs of a combo contract, opened through the intent from
 * createStartIntent. That intent carries each leg's conidEx, the combo's contract key and a null
 * leg position. createFragment passes these extras unchanged to a ComboLegsQuotesFragment as its
 * arguments. The screen is not a navigation root: the nav button acts as back, and there is no
 * search, options menu or tooltips.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;

import control.OrderEntryBase;

import app.contracts.ConidExchange;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesActivity extends QuotesActivity {

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        ComboLegsQuotesFragment fragment = new ComboLegsQuotesFragment();
        Intent intent = getIntent();
        // The fragment reads the extra keys written in createStartIntent from these arguments, so
        // both sides must use the same key strings.
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return false;
    }

    public static Intent createStartIntent(Context context, ContractDetailsData contractDetailsData) {
        Intent notifyIntent = new Intent(context, ComboLegsQuotesActivity.class);
        OrderEntryBase orderEntry = contractDetailsData.getRecord();
        ArrayList<String> legConids = new ArrayList<>();
        // Leg order from the contract spec becomes the order of the conid list. For example, legs
        // A then B give the list [A's conidEx, B's conidEx].
        for (ConidExchange.Leg leg : (List<ConidExchange.Leg>) orderEntry.getContractSpec().getLegs()) {
            legConids.add(leg.contract().conidEx());
        }
        notifyIntent.putExtra("atws.combo.contractdetails.legs.conids", legConids);
        notifyIntent.putExtra("atws.activity.conidExchange", orderEntry.getContractKey());
        // The cast selects the String overload of putExtra, so the key is present with a null
        // value.
        notifyIntent.putExtra("atws.activity.legs.position", (String) null);
        return notifyIntent;
    }

}
