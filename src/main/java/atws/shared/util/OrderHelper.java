/*
 * Static helpers for order and contract screens: permission and flag checks on records, order
 * counts from a table model's storage, a one-entry contract cache, icon-decorated text,
 * contract-details navigation and RTL-aware margins. The checks read the live session's
 * subscription manager through ConnectionController. The three counting methods share one path:
 * the table model's presenter, cast to FilterableModel, supplies a storage map whose OrderRecord3
 * values are tested. setCachedContracts and getCachedContracts share the static cachedData pair.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.contract.select.ContractSelectedParcelable;

import app.jaltavio.table.OrdersTableModel;

import app.orders.FilterableModel;

import atws.shared.orders.OrderStatus;

import control.ConnectionController;
import control.Record;
import control.MktDataAvailability;

import app.contracts.SecType;
import app.contracts.SymbolInfo;

import orders.OrderRecord3;

import portfolio.PositionRecord;

import resources.DrawableIds;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.CommonUtils;
import utils.MarginConfig;
import utils.TextUtil;

import java.util.Currency;
import java.util.Map;

import app.navigation.NavigationHub;

/**
 * Utils related to orders
 */
public abstract class OrderHelper {

    /** Options can be traded on the record: the session allows options trading. */
    public static boolean isOptionTradingEnabled(Record record) {
        return record != null && ConnectionController.getInstance().getSubscriptionManager().supportsOptions();
    }

    /**
     * The record must not be null. Bag and bond-like types are never modifiable; other types also
     * need bundled market data and a record that is not excluded.
     */
    public static boolean isOrderModifiable(Record record) {
        SecType secType = SecType.fromCode(record.getSecType());
        return !secType.isBagType() && !secType.isBondLike() && MktDataAvailability.isBundled(record.marketDataAvailability()) && !record.isExcluded();
    }

    /**
     * True only when logical is true and the sec type string contains the futures code anywhere,
     * so a combined code containing it also matches.
     */
    public static boolean isFlaggedCode(String secType, boolean logical) {
        return !StringUtils.isEmpty(secType) && secType.contains(SecType.FUTURES.getCode()) && logical;
    }

    /**
     * All four conditions must hold: the subscription allows flags, the underlying is options or
     * futures options, and the record is neither excluded nor hidden.
     */
    public static boolean canShowFlag(Record record) {
        return ConnectionController.getInstance().getSubscriptionManager().isFlagAllowed()
                && SecType.isOptionsOrFop(record.getUnderlyingSecType())
                && !record.isExcluded()
                && !record.isHidden();
    }

    /**
     * A null record or empty symbol is not flagged; otherwise the symbol is flagged when it
     * contains the options code as a substring.
     */
    public static boolean isOrderFlagged(Record record) {
        return record != null && isFlaggedSymbol(record.getSymbol());
    }

    public static boolean isFlaggedSymbol(String symbol) {
        return !StringUtils.isEmpty(symbol) && symbol.contains(SecType.OPTIONS.getCode());
    }


    /**
     * Only the stock type qualifies, and only when the subscription allows derivative trading.
     */
    public static boolean isDerivativeTradable(SecType secType) {
        return StringUtils.areEqual(secType, SecType.STOCK)
                && ConnectionController.getInstance().getSubscriptionManager().isDerivativeTradingAllowed();
    }

    /**
     * The presenter must be a FilterableModel or the cast throws. A null order map counts as 0,
     * values that are not OrderRecord3 are skipped, and the rest count when their status allows
     * cancellation.
     */
    public static int countCancellableOrders(OrdersTableModel ordersDestination) {
        FilterableModel model = (FilterableModel) ordersDestination.getPresenter();
        Map orders = model.getStorage().getOrders();
        int result = 0;
        if (orders != null) {
            for (Object ob : orders.values()) {
                if (ob instanceof OrderRecord3) {
                    OrderRecord3 order = (OrderRecord3) ob;

                    if (OrderStatus.cancellationAllowed(order.getStatus())) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * One-entry cache: first holds the hash code as an Integer and second the contract array. It
     * starts as (null, null) and is replaced whole by setCachedContracts.
     */
    public static MarginConfig cachedData = new MarginConfig(null, null);

    /**
     * A missing hash code is read as Integer.MIN_VALUE. The array comes back only on an exact hash
     * match: after setCachedContracts(42, arr), asking for 42 gives arr and 43 gives null.
     */
    public static ContractSelectedParcelable[] getCachedContracts(int hashCode) {
        int cachedHashCode = CommonUtils.toInt((Integer) cachedData.first(), Integer.MIN_VALUE);
        if (cachedHashCode == hashCode) {
            return (ContractSelectedParcelable[]) cachedData.second();
        }
        return null;
    }

    /**
     * Unknown codes make Currency.getInstance throw IllegalArgumentException, which is caught and
     * turned into null; no other exception is caught.
     */
    public static String getCurrencyName(String currencyCode) {
        try {
            Currency currency = Currency.getInstance(currencyCode);
            return TextUtil.normalize(currency.getDisplayName());
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    public static CharSequence formatDescription(SymbolInfo symbol) {
        String securityType = symbol.getSecType();
        return SymbolInfo.buildDisplayText(symbol.getConidEx(), securityType, symbol.getSymbol(), symbol.getIndustry(), symbol.getCategory(), symbol.getSubCategory(), symbol.getDisplayText(), symbol.isEventTrader());
    }

    /**
     * Same traversal as countCancellableOrders, counting orders whose status reports filled.
     */
    public static int countFilledOrders(OrdersTableModel ordersDestination) {
        FilterableModel model = (FilterableModel) ordersDestination.getPresenter();
        Map orders = model.getStorage().getOrders();
        int result = 0;
        if (orders != null) {
            for (Object ob : orders.values()) {
                if (ob instanceof OrderRecord3) {
                    OrderRecord3 order = (OrderRecord3) ob;
                    if (OrderStatus.orderFilled(order.getStatus())) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /** All the orders, as countOrders. */
    public static int countAllOrders(OrdersTableModel ordersDestination) {
        return countOrders(ordersDestination);
    }

    /**
     * Counts every OrderRecord3 value in the storage map regardless of status; a null map gives 0.
     */
    public static int countOrders(OrdersTableModel ordersDestination) {
        FilterableModel model = (FilterableModel) ordersDestination.getPresenter();
        Map orders = model.getStorage().getOrders();
        int result = 0;
        if (orders != null) {
            for (Object ob : orders.values()) {
                if (ob instanceof OrderRecord3) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * The string must contain "{" and "}", because the image span covers the text from the first
     * "{" through the first "}". Example: "Tap {icon} to open" puts the icon over indices 4 to 10.
     * The icon is tinted white and is 14 pixels times the UI scale on each side.
     */
    public static Spannable buildIconText(Context context, int resource) {
        String str = ResourceStrings.getString(resource);
        SpannableString text = new SpannableString(str);

        int start = str.indexOf("{");
        int end = str.indexOf("}") + 1;

        // mutate gives this span its own drawable state, so the tint does not reach other users of
        // the same drawable.
        Drawable linkIcon = AppCompatResources.getDrawable(context, DrawableIds.inline_icon).getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(linkIcon, Color.WHITE);
        int size = (int) (14 * BaseUIUtil.getScale());
        linkIcon.setBounds(0, 0, size, size);

        ImageSpan icon = new ImageSpan(linkIcon, ImageSpan.ALIGN_BASELINE);
        text.setSpan(icon, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The intent targets the contract-details activity through a package context for
     * BaseUIUtil.packageName and carries the selected contract and the position's chart periods.
     * The result comes back under RequestCodes.CONTRACT_DETAILS. A missing package is logged and
     * nothing is opened.
     */
    public static void openContractDetails(Activity activity, PositionRecord p) {
        try {
            ContractSelectedParcelable selectedContract = ContractSelectedParcelable.fromPosition(p);
            Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.packageName, 0), NavigationHub.getLaunchIntents().getContractDetailsActivity());
            intent.putExtra("atws.contractdetails.data", selectedContract);
            intent.putExtra("atws.contractdetails.availableChartPeriods", p.getAvailableChartPeriods());
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logError("Failed to open contract details for position=" + p, e);
        }
    }

    public static void setCachedContracts(int hashCode, ContractSelectedParcelable[] contracts) {
        cachedData = new MarginConfig(hashCode, contracts);
    }

    public static void setIconText(TextView view, int resource) {
        setIconTextValue(view, ResourceStrings.getString(resource));
    }

    /**
     * " _" is appended and the final underscore is drawn as the trailing icon. Example: "More"
     * becomes "More _" with the icon over index 5 to 6. The icon is sized to the text size, tinted
     * with the current text colour and mirrored in RTL. The subscription flag sets the view
     * enabled at full alpha, or disabled at 0.4 alpha.
     */
    public static void setIconTextValue(TextView view, String templateText) {
        String str = templateText + " _";
        SpannableString text = new SpannableString(str);

        int start = str.length() - 1;
        int end = str.length();

        Drawable linkIcon = AppCompatResources.getDrawable(view.getContext(), DrawableIds.trailing_icon).getConstantState().newDrawable().mutate();
        linkIcon.setAutoMirrored(true);
        linkIcon.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        DrawableCompat.setTint(linkIcon, view.getCurrentTextColor());

        int size = (int) view.getTextSize();
        linkIcon.setBounds(0, 0, size, size);

        ImageSpan icon = new ImageSpan(linkIcon, ImageSpan.ALIGN_BASELINE);
        text.setSpan(icon, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);

        boolean enabledAlt = ConnectionController.getInstance().getSubscriptionManager().isIconTextEnabled();
        view.setEnabled(enabledAlt);
        view.setAlpha(enabledAlt ? 1f : 0.4f);
    }

    /**
     * Only MarginLayoutParams are changed. Horizontal first and second are treated as start and
     * end and swap under RTL: with (8, 16) in RTL the left margin becomes 16 and the right 8. A
     * null or negative value leaves that side alone. The result is true if any margin actually
     * changed; the existing params object is edited in place.
     */
    public static boolean applyMargins(View view, MarginConfig horizontal, MarginConfig vertical) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        boolean set = false;

        if (params instanceof ViewGroup.MarginLayoutParams) {
            final boolean isRtl = BaseUIUtil.isRtl();

            Integer left = (Integer) (isRtl ? horizontal.second() : horizontal.first());
            if (left != null && left > -1) {
                if (((ViewGroup.MarginLayoutParams) params).leftMargin != left) {
                    ((ViewGroup.MarginLayoutParams) params).leftMargin = left;
                    set = true;
                }
            }
            Integer right = (Integer) (isRtl ? horizontal.first() : horizontal.second());
            if (right != null && right > -1) {
                if (((ViewGroup.MarginLayoutParams) params).rightMargin != right) {
                    ((ViewGroup.MarginLayoutParams) params).rightMargin = right;
                    set = true;
                }
            }

            Integer top = (Integer) vertical.first();
            if (top != null && top > -1) {
                if (((ViewGroup.MarginLayoutParams) params).topMargin != top) {
                    ((ViewGroup.MarginLayoutParams) params).topMargin = top;
                    set = true;
                }
            }
            Integer bottom = (Integer) vertical.second();
            if (bottom != null && bottom > -1) {
                if (((ViewGroup.MarginLayoutParams) params).bottomMargin != bottom) {
                    ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottom;
                    set = true;
                }
            }
        }
        return set;
    }
}
