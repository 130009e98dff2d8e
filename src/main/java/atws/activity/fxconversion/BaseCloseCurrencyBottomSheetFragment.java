package atws.activity.fxconversion;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;

import atws.activity.base.BaseActivity;
import atws.activity.converter.ConverterActivity;
import atws.impact.converter.ImpactCloseCurrencyBottomSheetFragment;
import atws.shared.ui.TwsBottomSheetDialogFragment;

import control.AllowedFeatures;
import control.ConnectionController;

import currency.AvailableCurrenciesDataManager;

import java.util.ArrayList;
import java.util.List;

import text.StringUtils;

/**
 * The sheet that closes currency balances: one row per currency (its box unticked drops the currency), a warning over the
 * currencies still chosen, and Continue (requestPreview) that opens the converter selling each chosen currency into the
 * target currency, or else the account's base currency, where the conversion is previewed and traded.
 */
public abstract class BaseCloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment {
    public static final String TAG = "BaseCloseCurrencyBottomSheetFragment";
    private static final String SYMBOLS = "atws.close.currency.symbols";
    private static final String ORIGIN = "atws.close.currency.origin";

    protected View m_warningContainer;
    protected List<String> m_currenciesToClose = new ArrayList<>();

    public abstract int layoutResource();

    public abstract int currencyRowLayout();

    /** Shows the warning for the current m_currenciesToClose. */
    public abstract void updateWarningMessage();

    /** One sheet, for one currency ("EUR") or several ("EUR,GBP,"), in the impact build's form where that runs. */
    public static void openCloseCurrencyBottomSheet(Activity activity, String symbol, String closeOrigin) {
        if (activity instanceof FragmentActivity) {
            openCloseCurrencyBottomSheet(activity, ((FragmentActivity) activity).getSupportFragmentManager(), symbol, closeOrigin, null, null);
        }
    }

    /**
     * @param manualOrderTime the order time set in the manual cancel time dialog, or null; the converter's order entry takes it
     * @param account the account to close in; null for the current one, the one the converter trades in
     */
    public static void openCloseCurrencyBottomSheet(Activity activity, FragmentManager fragmentManager, String symbols, String closeOrigin,
                                                    Long manualOrderTime, Account account) {
        BaseCloseCurrencyBottomSheetFragment sheet = AllowedFeatures.isImpactBuild()
                ? new ImpactCloseCurrencyBottomSheetFragment() : new CloseCurrencyBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(SYMBOLS, symbols);
        args.putString(ORIGIN, closeOrigin);
        sheet.setArguments(args);
        sheet.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layoutResource(), container, false);
        m_warningContainer = root;
        m_currenciesToClose = new ArrayList<>();
        String symbols = getArguments() != null ? getArguments().getString(SYMBOLS) : null;
        for (String symbol : StringUtils.isEmpty(symbols) ? new String[0] : symbols.split(",")) {
            if (StringUtils.isNotEmpty(symbol.trim()) && !m_currenciesToClose.contains(symbol.trim())) {
                m_currenciesToClose.add(symbol.trim());
            }
        }
        initWarningContainer();
        if (root instanceof ViewGroup) {
            for (String currency : new ArrayList<>(m_currenciesToClose)) {
                ((ViewGroup) root).addView(createCurrencyRow(inflater, (ViewGroup) root, currency));
            }
        }
        return root;
    }

    /** A row names its currency in its first text; its first box keeps the currency chosen while ticked. */
    private View createCurrencyRow(LayoutInflater inflater, ViewGroup parent, String currency) {
        View row = inflater.inflate(currencyRowLayout(), parent, false);
        CompoundButton box = first(row, CompoundButton.class);
        TextView label = first(row, TextView.class);
        if (box != null) {
            box.setText(currency);
            box.setChecked(true);
            box.setOnCheckedChangeListener((button, checked) -> {
                m_currenciesToClose.remove(currency);
                if (checked) {
                    m_currenciesToClose.add(currency);
                }
                updateWarningMessage();
            });
        } else if (label != null) {
            label.setText(currency);
        }
        return row;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the warning part; subclasses fill its texts after this. */
    public void initWarningContainer() {
        m_warningContainer.setVisibility(View.VISIBLE);
    }

    /** "EUR, GBP" */
    public String symbolsToDisplay(List<String> currencies) {
        return currencies == null ? "" : String.join(", ", currencies);
    }

    /** The "don't show again" box goes where the choice can't be kept: in read-only mode. */
    public void hideDoNotShowAgainViewIfNeeded(View doNotShowAgainView) {
        ConnectionController controller = ConnectionController.getInstance();
        if (doNotShowAgainView != null && controller != null && controller.getSubscriptionManager().isReadOnly()) {
            doNotShowAgainView.setVisibility(View.GONE);
        }
    }

    /** Opens the conversion of each chosen currency into the target (or base) currency; none chosen keeps the sheet. */
    public void requestPreview() {
        String into = AvailableCurrenciesDataManager.hasTargetCurrency()
                ? AvailableCurrenciesDataManager.targetCurrency() : AvailableCurrenciesDataManager.getBaseCurrency();
        Activity activity = getActivity();
        if (m_currenciesToClose.isEmpty() || !(activity instanceof BaseActivity)) {
            return;
        }
        for (String currency : m_currenciesToClose) {
            if (!currency.equals(into)) {
                ConverterActivity.startActivity((BaseActivity) activity, into != null ? currency + "." + into : currency);
            }
        }
        dismissAllowingStateLoss();
    }
}
