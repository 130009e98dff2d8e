package atws.activity.converter;

import account.Account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;

import currency.Currency2;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's currency balances (CloseCurrenciesSubscription's currencies), a box each: the ticked ones are the
 * subscription's filtered currencies, which the continue button hands on (openCloseCurrencyBottomSheet).
 */
public abstract class BaseCloseCurrenciesFragment<A extends BaseCloseCurrenciesActivity<?>> extends BaseFragment<CloseCurrenciesSubscription> {

    private LinearLayout m_list;
    private ProgressBar m_progress;
    private Button m_continue;

    /** The layout above the list. */
    public abstract int contentResId();

    /** Finds the screen's own views (the continue button among them) once the view is made. */
    public abstract void initSpecialUi(View mainView, Bundle savedInstanceState);

    public abstract void callbackAccountChanged(Account account);

    /** Opens the close sheet for the filtered currencies. */
    public abstract void openCloseCurrencyBottomSheet();

    @SuppressWarnings("unchecked")
    public A activity() {
        return (A) getActivity();
    }

    @Override
    public CloseCurrenciesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new CloseCurrenciesSubscription(key);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(inflater.inflate(contentResId(), root, false));
        m_progress = new ProgressBar(inflater.getContext());
        m_progress.setVisibility(View.GONE);
        root.addView(m_progress);
        m_list = new LinearLayout(inflater.getContext());
        m_list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(m_list);
        root.addView(scroll);
        return root;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        initSpecialUi(view, savedInstanceState);
        getOrCreateSubscription();
        showCurrencies();
    }

    /** The continue button: enabled while a currency is ticked, it opens the close sheet. */
    public void continueButton(Button button) {
        m_continue = button;
        if (button != null) {
            button.setOnClickListener(v -> openCloseCurrencyBottomSheet());
        }
        refreshViewsVisibility();
    }

    /** What the subscription tells this screen: loading, the currencies came, another account was chosen. */
    public CloseCurrenciesSubscription.CloseCurrenciesCallback dataCallback() {
        return new CloseCurrenciesSubscription.CloseCurrenciesCallback() {
            @Override
            public void onLoadingChanged(boolean loading) {
                runOnUiThread(() -> {
                    if (m_progress != null) {
                        m_progress.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            public void onDataReady() {
                runOnUiThread(BaseCloseCurrenciesFragment.this::showCurrencies);
            }

            @Override
            public void onAccountSelected(Account account) {
                runOnUiThread(() -> callbackAccountChanged(account));
            }
        };
    }

    /** Continue is enabled while at least one currency is ticked. */
    public void refreshViewsVisibility() {
        CloseCurrenciesSubscription subscription = getSubscription();
        List<Currency2> chosen = subscription != null ? subscription.getFilteredCurrencies() : null;
        if (m_continue != null) {
            m_continue.setEnabled(chosen != null && !chosen.isEmpty());
        }
    }

    /** One box per currency of the subscription; ticking adds the currency to the filtered ones. */
    private void showCurrencies() {
        CloseCurrenciesSubscription subscription = getSubscription();
        if (subscription == null || m_list == null || getContext() == null) {
            return;
        }
        List<Currency2> chosen = subscription.getFilteredCurrencies() != null
                ? subscription.getFilteredCurrencies() : new ArrayList<>();
        subscription.setFilteredCurrencies(chosen);
        m_list.removeAllViews();
        for (Object item : subscription.getCurrencies()) {
            Currency2 currency = (Currency2) item;
            CheckBox box = new CheckBox(getContext());
            box.setText(currency.currencyCode());
            box.setChecked(chosen.contains(currency));
            box.setOnCheckedChangeListener((button, checked) -> {
                chosen.remove(currency);
                if (checked) {
                    chosen.add(currency);
                }
                refreshViewsVisibility();
            });
            m_list.addView(box);
        }
        refreshViewsVisibility();
    }
}
