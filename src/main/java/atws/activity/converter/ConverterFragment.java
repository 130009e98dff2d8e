/*
 * Builds the converter form in code and keeps it in step with a ConverterSubscription in both
 * directions. Spinner picks and typed amounts go into the subscription. The listeners handed out
 * by the accessors redraw the spinners, the pair, the amount and the account on the UI thread,
 * each re-reading the subscription and doing nothing once it is gone. The PAIR argument is applied
 * lazily: whenever a side's currencies change, preset chooses the named currency for a side that
 * is still unchosen. Both directions compare values before writing, so a change echoed back from
 * the other side stops there.
 */
package atws.activity.converter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import account.Account;
import app.flags.OrderPreviewModel.OrderPreviewInfo;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import currency.Currency2;
import currency.CurrencyPair;
import text.StringUtils;

/**
 * The converter screen: the currency to convert from and the one to convert to, picked from the
 * account's currencies, the amount to convert, and the conversion's impact. Its subscription
 * (ConverterSubscription) takes the listeners below when the fragment is bound.
 */
public class ConverterFragment extends BaseFragment<ConverterSubscription> {
    /** Argument: the pair to start with, as a trading class ("EUR.USD"); may be absent. */
    public static final String PAIR = "atws.converter.pair";

    /**
     * These views exist only after onCreateViewGuarded, so every method that touches them checks
     * for null first.
     */
    private TextView m_account;
    private TextView m_pair;
    private Spinner m_from;
    private Spinner m_to;
    private EditText m_amount;
    private TextView m_impact;

    private final CurrencyPairSubscription.CurrencyPairListener m_fromListener = new CurrencyPairSubscription.CurrencyPairListener() {
        @Override
        public void onCurrencyPairChanged() {
            runOnUiThread(() -> {
                ConverterSubscription subs = getSubscription();
                if (subs != null) {
                    // preset runs before fill so that the spinner is built with the preset
                    // currency already chosen and selects it.
                    preset(subs, 0);
                    fill(m_from, subs.fromCurrencies(), subs.fromCurrency());
                }
            });
        }
    };

    /**
     * Same as the From listener, for the To side, which takes the second code of PAIR.
     */
    private final CurrencyPairSubscription.CurrencyPairListener m_toListener = new CurrencyPairSubscription.CurrencyPairListener() {
        @Override
        public void onCurrencyPairChanged() {
            runOnUiThread(() -> {
                ConverterSubscription subs = getSubscription();
                if (subs != null) {
                    preset(subs, 1);
                    fill(m_to, subs.toCurrencies(), subs.toCurrency());
                }
            });
        }
    };

    /**
     * Any change of amounts or pair re-shows the held amount through updateAmount.
     */
    private final CurrencyPairSubscription.CurrencyPairDataListener m_dataListener = () -> runOnUiThread(this::updateAmount);

    private final ConverterSubscription.ChartListener m_chartListener = (CurrencyPair currencyPair) ->
            runOnUiThread(() -> {
                // A null pair, as before both sides are chosen, shows an empty label.
                if (m_pair != null) {
                    m_pair.setText(currencyPair != null ? currencyPair.toString() : "");
                }
            });

    @Override
    public ConverterSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return new ConverterSubscription(subscriptionKey);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The subscription loads the account's currencies for the two choices.
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        m_account = new TextView(inflater.getContext());
        m_pair = new TextView(inflater.getContext());
        m_from = new Spinner(inflater.getContext());
        m_to = new Spinner(inflater.getContext());
        m_amount = new EditText(inflater.getContext());
        m_amount.setSingleLine(true);
        // Only a single line of numbers with a decimal point can be typed, which parse then reads.
        m_amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        m_impact = new TextView(inflater.getContext());
        content.addView(m_account);
        content.addView(m_pair);
        content.addView(m_from);
        content.addView(m_to);
        content.addView(m_amount);
        content.addView(m_impact);

        m_from.setOnItemSelectedListener(selection(true));
        m_to.setOnItemSelectedListener(selection(false));
        // setFromQuantity calls back into updateAmount through the data listener, and updateAmount
        // may set this field's text again; the equality checks on both sides end that loop.
        m_amount.addTextChangedListener(new atws.shared.ui.SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ConverterSubscription subs = getSubscription();
                Double amount = parse(s.toString());
                // Objects.equals treats two nulls as equal, so clearing an already empty amount
                // writes nothing to the subscription.
                if (subs != null && !java.util.Objects.equals(amount, subs.fromQuantity())) {
                    subs.setFromQuantity(amount);
                }
            }
        });
        return content;
    }

    /**
     * Both an empty string after normalizing and a Double.valueOf failure give null, meaning that
     * no amount is entered.
     */
    private static Double parse(String text) {
        try {
            String s = BaseUIUtil.normalizeNumberInput(text);
            return s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A picked currency becomes the side's currency, and the chart follows the pair. */
    private AdapterView.OnItemSelectedListener selection(final boolean from) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ConverterSubscription subs = getSubscription();
                Object picked = parent.getItemAtPosition(position);
                // Re-reporting the side's current currency, as happens when fill selects it, is
                // ignored so that the amounts set for the pair are not reset by setFromCurrency or
                // setToCurrency.
                if (subs == null || !(picked instanceof Currency2) || picked.equals(from ? subs.fromCurrency() : subs.toCurrency())) {
                    return;
                }
                if (from) {
                    subs.setFromCurrency((Currency2) picked);
                } else {
                    subs.setToCurrency((Currency2) picked);
                }
                // After either side changes, the chart is asked for the pair as it now stands.
                subs.subscribeChart(subs.fromCurrency(), subs.toCurrency());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /** A side not chosen yet takes the currency that the PAIR argument names for it (0 From, 1 To), once the account has it. */
    private void preset(ConverterSubscription subs, int side) {
        String pair = getArguments() != null ? getArguments().getString(PAIR) : null;
        // split takes a regex, so the dot is escaped; "EUR.USD" gives ["EUR", "USD"], where index
        // 0 is From and index 1 is To.
        String[] codes = pair != null ? pair.split("\\.") : new String[0];
        // A missing code (no PAIR, or "EUR" alone for side 1) or a side already chosen leaves the
        // side as is, so later reloads never override the user's pick.
        if (codes.length <= side || (side == 0 ? subs.fromCurrency() : subs.toCurrency()) != null) {
            return;
        }
        Currency2 currency = Currency2.findByCode(codes[side], side == 0 ? subs.fromCurrencies() : subs.toCurrencies());
        // A code the account's currencies lack leaves the side unchosen; the next listener call
        // tries again.
        if (currency != null) {
            if (side == 0) {
                subs.setFromCurrency(currency);
            } else {
                subs.setToCurrency(currency);
            }
        }
    }

    /** The chosen pair as a trading class ("EUR.USD"); null until both sides are chosen and differ. */
    public String tradingClass() {
        ConverterSubscription subs = getSubscription();
        if (subs == null || subs.fromCurrency() == null || subs.toCurrency() == null || subs.fromCurrency().equals(subs.toCurrency())) {
            return null;
        }
        // EUR and USD give "EUR.USD", the same shape that preset splits.
        return subs.fromCurrency().currencyCode() + "." + subs.toCurrency().currencyCode();
    }

    /** Shows the currencies in the spinner, with the chosen one selected. */
    private void fill(Spinner spinner, List<Currency2> currencies, Currency2 chosen) {
        if (spinner == null) {
            return;
        }
        // A new adapter is built on each call, so the spinner always shows the latest list. When
        // chosen is not in the list, indexOf returns -1 and the selection is left alone.
        ArrayAdapter<Currency2> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, currencies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int index = currencies.indexOf(chosen);
        if (index >= 0) {
            spinner.setSelection(index);
        }
    }

    /** Shows the amount the subscription holds, unless the field already reads it. */
    private void updateAmount() {
        ConverterSubscription subs = getSubscription();
        if (subs == null || m_amount == null) {
            return;
        }
        Double amount = subs.fromQuantity();
        // Text that already parses to the held amount stays as typed, so it is not replaced by
        // String.valueOf's form (1.0 for 1).
        if (!java.util.Objects.equals(amount, parse(m_amount.getText().toString()))) {
            m_amount.setText(amount != null ? String.valueOf(amount) : "");
        }
    }

    /**
     * Each accessor returns the same final instance every time it is called.
     */
    public ConverterSubscription.ChartListener chartListener() {
        return m_chartListener;
    }

    public CurrencyPairSubscription.CurrencyPairListener currencyPairListenerForTo() {
        return m_toListener;
    }

    public CurrencyPairSubscription.CurrencyPairListener currencyPairListenerForFrom() {
        return m_fromListener;
    }

    public CurrencyPairSubscription.CurrencyPairDataListener currencyPairDataListener() {
        return m_dataListener;
    }

    public void accountChanged(Account account) {
        if (m_account != null) {
            // With no account, the label is cleared.
            m_account.setText(account != null ? account.getNameOrId() : "");
        }
    }

    /** Back to the start: no amount and no impact. */
    public void reset() {
        // Clearing the field also reaches the text watcher, which parses "" to null and clears the
        // subscription's amount if it held one.
        resetSlider();
        clearImpactData();
    }

    /** The impact's cost, or its error, or the generic failure when it has neither. */
    public void showImpactData(OrderPreviewInfo info) {
        if (m_impact == null || info == null) {
            return;
        }
        String error = info.errorMessage();
        // On success the cost is shown; otherwise the error when it is non-empty, and the generic
        // failure text when it is empty or null.
        m_impact.setText(info.isSuccess() ? info.getCost()
                : StringUtils.isNotEmpty(error) ? error : getString(R.string.FAILED_TO_GET_IMPACT));
    }

    public void clearImpactData() {
        if (m_impact != null) {
            m_impact.setText("");
        }
    }

    /** The amount goes back to empty. */
    public void resetSlider() {
        if (m_amount != null) {
            // As in reset, the text watcher sees the empty text and clears the subscription's
            // amount as well.
            m_amount.setText("");
        }
    }
}
