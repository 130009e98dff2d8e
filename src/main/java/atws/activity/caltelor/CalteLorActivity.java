/*
 * Hosts a CalteLorFragment under a custom title bar that shows the symbol, the first exchange and,
 * when the intent carries two or more exchanges, an exchange spinner. getStartActivityIntent packs
 * the extras that onCreateGuarded reads back, and createFragment passes the same extras on as the
 * fragment's arguments. On resume the spinner is set to the subscription's exchange before its
 * listener is attached, and each later selection goes to the fragment's onExchangeChanged. On
 * destroy the listener and adapter are detached, and both back press and toolbar navigation finish
 * with RESULT_CANCELED.
 */
package atws.activity.caltelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.SharedBaseFragment;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import caltelor.CalteLorSubscription;
import caltelor.CalteLorUtils;

import java.util.List;

import text.StringUtils;

public class CalteLorActivity extends BaseSingleFragmentActivity<CalteLorFragment> {
    /**
     * Null before onCreateGuarded and after onDestroyGuarded, which is why the other methods check
     * it before use.
     */
    private Spinner m_exchangeSpinner;

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_future_spread;
    }

    @Override
    public CalteLorFragment createFragment() {
        CalteLorFragment fragment = new CalteLorFragment();
        // Handing over the launch extras unchanged means the keys written by
        // getStartActivityIntent are what CalteLorArgs parses in the fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * A spinner is shown only when there is a choice to make: with zero or one exchange, e.g.
     * ["X"], it is set GONE; with ["X", "Y"] it gets an adapter with both entries and is made
     * VISIBLE.
     */
    private void initExchangeSpinner(Spinner exchangeSpinner, Context context, List<String> exchanges) {
        if (exchangeSpinner == null) {
            logger().err(".initExchangeSpinner Exchange spinner is not initialized!");
        } else {
            // With view state saving off, the spinner does not restore its own position after
            // re-creation; the selection comes from setSelectedExchangeInSpinner in
            // onResumeGuarded instead.
            exchangeSpinner.setSaveEnabled(false);
            if (exchanges.size() < 2) {
                exchangeSpinner.setVisibility(View.GONE);
            } else {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.combo_exch_select_spinner_item, exchanges);
                adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                exchangeSpinner.setAdapter(adapter);
                exchangeSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    private void inlineSearch() {
        startActivity(CalteLorUtils.createIntent(this));
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return view -> inlineSearch();
    }

    private void onExchangeChanged() {
        CalteLorFragment fragment = fragment();
        AdapterView spinner = m_exchangeSpinner;
        if (spinner != null && fragment != null) {
            // A null selection is ignored. The fragment also ignores an exchange equal to the
            // subscription's current one, so reselecting the same entry causes no reload.
            String exchange = (String) spinner.getSelectedItem();
            if (StringUtils.isNotNull(exchange)) {
                fragment.onExchangeChanged(exchange);
            }
        }
    }

    /**
     * Called only from onResumeGuarded, after its null check on the spinner. It selects the first
     * item equal to the subscription's exchange and leaves the selection as it is when nothing
     * matches.
     */
    private void setSelectedExchangeInSpinner() {
        SharedBaseFragment fragment = fragment();
        if (fragment == null) {
            return;
        }
        CalteLorSubscription subscription = (CalteLorSubscription) fragment.getSubscription();
        if (subscription == null) {
            return;
        }
        String exchange = subscription.getExchange();

        AdapterView spinner = this.m_exchangeSpinner;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (exchange.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // Toolbar navigation behaves exactly like onBackPressed, so both exits report a
            // cancelled result.
            toolbar.getNavigationView().setOnClickListener(v -> {
                setResult(RESULT_CANCELED);
                finish();
            });
        }

        TextView symbolView = (TextView) findViewById(R.id.symbol);
        TextView exchangeView = (TextView) findViewById(R.id.exchange);

        Bundle extras = getIntent().getExtras();
        // Without extras the symbol stays null, and the symbol view is set to that null text.
        String symbol = null;
        if (extras != null) {
            symbol = extras.getString("atws.activity.symbol");
        }
        List<String> exchanges = CalteLorUtils.getExchangeList(extras);
        symbolView.setText(symbol);
        BaseUIUtil.setContentDescriptionByMode(symbolView, symbol, "SYMBOL");
        // The static exchange label shows the first list entry and is left unset when the list is
        // empty.
        if (!exchanges.isEmpty()) {
            String exch = exchanges.get(0);
            exchangeView.setText(exch);
            BaseUIUtil.setContentDescriptionByMode(exchangeView, exch, "EXCHANGE");
        }

        m_exchangeSpinner = (Spinner) findViewById(R.id.exchange_spinner);
        initExchangeSpinner(m_exchangeSpinner, getContext(), exchanges);
        BaseUIUtil.setContentDescriptionByMode(m_exchangeSpinner, null, "EXCHANGE_SPINNER");
    }

    @Override
    public void onDestroyGuarded() {
        if (m_exchangeSpinner != null) {
            m_exchangeSpinner.setOnItemSelectedListener(null);
            m_exchangeSpinner.setAdapter(null);
            m_exchangeSpinner = null;
        }
        super.onDestroyGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        if (m_exchangeSpinner != null) {
            // The initial selection reflects the subscription. If the spinner reports that same
            // item once the listener is attached, the fragment sees no exchange change and does
            // nothing.
            setSelectedExchangeInSpinner();
            m_exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    CalteLorActivity.this.onExchangeChanged();
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
        }
    }

    @Override
    public boolean configItemsPresent() {
        // Config items appear exactly when allowFeedback() is true.
        return allowFeedback();
    }

    public static Intent getStartActivityIntent(
            Context context,
            String conidExch,
            List<String> exchangeList,
            String symbol,
            boolean isselectContractTarget,
            int counter
    ) {
        // The exchange list must be non-null and is stored as a String[]. The symbol key here is
        // the one onCreateGuarded reads back.
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidExch);
        intent.putExtra("atws.activity.exchangelist", exchangeList.toArray(new String[0]));
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.selectcontract.target.activity", isselectContractTarget);
        intent.putExtra("atws.intent.counter", counter);
        intent.setClass(context, CalteLorActivity.class);
        return intent;
    }
}
