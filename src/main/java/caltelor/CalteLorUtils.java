/*
 * Builds and reads the Bundle arguments for the future spread screen, decides whether a record can
 * open it, and creates the contract-chooser intent. createArgs and getExchangeList share the
 * "atws.activity.exchangelist" key, so the exchange array written by one is read by the other.
 * isSpreadAvailable uses the same conid, symbol and exchange checks as createArgs, and also
 * requires the feature flag.
 */
package caltelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.shared.util.SelectContractIntents;

import common.Logger;
import text.StringUtils;

import app.contracts.DerivativeType;
import app.contracts.SecType;

import control.Features;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.LoggerImpl;

/**
 * Utility methods for the future spread arguments and intents.
 */
public abstract class CalteLorUtils {
    public static final Logger log = new LoggerImpl("CalteLorUtils");

    public static Bundle createArgs(final Record rec) {
        final Bundle args = new Bundle();
        final String exchanges = rec.getFuturesExchanges();
        final SecType secType = rec.secTypeObj();
        final String symbol = rec.getSymbol();

        // With no exchange string, an empty Bundle is returned rather than null.
        if (!StringUtils.isNotEmpty(exchanges)) {
            log.err(String.format("Future spread args could not be created for [%s]. Futures exchanges is null", rec));
            return args;
        }

        final String conid;
        // For derivatives, the underlying's conid is used; otherwise the record's own conid is
        // used.
        if (SecType.isDerivative(secType)) {
            conid = rec.underlyingConidEx();
        } else {
            conid = rec.conid();
        }
        // Example: "A;B" gives ["A","B"]. A lone ";" gives an empty array because split drops
        // trailing empty strings, which is why the length is checked.
        final String[] exchangeList = exchanges.split(";");
        if (StringUtils.isNotEmpty(conid) && StringUtils.isNotEmpty(symbol) && exchangeList.length > 0) {
            args.putString("atws.activity.conidExchange", conid);
            args.putStringArray("atws.activity.exchangelist", exchangeList);
            args.putString("atws.activity.symbol", symbol);
        } else {
            log.err(String.format("Future spread args could not be created. Conid: %s. Symbol: %s. Exch list %s", conid, symbol, exchanges));
        }

        // If any check fails, the Bundle is still returned, with none of the three keys set.
        return args;
    }

    public static boolean isSpreadAvailable(final Record rec) {
        if (!Features.isQd4FutSpreadsEnabled()) {
            return false;
        }

        final String exchanges = rec.getFuturesExchanges();
        final SecType secType = rec.secTypeObj();
        final String symbol = rec.getSymbol();

        if (!StringUtils.isNotEmpty(exchanges) || !StringUtils.isNotEmpty(symbol)) {
            return false;
        }

        if (SecType.isDerivative(secType)) {
            // A true result means createArgs will find a conid and symbol. Only an exchange string
            // that splits to nothing still leaves its args empty.
            return StringUtils.isNotEmpty(rec.underlyingConidEx());
        } else {
            return StringUtils.isNotEmpty(rec.conid());
        }
    }

    public static List getExchangeList(final Bundle args) {
        final List exchElements = new ArrayList();
        if (args == null) {
            return exchElements;
        }
        final String[] exchList = args.getStringArray("atws.activity.exchangelist");
        if (exchList == null) {
            return exchElements;
        }

        // A new mutable list is returned in every case, so callers may change it. It is empty when
        // args or the key is missing.
        return new ArrayList(Arrays.asList(exchList));
    }

    public static Intent createIntent(final Context context) {
        final String[] expiredFutures = new String[]{DerivativeType.EXPIRED.toString()};
        // Every sec type except BAG is allowed. The expired derivative type and the futures sec
        // type string are passed as further filter arguments.
        return SelectContractIntents.newSecTypeFilterIntent(context, SecType.codesExcluding(Collections.singletonList(SecType.BAG)), expiredFutures, SecType.FUTURES.toString());
    }
}
