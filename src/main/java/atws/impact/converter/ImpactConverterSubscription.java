package atws.impact.converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.flags.OrderPreviewModel.OrderPreviewInfo;
import atws.activity.converter.CurrencyPairSubscription;
import atws.app.R;
import currency.Currency2;
import text.StringUtils;

/**
 * The currency pair of the impact converter (ImpactCurrencyConverterActivity): the activity's
 * listeners are bound with the activity, as its steps (To, From, convert, post-trade) are chosen
 * from this subscription's state.
 */
public class ImpactConverterSubscription extends CurrencyPairSubscription {
    private boolean m_postTrade;
    private String m_errorMessage;

    public ImpactConverterSubscription(SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onBindActivity(Activity activity) {
        if (activity instanceof ImpactCurrencyConverterActivity) {
            ImpactCurrencyConverterActivity converter = (ImpactCurrencyConverterActivity) activity;
            toCurrencyListener = converter.currencyPairListenerForTo();
            fromCurrencyListener = converter.currencyPairListenerForFrom();
            currencyPairDataListener = converter.currencyPairDataListener();
        }
    }

    @Override
    public void onUnbindActivity(Activity activity) {
        toCurrencyListener = null;
        fromCurrencyListener = null;
        currencyPairDataListener = null;
    }

    /** A currency can't be converted into itself: the From currency is no To choice. */
    public List<Currency2> toCurrenciesSupported() {
        List<Currency2> supported = new ArrayList<>(toCurrencies);
        supported.remove(fromCurrency());
        return supported;
    }

    public List<Currency2> toCurrenciesUnsupported() {
        return Collections.emptyList();
    }

    /** True once the conversion is done: the flow shows its post-trade step. */
    public boolean isPostTrade() {
        return m_postTrade;
    }

    public void setPostTrade(boolean postTrade) {
        m_postTrade = postTrade;
    }

    /** Before the convert step: the amounts and impact of an earlier pair go, and the flow is before trade. */
    public void prepareConversion() {
        m_postTrade = false;
        m_errorMessage = null;
        resetState();
    }

    @Override
    public void updateImpact(OrderPreviewInfo orderPreview) {
        super.updateImpact(orderPreview);
        Activity activity = activity();
        if (activity instanceof ImpactCurrencyConverterActivity) {
            ((ImpactCurrencyConverterActivity) activity).showPreviewBottomSheet(orderPreview);
        }
        updateFields();
    }

    @Override
    public void onImpactError(String errorMessage) {
        super.onImpactError(errorMessage);
        m_errorMessage = errorMessage;
        Activity activity = activity();
        if (activity instanceof ImpactCurrencyConverterActivity) {
            ((ImpactCurrencyConverterActivity) activity).showPreviewBottomSheetError(errorMessage);
        }
    }

    /** The last impact error; null when there is none or no activity. */
    public Dialog getErrorDialog() {
        Activity activity = activity();
        if (activity == null) {
            return null;
        }
        String message = StringUtils.isNotEmpty(m_errorMessage) ? m_errorMessage : activity.getString(R.string.FAILED_TO_GET_IMPACT);
        return new AlertDialog.Builder(activity).setTitle(R.string.WARNING).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /** The notes of the impact (its warning header and comments); null when there is none or no activity. */
    public Dialog getDialog() {
        Activity activity = activity();
        OrderPreviewInfo impact = impactData;
        if (activity == null || impact == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(StringUtils.isNotEmpty(impact.warningHeader()) ? impact.warningHeader() : "");
        for (String comment : impact.comments()) {
            text.append(text.length() > 0 ? "\n" : "").append(comment);
        }
        return new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).create();
    }
}
