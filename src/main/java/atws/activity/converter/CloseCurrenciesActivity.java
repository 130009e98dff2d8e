/*
 * Starts the close-balances screen with the requesting screen's origin as an intent extra, and
 * passes those extras to its fragment as arguments. The fragment's layout has a button, relabelled
 * as Close, that is handed to continueButton. The fragment opens the close-currency sheet with the
 * subscription's filtered currencies joined into one string, together with the origin read back
 * from its arguments.
 */
package atws.activity.converter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import account.Account;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;

import currency.Currency2;

import java.util.List;

/**
 * Closing currency balances: the account's currencies to tick, and Close that opens the close sheet for the ticked ones.
 */
public class CloseCurrenciesActivity extends BaseCloseCurrenciesActivity<CloseCurrenciesActivity.CloseCurrenciesFragment> {

    private static final String ORIGIN = "atws.act.contractdetails.orderOrigin";

    /** @param origin the key of the screen the request came from (or the currency it was about) */
    public static void startActivity(BaseActivity activity, String origin) {
        activity.startActivity(new Intent(activity, CloseCurrenciesActivity.class).putExtra(ORIGIN, origin));
    }

    @Override
    public CloseCurrenciesFragment createFragment() {
        CloseCurrenciesFragment fragment = new CloseCurrenciesFragment();
        // The extras carry ORIGIN, so copying them into the arguments is what lets
        // openCloseCurrencyBottomSheet read the origin later; without it the sheet would get null.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static class CloseCurrenciesFragment extends BaseCloseCurrenciesFragment<CloseCurrenciesActivity> {

        @Override
        public int contentResId() {
            return R.layout.impact_close_currencies;
        }

        @Override
        public void initSpecialUi(View mainView, Bundle savedInstanceState) {
            Button close = mainView.findViewById(R.id.converter_btn);
            close.setText(R.string.CLOSE_BALANCES);
            continueButton(close);
        }

        @Override
        public void callbackAccountChanged(Account account) {
        }

        @Override
        public void openCloseCurrencyBottomSheet() {
            // With no subscription, or no filtered currencies, there is nothing to close, so the
            // sheet is not opened at all.
            List<Currency2> currencies = getSubscription() != null ? getSubscription().getFilteredCurrencies() : null;
            if (currencies == null || currencies.isEmpty()) {
                return;
            }
            // Each code is followed by a comma, so EUR and GBP give "EUR,GBP," with the final
            // comma kept.
            StringBuilder symbols = new StringBuilder();
            for (Currency2 currency : currencies) {
                symbols.append(currency.currencyCode()).append(",");
            }
            BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity(), getChildFragmentManager(), symbols.toString(),
                    getArguments() != null ? getArguments().getString(ORIGIN) : null, null, null);
        }
    }
}
