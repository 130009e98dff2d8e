package utils;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.contractdetails.sheet.OrderRowHolder;
import app.resources2.ResourceStrings;

import atws.app.R;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvFrequency;
import atws.shared.recurringinvestment.RecurringInvPurchaseMethod;
import atws.shared.recurringinvestment.RecurringInvestment;

/**
 * Texts of a recurring investment plan in the order lists: its amount, frequency and status.
 */
public final class RecurringDescriptionFormatter {

    private RecurringDescriptionFormatter() {
    }

    /** "Monthly" for MONTHLY, "Biweekly" for BIWEEKLY; "" when unknown. */
    public static String formatFrequency(RecurringInvFrequency frequency) {
        if (frequency == null) {
            return "";
        }
        String code = frequency.codeName();
        return code.charAt(0) + code.substring(1).toLowerCase(java.util.Locale.US);
    }

    /** What each purchase buys: "1,000 USD" by cash, or the number of shares when it buys shares. */
    public static String formatAmount(RecurringInvestment investment) {
        String amount = NumberUtils.format(investment.getAmount());
        if (investment.getPurchaseMethod() == RecurringInvPurchaseMethod.SHARES) {
            return amount;
        }
        return investment.getCurrency() == null ? amount : amount + " " + investment.getCurrency();
    }

    /** The plan's instruction: "1,000 USD, Monthly". */
    public static String format(RecurringInvestment investment) {
        String frequency = formatFrequency(investment.getFrequency());
        String amount = formatAmount(investment);
        return frequency.isEmpty() ? amount : amount + ", " + frequency;
    }

    /** The amount before the contract's description, keeping the description's styling. */
    public static CharSequence formatDescription(RecurringInvestment investment, CharSequence description) {
        return TextUtils.concat(formatAmount(investment), " ", description);
    }

    public static CharSequence buildDescription(RecurringInvestment investment, CharSequence description) {
        return formatDescription(investment, description);
    }

    /** An active plan shows as scheduled (a working order), an inactive one as cancelled. */
    public static void bindStatus(TextView statusView, ImageView statusIconView, boolean active) {
        OrderStatus status = active ? OrderStatus.SUBMITTED : OrderStatus.CANCELLED;
        String text = ResourceStrings.getString(active ? R.string.RI_SCHEDULED : R.string.CANCELED);
        OrderRowHolder.bindStatusViews(statusView, statusIconView, status.getId(), text);
    }

    public static void setStatus(TextView statusView, ImageView statusIconView, boolean active) {
        bindStatus(statusView, statusIconView, active);
    }
}
