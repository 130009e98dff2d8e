/*
 * Collects the options for opening the orders and trades page and turns them into an Intent aimed
 * at the activity class that NavigationHub names. Callers set fields through the chained setters
 * or their short aliases, then call toIntent or build. Both go through fillBundle, which writes
 * each option that is set as an extra under a fixed key. OrdersTradesUtils reads the destination
 * tab and conidExchange keys back. createIntent is a shortcut that sets just the open-in-root
 * preference.
 */
package atws.shared.orderstrades;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import text.StringUtils;

import utils.Logger2;

public class OrdersTradesIntentBuilder {
    /**
     * Resolved when each builder is created, so the target is whatever activity NavigationHub's
     * launch intents report at that moment.
     */
    public final Class pageClass = NavigationHub.getLaunchIntents().ordersTradesActivity();
    public final OrdersTradesPageType pageType;
    public boolean openInRoot;
    public String conidExchange;
    public ContractSelectedParcelable contractData;
    public long orderId;
    public String symbol;
    public String secType;
    public boolean transparent;
    /**
     * Starts as true, so a symbol set on the builder is passed on unless filterBySymbol(false) is
     * called.
     */
    public boolean filterBySymbol = true;
    public boolean withTrades = true;

    public OrdersTradesIntentBuilder(OrdersTradesPageType pageType) {
        this.pageType = pageType;
    }

    /**
     * Builds an intent with no destination tab, because pageType is null and fillBundle then
     * writes no tab key. Open-in-root follows the user's stored preference and is false when no
     * user storage exists.
     */
    public static Intent createIntent(Context context) {
        PersistentStorage userPST = UserPersistentStorage.getInstance();
        boolean openInRoot = userPST != null && userPST.isOpenInRoot();
        return new OrdersTradesIntentBuilder(null)
                .setOpenInRoot(openInRoot)
                .toIntent(context);
    }

    public Intent toIntent(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, pageClass);
        // fillBundle(null) makes a fresh bundle on every call, so repeated toIntent calls do not
        // share extras.
        intent.putExtras(fillBundle(null));
        return intent;
    }

    /**
     * Writes only the options that are set: strings only when non-empty, booleans only when true,
     * so a missing key means unset or false to the reader. The symbol also needs filterBySymbol;
     * for example, symbol("X") with filterBySymbol(false) leaves the symbol key out. An existing
     * bundle is added to and returned; with null a new one is made.
     */
    public Bundle fillBundle(Bundle data) {
        data = data != null ? data : new Bundle();
        if (pageType != null) {
            data.putString("atws.activity.orderstrades.destination.tab", pageType.codeName());
        }
        if (openInRoot) {
            data.putBoolean("open_in_root", true);
        }
        if (StringUtils.isNotEmpty(conidExchange)) {
            data.putString("atws.activity.conidExchange", conidExchange);
        }
        if (contractData != null) {
            data.putParcelable("atws.contractdetails.data", contractData);
        }
        if (filterBySymbol && StringUtils.isNotEmpty(symbol)) {
            data.putString("atws.activity.symbol", symbol);
        }
        if (StringUtils.isNotEmpty(secType)) {
            data.putString("atws.activity.secType", secType);
        }
        // orderId goes in only when Logger2.isNull does not report it as null; the field starts at
        // zero.
        if (!Logger2.isNull(orderId)) {
            data.putLong("atws.act.order.orderId", orderId);
        }
        if (transparent) {
            data.putBoolean("atws.activity.transparent", true);
        }
        return data;
    }

    public OrdersTradesIntentBuilder setConidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
        return this;
    }

    /** The contract in its encoded form (legs included). */
    public OrdersTradesIntentBuilder setConidExchange(app.contracts.ConidExchange conidExchange) {
        // A null contract clears the string field, so fillBundle then writes no conidExchange key.
        return setConidExchange(conidExchange == null ? null : conidExchange.encode());
    }

    public OrdersTradesIntentBuilder setContractData(ContractSelectedParcelable contractData) {
        this.contractData = contractData;
        return this;
    }

    public OrdersTradesIntentBuilder setOpenInRoot(boolean openInRoot) {
        this.openInRoot = openInRoot;
        return this;
    }

    public OrdersTradesIntentBuilder setOrderId(long orderId) {
        this.orderId = orderId;
        return this;
    }

    public OrdersTradesIntentBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public OrdersTradesIntentBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public OrdersTradesIntentBuilder setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public OrdersTradesIntentBuilder contractDetails(ContractSelectedParcelable contractData) {
        return setContractData(contractData);
    }

    public OrdersTradesIntentBuilder conidExchange(String conidExchange) {
        return setConidExchange(conidExchange);
    }

    public OrdersTradesIntentBuilder symbol(String symbol) {
        return setSymbol(symbol);
    }

    /** With false the symbol is not passed on, so the page lists the rows of all symbols. */
    public OrdersTradesIntentBuilder filterBySymbol(boolean filterBySymbol) {
        this.filterBySymbol = filterBySymbol;
        return this;
    }

    /** Whether the caller wants the trades shown beside the page's rows; kept with the builder, no page reads it yet. */
    public OrdersTradesIntentBuilder withTrades(boolean withTrades) {
        this.withTrades = withTrades;
        return this;
    }

    public Intent build(Context ctx) {
        return toIntent(ctx);
    }
}
