/*
 * Builds order lookup requests whose fields are written by an anonymous subclass from the
 * arguments that buildOrderRequest captures. The command name is fixed at construction, and the
 * request is built before it is returned.
 */
package orders;

import app.marketdata.MarketDataFlags;
import messages.BaseRequest;
import app.contracts.ConidExchange;
import app.tagging.FieldTags;
import text.StringUtils;

/**
 * Base of the "l" and "ll" order lookup requests; "ll" is used when a label filter is given.
 */
public abstract class OrderRequestBase extends BaseRequest {
   public OrderRequestBase(boolean delete) {
     super(delete ? "ll" : "l");
  }

  /**
   * Each optional argument is written only when present. Null objects are skipped, and a negative
   * lookbackTime leaves out START_TIME, while 0 is still sent. A status filter is written only
   * when shouldSend agrees, and live or group flags only when they hold any flags.
   */
  public static BaseRequest buildOrderRequest(
      final String algoName, final ConidExchange conidExchange, final Long derivedKey,
      final OrdersStatusFilter statusFilter, final String accountFilter,
      final long lookbackTime, final MarketDataFlags groupFlags, final String requestKey,
      final String label, final LiveOrderStatusFilterFlagType liveFlags,
      final Boolean showFlag, final Integer maxRows, final String alias, final Boolean flag2) {
    BaseRequest request = new OrderRequestBase(StringUtils.isNotEmpty(label)) {
      @Override
      public void appendTo(StringBuffer sb) {
        // ALGO_NAME is appended first and without any check; the other fields follow in this fixed
        // order.
        FieldTags.ALGO_NAME.appendText(sb, algoName);
        if (conidExchange != null) {
          FieldTags.CONID_EXCHANGE.appendText(sb, conidExchange.getKey());
        }
        if (derivedKey != null) {
          FieldTags.DERIVED_KEY.appendNumber(sb, derivedKey);
        }
        if (liveFlags != null) {
          final MarketDataFlags mdf = MarketDataFlags.of(liveFlags.flagsHolder());
          if (MarketDataFlags.hasFlags(mdf)) {
            FieldTags.FLAGS.appendText(sb, MarketDataFlags.getFlags(mdf));
          }
        }
        if (showFlag != null) {
          FieldTags.SHOW_FLAG.appendText(sb, showFlag);
        }
        if (maxRows != null) {
          FieldTags.MAX_ROWS.appendNumber(sb, maxRows);
        }
        if (alias != null) {
          FieldTags.ALIAS.appendText(sb, alias);
        }
        if (flag2 != null) {
          FieldTags.FLAG_TWO.appendText(sb, flag2);
        }

        if (statusFilter != null) {
          if (statusFilter.shouldSend())
            FieldTags.ORDER_STATUS_FILTER.appendText(sb, statusFilter.value());
        }
        if (accountFilter != null) {
          FieldTags.ACCOUNT_FILTER.appendText(sb, accountFilter);
        }
        if (lookbackTime >= 0) {
          FieldTags.START_TIME.appendNumber(sb, new Long(lookbackTime));
        }
        if (MarketDataFlags.hasFlags(groupFlags)) {
          FieldTags.MARKET_FLAGS.appendText(sb, MarketDataFlags.getFlags(groupFlags));
        }

        if (requestKey != null) {
          FieldTags.REQUEST_KEY.appendText(sb, requestKey);
        }
        if (label != null) {
          FieldTags.LABEL_FILTER.appendText(sb, label);
        }
      }
    };

    // build runs here, so callers receive a request that is already built and need no separate
    // step.
    request.build();
    return request;
  }
}
