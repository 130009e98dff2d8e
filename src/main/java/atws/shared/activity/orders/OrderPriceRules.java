/*
 * Static helpers that derive a reference price for order entry from quote or record data and turn
 * it into limit values and display text. getLimitFromQuote is the shared source: it takes the
 * first available quote price and converts it with OrderRulesResponse.toBaseUnits. getLimitPrice
 * chooses by order type between that, a bid/ask-clamped limit, and the order's limit or aux price.
 * computeLimit and the text builders pass the quote price to OrderEntryUtils once their guards
 * pass. A static key set records which contracts have shown the price rule dialog; it is shared by
 * all callers until clearShownRules empties it.
 */
package atws.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.os.Bundle;

import atws.shared.util.BaseUIUtil;

import control.QuoteData;
import control.Record;

import java.util.HashSet;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import orders.Order;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import text.StringUtils;

import utils.FormatUtils;
import utils.Logger2;
import utils.NumberUtils;

/**
 * Limit price evaluation helpers for order entry.
 */
public abstract class OrderPriceRules {
    /**
     * Empties shownRuleKeys so the rule dialog can be shown again for any contract.
     */
    public static void clearShownRules() {
        shownRuleKeys.clear();
    }

    // Keys for which the price rule dialog was already shown
    public static HashSet shownRuleKeys = new HashSet();

    public static double computeLimit(QuoteData quote, OrderRulesResponse orderRules, Account account, double value, boolean negative) {
        Double quotePrice = getLimitFromQuote(quote, orderRules);
        // No quote price, a value that is not positive, or no account give Double.MAX_VALUE
        // instead of a computed result.
        if (quotePrice == null || Logger2.isUnset(quotePrice) || Logger2.isNotPositive(value) || account == null) {
            return Double.MAX_VALUE;
        }
        return OrderEntryUtils.computeQuantity(orderRules, quotePrice, negative, hasLimitOrder(orderRules, account), value);
    }

    public static void showRuleDialog(ConidExchange conidExchange, OrderRulesResponse orderRules, final Activity activity) {
        // Nothing is shown for excluded contracts or when rules or activity are missing.
        if (ConidExchange.isExcluded(conidExchange) || orderRules == null || activity == null) {
            return;
        }

        // The key is recorded before the dialog opens, so each contract key shows it at most once
        // until clearShownRules runs, and only when the rules carry a multiplier.
        if (orderRules.hasMultiplier() && !shownRuleKeys.contains(conidExchange.getKey())) {
            shownRuleKeys.add(conidExchange.getKey());

            Bundle dlgArgs = new Bundle();
            // Exchange and multiplier are passed to the dialog as string arguments.
            dlgArgs.putString("atws.order.rule.trading.currency", orderRules.getExchange());
            dlgArgs.putString("atws.order.rule.price.magnifier", "" + orderRules.getMultiplier());
            activity.showDialog(165, dlgArgs);
        }
    }

    public static String buildLimitText(QuoteData quote, OrderRulesResponse orderRules, Account account, double value, boolean negative) {
        Double quotePrice = getLimitFromQuote(quote, orderRules);
        // Same guards as computeLimit, but an empty string is returned so the caller shows
        // nothing.
        if (quotePrice == null || Logger2.isUnset(quotePrice) || Logger2.isNotPositive(value) || null == account) {
            return "";
        }

        return OrderEntryUtils.formatQuantity(orderRules, quotePrice, OrderEntryDataHolder.QUANTITY_LABEL, false, hasLimitOrder(orderRules, account), value, negative, true);
    }

    public static String buildLimitTextFromString(QuoteData quote, String text, OrderRulesResponse orderRules, Account account, boolean negative) {
        // Parses the text with BaseUIUtil.parseDoubleSafe and then formats like buildLimitText.
        return buildLimitText(quote, orderRules, account, BaseUIUtil.parseDoubleSafe(text), negative);
    }

    public static Double getLimitPrice(Record record, String quantity, OrderTypeToken token, Double limit, Double aux, Character side, OrderRulesResponse orderRules) {
        Double limitPrice = Double.MAX_VALUE;

        // Record, quantity and side are all required; otherwise, or for an UNKNOWN security type,
        // Double.MAX_VALUE is returned.
        if (record != null && quantity != null && side != null) {
            if (SecType.fromCode(record.getSecTypeCode()) == SecType.UNKNOWN) {
                return limitPrice;
            }
            // Limit-style types clamp the entered limit against the record's bid or ask.
            if (token == OrderTypeToken.LIMIT || token == OrderTypeToken.LIT || token == OrderTypeToken.LIMIT_ON_CLOSE) {
                limitPrice = OrderPriceRules.getLimitFromRecord(record, side, quantity, limit, orderRules);
            } else if (token == OrderTypeToken.STOP_LIMIT) {
                limitPrice = OrderRulesResponse.toBaseUnits(limit, orderRules);
            } else if (OrderTypeToken.isStopType(token)) {
                limitPrice = OrderRulesResponse.toBaseUnits(aux, orderRules);
            } else if (!OrderTypeToken.isTrailingType(token) && !OrderTypeToken.isRelativeToStock(token) &&
                    (token == OrderTypeToken.MARKET || token == OrderTypeToken.MKT_PROTECT || token == OrderTypeToken.MARKET_TO_LIMIT ||
                            token == OrderTypeToken.PEG_MARKET || token == OrderTypeToken.PEG_MIDPOINT ||
                            token == OrderTypeToken.MARKET_ON_CLOSE || token == OrderTypeToken.BOX_TOP ||
                            token == OrderTypeToken.RELATIVE || token == OrderTypeToken.VOLATILITY)) {
                // Market-like types that are neither trailing nor relative to stock take the quote
                // price.
                limitPrice = getLimitFromQuote(record, orderRules);
            }

            // If the chosen price is unset, the quote price is used instead.
            if (Logger2.isUnset(limitPrice)) {
                limitPrice = getLimitFromQuote(record, orderRules);
            }
        }
        return limitPrice;
    }

    public static Double getLimitForOrder(Record record, Order order, OrderRulesResponse orderRules) {
        if (record == null || order == null) {
            return Double.MAX_VALUE;
        }

        // Maps the order onto getLimitPrice: the string form of getBid as quantity, getLimit as
        // limit, getStop as aux and getKind as side.
        OrderTypeToken token = OrderTypeToken.findByCode(order.getTokenCode());
        return getLimitPrice(record, StringUtils.valueOf(order.getBid()), token, order.getLimit(), order.getStop(), order.getKind(), orderRules);
    }

    public static String formatLimitTextForPrice(QuoteData quote, OrderRulesResponse orderRules, Account account, Double limitPrice, boolean negative) {
        Double quotePrice = getLimitFromQuote(quote, orderRules);
        // Unlike buildLimitText, this guard checks whether the given limit price is unset instead
        // of whether the value is positive, and the fourth formatQuantity argument is true.
        if (quotePrice == null || Logger2.isUnset(quotePrice) || Logger2.isUnset(limitPrice) || null == account) {
            return "";
        }

        return OrderEntryUtils.formatQuantity(orderRules, quotePrice, OrderEntryDataHolder.QUANTITY_LABEL, true, hasLimitOrder(orderRules, account), limitPrice, negative, true);
    }

    public static Double getLimitFromRecord(Record record, Character side, String quantity, Double limitPrice, OrderRulesResponse orderRules) {
        // An empty quantity returns Double.MAX_VALUE before any clamping.
        if (StringUtils.isEmpty(quantity)) {
            return Double.MAX_VALUE;
        }

        // A null limit becomes Double.MAX_VALUE, so for a buy with a set ask it is replaced by the
        // ask.
        Double paramProperties = Logger2.valueOrDefault(limitPrice, Double.MAX_VALUE);

        if ('B' == side) { // Buy: limit price is capped at the ask price
            // Example: a buy limit of 105 against ask 100 becomes 100, while 95 stays 95; any side
            // other than 'B' takes the sell branch.
            Double ask = NumberUtils.parseDoubleOrNull(record.getAskPrice());
            if (!Logger2.isUnset(ask) && (Logger2.isUnset(paramProperties) || paramProperties > ask)) {
                paramProperties = ask;
            }
        } else { // Sell: limit price is raised to at least the bid price
            Double bid = NumberUtils.parseDoubleOrNull(record.getBidPrice());
            // Example: a sell limit of 95 against bid 100 becomes 100, while 105 stays 105.
            if (!Logger2.isUnset(bid) && (Logger2.isUnset(paramProperties) || paramProperties < bid)) {
                paramProperties = bid;
            }
        }

        // Conversion happens after clamping, so the limit is compared with bid and ask in their
        // quoted units.
        return OrderRulesResponse.toBaseUnits(paramProperties, orderRules);
    }

    /**
     * The price of a derived-price order: the record's quote price (getLimitFromQuote) moved by the relative offset;
     * null while either is missing.
     */
    public static Double priceFor(Record record, Double relativeOffset) {
        // Example: a quote price of 100.5 and an offset of -0.25 give 100.25; the quote price is
        // taken with null rules.
        final Double quotePrice = getLimitFromQuote(record, null);
        if (quotePrice == null || Logger2.isUnset(quotePrice) || relativeOffset == null || Logger2.isUnset(relativeOffset)) {
            return null;
        }
        return quotePrice + relativeOffset;
    }

    public static Double getLimitFromQuote(QuoteData quote, OrderRulesResponse orderRules) {
        Double limitPrice = Double.MAX_VALUE;

        // A null quote returns Double.MAX_VALUE without the toBaseUnits conversion.
        if (quote == null) {
            return limitPrice;
        }

        // Prices are tried in the order last, ask, close, previous close; only ask and close have
        // grouping separators removed before parsing.
        String limitPriceStr = quote.getLast();
        if (StringUtils.isNotEmpty(limitPriceStr)) {
            limitPrice = NumberUtils.parseDoubleOrNull(limitPriceStr);
        } else if (StringUtils.isNotEmpty(quote.getAsk())) {
            limitPrice = NumberUtils.parseDoubleOrNull(FormatUtils.removeGroupingSeparators(quote.getAsk()));
        } else if (StringUtils.isNotEmpty(quote.close())) {
            limitPrice = NumberUtils.parseDoubleOrNull(FormatUtils.removeGroupingSeparators(quote.close()));
        } else if (StringUtils.isNotEmpty(quote.getPrevClose())) {
            limitPrice = NumberUtils.parseDoubleOrNull(quote.getPrevClose());
        }

        // If no price field is present, Double.MAX_VALUE is passed to toBaseUnits.
        return OrderRulesResponse.toBaseUnits(limitPrice, orderRules);
    }

    public static boolean isTradeable(SecType secType) {
        // True for any non-null type except futures, options and futures options.
        return secType != null && secType != SecType.FUTURES && secType != SecType.OPTIONS && secType != SecType.FUTURES_OPTIONS;
    }

    public static boolean hasLimitOrder(OrderRulesResponse orderRules, Account account) {
        // True only with a non-empty price scale, a MARKET rule that uses fractional quantity, and
        // an account that supports fractional; orderRules and account are dereferenced, so neither
        // may be null.
        OrderRule orderRule = orderRules.getOrderRules(true).findByToken(OrderTypeToken.MARKET);
        return !Logger2.isNullOrEmpty(orderRules.getPriceScale()) && orderRule != null && orderRule.usesFractionalQuantity() && account.supportsFractional();
    }
}
