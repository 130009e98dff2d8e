/*
 * Keeps a currency-conversion panel up to date: the converted amount and its label, the account
 * currency, the conversion rate and a funds message row. The constructor looks up every view,
 * loads the rate icon, wires the disclosure button to a popup, clears all text and hides the
 * message row. After that, callers push data through updateAmounts, updateMessage, updateRate and
 * updateCurrency, which do not depend on each other. updateRate makes the rate row tappable only
 * for a usable rate, and a tap copies the rate's absolute value into the order entry data holder
 * as the amount.
 */
package atws.shared.activity.orders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.shared.ui.ComplianceAnnotationHelper;
import atws.shared.ui.component.LinkTextHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import account.Account;
import account.Account2;

import control.AllowedFeatures;
import control.Record;

import kotlin.Pair;

import app.resources2.ResourceStrings;

import resources.DrawableIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

public class CurrencyConversionSection {

    /**
     * Shown when there is no rate or no account. updateRate also compares an incoming rate against
     * it, ignoring case, so a placeholder passed back in never becomes tappable.
     */
    public final static String PLACEHOLDER_TEXT = ResourceStrings.getString(StringIds.not_available).toUpperCase();
    public final TextView messageView;
    public final TextView labelView;
    public final TextView amountView;
    public final TextView currencyView;
    public final TextView rateView;
    public final Drawable disclosureIcon;
    public final View disclosureButton;
    public final View rateClickArea;
    public final View rateRow;
    public final View messageRow;
    public final ImageView messageIcon;

    public CurrencyConversionSection(View view) {
        currencyView = (TextView) view.findViewById(ViewIds.account_currency);
        amountView = (TextView) view.findViewById(ViewIds.converted_amount);
        labelView = (TextView) view.findViewById(ViewIds.converted_amount_label);
        rateView = (TextView) view.findViewById(ViewIds.conversion_rate);
        rateClickArea = view.findViewById(ViewIds.conversion_rate_action);
        // The icon is auto-mirrored so it flips in right-to-left layouts. updateRate places it at
        // the end of the rate text.
        disclosureIcon = AppCompatResources.getDrawable(view.getContext(), DrawableIds.rate_action_icon);
        disclosureIcon.setAutoMirrored(true);
        messageView = (TextView) view.findViewById(ViewIds.funds_message);
        messageRow = view.findViewById(ViewIds.funds_message_row);
        messageIcon = (ImageView) view.findViewById(ViewIds.funds_message_icon);
        rateRow = view.findViewById(ViewIds.conversion_rate_row);
        disclosureButton = view.findViewById(ViewIds.conversion_disclosure);
        disclosureButton.setOnClickListener(v -> onDisclosureClick(v));
        // Everything starts empty, and the message row stays hidden until updateMessage receives
        // non-blank text.
        currencyView.setText("");
        labelView.setText("");
        rateView.setText("");
        messageView.setText("");
        messageRow.setVisibility(View.GONE);
    }

    public static void showAutoConversionDisclosure() {
        FaqUtils.openFaqWithResId("disclosure_auto_curr_conv", StringIds.auto_currency_conversion_disclosure);
    }

    /**
     * The rate string is normalized, parsed and made positive on each click, so "-1.25" sets an
     * amount of 1.25. A result of 0 leaves the amount unchanged.
     */
    public final View.OnClickListener createRateClickListener(final String currencyRateStr, final OrderEntryDataHolder context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double d = Math.abs(BaseUIUtil.parseDoubleSafe(utils.StringUtils.normalizeNumber(currencyRateStr)).doubleValue());
                if (d > 0.) {
                    context.setAmount(d);
                }
            }
        };
    }

    public final void onDisclosureClick(View v) {
        // The popup shows the cross-currency disclosure HTML. Its link opens the auto-conversion
        // FAQ only when the popup content is a TextView; otherwise the link is not bound and the
        // case is only logged.
        PopupWindow popup = BaseUIUtil.showPopupAtView(disclosureButton, BaseUIUtil.htmlToSpanned(ResourceStrings.getString(StringIds.cross_currency_disclosure)));
        if (popup.getContentView() instanceof TextView) {
            LinkTextHelper linkHelper = new LinkTextHelper((TextView) popup.getContentView());
            linkHelper.bindLinkAction(() -> showAutoConversionDisclosure(), true);
        } else {
            Logger2.log("AccountDataSection->Cross-Currency disclosure: TextView is expected to open Link.");
        }
    }

    public void updateAmounts(CellHolder autoConversionCell, Record record) {
        // The first element of the pair goes to the amount view and the second to the label view.
        Pair<String, String> res = autoConversionCell.formatCell(record);
        labelView.setText(res.getSecond());
        amountView.setText(res.getFirst());

        // Unless isVisible converts to true, the false default hides the disclosure button.
        boolean visible = Logger2.toBoolean(autoConversionCell.isVisible(), false);
        BaseUIUtil.setVisibleOrGone(disclosureButton, visible);
    }

    public void updateMessage(String message, Account2 account) {
        if (StringUtils.isNotBlank(message)) {
            // The row is shown only when the funds-on-hold feature is enabled, with true passed as
            // the default. The text and annotation are still set when it stays hidden.
            BaseUIUtil.setVisibleOrGone(messageRow, AllowedFeatures.SHOW_FUNDS_ON_HOLD.isEnabled(true));

            messageView.setText(message);
            ComplianceAnnotationHelper.bindAnnotationWithResId(account, messageRow, messageIcon, "OrderEntry", StringIds.funds_on_hold_info);
        } else {
            messageRow.setVisibility(View.GONE);
        }
    }

    public void updateRate(String currencyRateStr, OrderEntryDataHolder context) {
        // Listeners and clickability are cleared first, so a listener left from an earlier usable
        // rate cannot survive an unusable one.
        rateRow.setOnClickListener(null);
        rateClickArea.setOnClickListener(null);
        rateRow.setClickable(false);
        rateClickArea.setClickable(false);

        // A rate counts as usable when it is non-empty, not exactly "0" and not the placeholder.
        // "0.00" passes this check, but its click listener parses to 0 and does nothing.
        if (StringUtils.isNotEmpty(currencyRateStr) && !"0".equals(currencyRateStr) && !PLACEHOLDER_TEXT.equalsIgnoreCase(currencyRateStr)) {
            View.OnClickListener listener = createRateClickListener(currencyRateStr, context);
            rateRow.setOnClickListener(listener);
            rateClickArea.setOnClickListener(listener);
            rateView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, disclosureIcon, null);
        } else {
            rateView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // Only an empty rate is replaced by the placeholder; a rejected value such as "0" is shown
        // as it is.
        rateView.setText(StringUtils.isEmpty(currencyRateStr) ? PLACEHOLDER_TEXT : currencyRateStr);
    }

    public void updateCurrency(Account currentAccount) {
        // Both null and Account.NONE show the placeholder instead of a display name.
        boolean noAccountSelected = currentAccount == null || currentAccount.equals(Account.NONE);
        currencyView.setText(noAccountSelected ? PLACEHOLDER_TEXT : currentAccount.getDisplayName());
    }
}
