/*
 * Builds the startup bot command for an order. With an origin id, it writes a "BOT" object holding
 * ORIGIN_ID and, if order data exists, an "ORDER" object of short-keyed fields. Separately it
 * writes the contract id as "CEX". A field is copied only when it passes a check: prices, amounts
 * and offsets must parse as numbers, and the other fields must be non-empty strings.
 */
package bot;

import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.util.MobileTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.ContractParser;

import text.StringUtils;

import utils.Logger2;
import utils.NumberUtils;

import melneno.CustomDataFiller;

public class OrderBotCommand extends CustomDataFiller {

  public final String m_originID;
  public final String m_cex;
  public final OrderDataParcelable m_order;

  public OrderBotCommand(String msgType, String msgId, String originID, String cex, OrderDataParcelable order) {
    super(msgType, msgId);
    m_originID = originID;
    m_cex = cex;
    m_order = order;
  }

  /**
   * True when the value's string form gives a non-null result from NumberUtils.parseNumber; null
   * input is false.
   */
  public static boolean isNumeric(Object o) {
    return o != null && NumberUtils.parseNumber(o.toString()) != null;
  }

  public static boolean isNonBlankString(Object o) {
    return o != null && StringUtils.isNotEmpty(o.toString());
  }

  @Override
  public JSONArray getSupportedTools() {
    return MobileTool.getJSONArrayOfSupportedTools();
  }

  @Override
  public void fillJson(JSONObject aJUp) throws JSONException {
    // Without an origin id neither BOT nor the log line is written, even if order data is set; CEX
    // is still added below.
    if (m_originID != null) {
      JSONObject bot = new JSONObject();
      bot.put("ORIGIN_ID", m_originID);

      if (m_order != null) {
        JSONObject order = new JSONObject();
        String size = m_order.getSize();
        Boolean cashQty = m_order.isCashQuantity();
        if (isNonBlankString(size)) {
          // A null cash flag counts as false, so size "100" goes under SIZE unless the flag is
          // true, which puts it under CASH_SIZE.
          if (cashQty != null && cashQty) {
            order.put("CASH_SIZE", size.toString());
          } else {
            order.put("SIZE", size.toString());
          }
        }

        String tif = m_order.getTif();
        if (isNonBlankString(tif)) {
          order.put("TIF", tif.toString());
        }

        String lp = m_order.getLimitPrice();
        if (isNumeric(lp)) {
          order.put("LP", lp);
        }

        String dsz = m_order.getDisplaySize();
        if (isNonBlankString(dsz)) {
          order.put("DSZ", dsz);
        }

        String sp = m_order.getStopPrice();
        if (isNumeric(sp)) {
          order.put("SP", sp);
        }

        String ta = m_order.getTrailingAmount();
        if (isNumeric(ta)) {
          order.put("TA", ta);
        }

        String tu = m_order.getTrailingUnit();
        if (isNonBlankString(tu)) {
          order.put("TU", tu);
        }

        String orth = m_order.getOutsideRth();
        if (isNonBlankString(orth)) {
          // Boolean.parseBoolean turns any value other than "true" (ignoring case) into false
          // before ContractParser formats it.
          order.put("ORTH", ContractParser.booleanToString(Boolean.parseBoolean(orth.toString())));
        }

        String tt = m_order.getTriggerPrice();
        if (isNumeric(tt)) {
          order.put("TT", tt);
        }

        String roa = m_order.getRelativeOffsetAmount();
        if (isNumeric(roa)) {
          order.put("ROA", roa);
        }

        String ot = m_order.getOrderType();
        if (isNonBlankString(ot)) {
          order.put("OT", ot);
        }

        String rop = m_order.getRelativeOffsetPercent();
        if (isNumeric(rop)) {
          order.put("ROP", rop);
        }

        String allocId = m_order.getAllocationId();
        if (isNonBlankString(allocId)) {
          order.put("ALLOC_ID", allocId);
        }

        String allocMth = m_order.getAllocationMethod();
        if (isNonBlankString(allocMth)) {
          order.put("ALLOC_MTH", allocMth);
        }

        String allocPct = m_order.getAllocationPercentage();
        if (isNonBlankString(allocPct)) {
          order.put("ALLOC_PCT", allocPct);
        }

        // SIDE has no check: whenever order data exists it is written as the string form of
        // getSide.
        order.put("SIDE", "" + m_order.getSide());
        bot.put("ORDER", order);
      }
      aJUp.put("BOT", bot);
      Logger2.log("IBot startup: conid: " + m_cex + " params: " + bot.toString());
    }

    if (m_cex != null) {
      aJUp.put("CEX", m_cex);
    }
  }
}
