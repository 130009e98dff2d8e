/*
 * Turns an order-rules JSON payload into typed fields. The first entry under "DV" becomes the
 * OrderPreset. The "D" object supplies time in force, sizes, default account and allocation
 * values, top-level keys give the error, preset id and cost report, and the "FG" array sets the
 * boolean flags. invalidFields gathers the numbers of fields the payload marks invalid, both from
 * the preset's keys and from marker values in "D". Static helpers build a request in the same
 * "D"/"DV" shape, fold a later payload into an earlier one, attach a profit-taker or stop-loss
 * child preset, and switch presets to a limit order.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;
import control.AllowedFeatures;
import control.ConnectionController;
import control.PriceRule;
import control.PriceValue;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import orders.OrderPreset.OrderPresetField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;
import utils.Logger2;

public class OrderPresets {
  /**
   * The invalid-TIF branch of parseAccountType adds 8, 14 and 15 as literals, the same numbers
   * passed here, so the two must be changed together.
   */
  public final static OrderPresetField TIF_KEY = new OrderPresetField("TIF", 8, 14, 15);
  public final static OrderPresetField SIZE_KEY = new OrderPresetField("SIZE", 2);
  public final static OrderPresetField CASH_SIZE_KEY = new OrderPresetField("CASH_SIZE", 2);
  public final static OrderPresetField DSZ_KEY = new OrderPresetField("DSZ", 3);

  public OrderPreset preset;

  /**
   * Insertion-ordered set of field numbers the rules mark invalid, in which duplicates collapse.
   * The shown code only adds to it and never clears it, so a merged instance keeps every earlier
   * mark.
   */
  public Set invalidFields = new LinkedHashSet();

  public boolean converted;
  public TimeInForce accountType;
  public String pax;
  public String marketTif;
  public String defaultAcct;
  public boolean hasDifferentDefaultAcct;

  public Double size;
  public Double cashSize;
  public Double dsz;
  public Boolean pmAlgo;
  public String strategy;

  public String error;

  public String pn;

  public boolean costReport;

  public String url;

  /**
   * Has three states: null when the payload had no "FG" array or parsing stopped before it, FALSE
   * when the array was present without "BLK", and TRUE when it contained "BLK".
   */
  public Boolean blocked;
  public boolean cls;
  public boolean scn;
  public boolean pns;
  public boolean noChild;
  public boolean alloc;
  public boolean pctChangeAllowed;
  public String allocMethod;
  public Double allocAmount;

  /**
   * Parses eagerly. On null or empty data it logs and returns with every field at its default, so
   * preset, blocked, error and url stay null; create instead returns null for that input.
   */
  public OrderPresets(String orderPresetData, PriceRule priceRule) {
    if (!StringUtils.isNotEmpty(orderPresetData)) {
      Logger2.error("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
      return;
    }

    try {
      JSONObject json = new JSONObject(orderPresetData);
      if (ConnectionController.isExtLogEnabled()) {
        Logger2.debug("OrderPresets<> json=" + json);
      }

      // A missing "DV" becomes an empty object, so the key loop below finds nothing and preset
      // stays null.
      JSONObject dv = json.optJSONObject("DV") == null ? new JSONObject() : json.optJSONObject("DV");
      // only the first order type entry is read
      Iterator it = dv.keys();
      if (it.hasNext()) {
        String key = (String) it.next();
        OrderTypeToken orderType = OrderTypeToken.findByName(key);
        // A name that matches no order type yields a preset only when the key is the invalid
        // marker: the order type is set to EMPTY, field 16 is marked invalid and converted is set.
        // Any other unknown name leaves preset null.
        if (OrderTypeToken.EMPTY.equals(orderType)) {
          if (OrderPreset.isInvalidMarker(key)) {
            OrderPreset presets = new OrderPreset();
            presets.setOrderType(OrderTypeToken.EMPTY);
            setPreset(presets);
            invalidFields.add(16);
            converted = true;
          }
        } else {
          // getJSONObject throws JSONException when the value is not an object, which jumps to the
          // catch and skips all of "D", the error fields and the flags. A null result from
          // OrderPreset.create leaves preset unset and adds no invalid fields.
          OrderPreset presets = OrderPreset.create(orderType, dv.getJSONObject(key), priceRule);
          if (presets != null) {
            setPreset(presets);
            invalidFields.addAll(presets.getKeys());
          }
        }

        if (ConnectionController.isExtLogEnabled()) {
          Logger2.debug(" invalidFields=" + invalidFields);
        }
      }

      JSONObject detail = json.optJSONObject("D") == null ? new JSONObject() : json.optJSONObject("D");

      // May add fields 8, 14 and 15 to invalidFields as a side effect.
      accountType = parseAccountType(detail);
      // Without a "PAX" entry the value is "5". optString gives "" rather than null for a missing
      // MKT_TIF, DEFAULT_ACCT, ALLOC_METHOD, STRATEGY, ERR or PN.
      pax = detail.optString("PAX", "5");
      marketTif = detail.optString("MKT_TIF");
      boolean preferredAccountEnabled = AllowedFeatures.isPreferredAccountEnabled();
      // With the preferred-account feature off, defaultAcct stays null and hasDifferentDefaultAcct
      // false whatever the payload says.
      defaultAcct = preferredAccountEnabled ? detail.optString("DEFAULT_ACCT") : null;
      hasDifferentDefaultAcct = preferredAccountEnabled && detail.optBoolean("HAS_DIFFERENT_DEFAULT_ACCT");
      allocMethod = detail.optString("ALLOC_METHOD");
      // getDouble throws JSONException for a non-numeric value, which abandons the remaining
      // fields; an absent key leaves allocAmount null.
      allocAmount = detail.has("ALLOC_AMOUNT") ? detail.getDouble("ALLOC_AMOUNT") : null;

      // Each call can return Double.MAX_VALUE as a sentinel for a marker value and may add that
      // field's number to invalidFields.
      size = parsePriceField(detail, SIZE_KEY);
      cashSize = parsePriceField(detail, CASH_SIZE_KEY);
      dsz = parsePriceField(detail, DSZ_KEY);

      // isNull is true both for a missing key and for an explicit JSON null, so pmAlgo stays null
      // in either case. mergePresets reads that null as "keep the current value".
      pmAlgo = null;
      if (!detail.isNull("PMALGO")) {
        pmAlgo = detail.getBoolean("PMALGO");
      }

      strategy = detail.optString("STRATEGY");

      error = json.optString("ERR");
      pn = json.optString("PN");

      // The cost-report simulation feature forces this on even when the payload omits COST_REPORT.
      costReport = AllowedFeatures.euCostReportSimulation.isEnabled() || json.optBoolean("COST_REPORT");

      JSONObject msg = json.optJSONObject("displayMessage");
      if (msg != null) {
        url = msg.optString("url");
      }

      JSONArray flags = json.optJSONArray("FG");
      if (ConnectionController.isExtLogEnabled()) {
        Logger2.debug(" FLAGS=" + flags);
      }
      // Flags are read only when "FG" is an array. Each recognized flag only turns its own field
      // on, so the reverse loop order and repeated flags make no difference, and unknown flags are
      // ignored.
      if (flags != null) {
        blocked = Boolean.FALSE;
        for (int i = flags.length() - 1; i >= 0; --i) {
          String flag = flags.getString(i);
          if (StringUtils.stringsEqual(flag, "BLK")) {
            blocked = Boolean.TRUE;
          } else if (StringUtils.stringsEqual(flag, "CLS")) {
            cls = true;
          } else if (StringUtils.stringsEqual(flag, "SCN")) {
            scn = true;
          } else if (StringUtils.stringsEqual(flag, "PNS")) {
            pns = true;
          } else if (StringUtils.stringsEqual(flag, "NOCHILD")) {
            noChild = true;
          } else if (StringUtils.stringsEqual(flag, "ALLOC")) {
            alloc = true;
          } else if (StringUtils.stringsEqual(flag, "PCTCHG")) {
            pctChangeAllowed = true;
          }
        }
      }
    } catch (JSONException e) {
      Logger2.error("Could not parse json payload (8082) from OrderRulesResponse message.");
    }
  }

  /**
   * Leaving out null values keeps the request to the fields the caller actually supplied.
   */
  public static void putIfNotNull(final JSONObject detail, final String key, final Object value) throws JSONException {
    if (value != null) {
      detail.put(key, value);
    }
  }

  /**
   * Switches the presets to a limit order at the given price, but only when the rules from
   * ruleResponse include a LIMIT rule; otherwise it logs and changes nothing. On success it clears
   * the error to "" and turns a NONE time in force into DAY, keeping any other value. ruleResponse
   * must be non-null, since it is dereferenced before any check.
   */
  public static void convertToDefaultLimit(OrderPresets param, Double price, OrderRulesResponse ruleResponse) {
    if (param == null) {
      return;
    }

    String limitType = OrderTypeToken.LIMIT.getCode();

    AbstractCollection rules = ruleResponse.getOrderRules(true);

    final OrderRule rule = new OrderRule(limitType);
    // Membership depends on OrderRule equality for a rule built only from the limit code.
    if (!rules.contains(rule)) {
      Logger2.warning(String.format("OrderPresets.convertToDefaultLimitOrderWithInitialPrice->%s failed, %s is NOT supported(%s)", price, limitType, rules));
      return;
    }

    final OrderPreset preset = param.getPreset();
    // With no preset, only the error and the time in force are updated.
    if (preset != null) {
      preset.setOrderType(OrderTypeToken.LIMIT);
      preset.setLimitPrice(price);
    }

    param.setError("");
    if (TimeInForce.NONE.equals(param.getAccountType())) {
      param.setAccountType(TimeInForce.DAY);
    }
  }

  /**
   * Unlike the constructor, returns null for null or empty data, so callers must check the result.
   */
  public static OrderPresets create(String orderPresetData, PriceRule priceRule) {
    if (StringUtils.isEmpty(orderPresetData)) {
      return null;
    }

    return new OrderPresets(orderPresetData, priceRule);
  }

  /**
   * Builds a rules request shaped like the payload the constructor reads: "D" holds size, cash
   * size, display size and TIF, and "DV" maps orderType to a module of price and child-order
   * fields. Null arguments are omitted, and Double prices are formatted through toPayloadValue.
   * For example, qty 100 and tif "DAY" with every other argument null and a rulesType that
   * attaches nothing give "D" with just the size and TIF keys, and "DV" with orderType mapped to
   * an empty module. Returns null if any JSON put fails.
   */
  public static JSONObject buildRulesRequest(final PriceRule priceRule,
                                             final OrderRulesType rulesType,
                                             boolean isMktAlgo,
                                             final Object qty,
                                             final Object cashQty,
                                             final Object dsz,
                                             final String orderType,
                                             final Object lmtPrice,
                                             final Object stopPrice,
                                             final Object priceCap,
                                             final Object roundOff,
                                             final Object trailAmt,
                                             final Object tif,
                                             final Object orth,
                                             final Object uom,
                                             final String ptodOrderType,
                                             final Object slStopPrice,
                                             final Object slLmtPrice) {
    try {
      final JSONObject params = new JSONObject();
      final JSONObject topLevel = new JSONObject();

      putIfNotNull(topLevel, SIZE_KEY.getKey(), qty);
      putIfNotNull(topLevel, CASH_SIZE_KEY.getKey(), cashQty);
      putIfNotNull(topLevel, DSZ_KEY.getKey(), dsz);
      putIfNotNull(topLevel, TIF_KEY.getKey(), tif);

      params.put("D", topLevel);

      final JSONObject orderTypes = new JSONObject();
      final JSONObject module = new JSONObject();

      // if it's market algo no need to add price to payload
      if (!isMktAlgo) {
        putIfNotNull(module, OrderPreset.LIMIT_PRICE_KEY.getKey(), toPayloadValue(priceRule, lmtPrice));
        putIfNotNull(module, OrderPreset.STOP_PRICE_KEY.getKey(), toPayloadValue(priceRule, stopPrice));
        putIfNotNull(module, OrderPreset.ROUND_OFF_KEY.getKey(), roundOff);
        putIfNotNull(module, OrderPreset.TRAIL_AMOUNT_KEY.getKey(), trailAmt);
        putIfNotNull(module, OrderPreset.TRAIL_UNIT_KEY.getKey(), uom);
        putIfNotNull(module, OrderPreset.TRAIL_TOTAL_KEY.getKey(), toPayloadValue(priceRule, priceCap));
      }

      // ORTH sits outside the price block, so it is sent for market algos too.
      putIfNotNull(module, "ORTH", orth);

      // A bracket matches both this branch and the next one, so it gets both PTOD and SLOD. The
      // profit taker is always requested as a limit order with no prices.
      if (rulesType == OrderRulesType.ATTACH_PROFIT_TAKER || rulesType == OrderRulesType.ATTACH_BRACKET) {
        final JSONObject ptodJson = new JSONObject();
        ptodJson.put(OrderTypeToken.LIMIT.getDisplayName(), new JSONObject());
        module.put("PTOD", ptodJson);
      }

      if (rulesType == OrderRulesType.ATTACH_STOP_LOSS || rulesType == OrderRulesType.ATTACH_BRACKET) {
        final JSONObject slodJson = new JSONObject();
        // Without ptodOrderType, the stop-loss child is keyed "invalid" with an empty object. With
        // it, the child's limit and stop prices come from slLmtPrice and slStopPrice.
        String order = "invalid";
        final JSONObject orderJson = new JSONObject();
        if (ptodOrderType != null) {
          order = ptodOrderType;
          putIfNotNull(orderJson, OrderPreset.LIMIT_PRICE_KEY.getKey(), toPayloadValue(priceRule, slLmtPrice));
          putIfNotNull(orderJson, OrderPreset.STOP_PRICE_KEY.getKey(), toPayloadValue(priceRule, slStopPrice));
        }
        slodJson.put(order, orderJson);

        module.put("SLOD", slodJson);
      }

      // orderType is the only key under "DV".
      orderTypes.put(orderType, module);
      params.put("DV", orderTypes);

      return params;

    } catch (JSONException e) {
      Logger2.error("Could not create secondary order rules request");
    }
    return null;
  }

  /**
   * Converts a Double to the plain text of the price rule's PriceValue. The original value is
   * returned when there is no price rule, the source is not a Double, or toPriceValueOrNull gives
   * null, so strings and other numbers pass through unchanged.
   */
  public static Object toPayloadValue(PriceRule priceRule, Object source) {
    Object ret = source;
    if (priceRule != null && source != null && source instanceof Double) {
      PriceValue priceValue = priceRule.toPriceValueOrNull((Double) source);
      if (priceValue != null) {
        ret = priceValue.formatPlain();
      }
    }
    return ret;
  }

  /**
   * Fallback profit-taker child that attachChildPreset uses when primaryPresets' preset has none.
   */
  public static OrderPreset createLimitPreset() {
    final OrderPreset preset = new OrderPreset();
    preset.setOrderType(OrderTypeToken.LIMIT);
    return preset;
  }

  /**
   * Fallback stop-loss child; its order type is EMPTY rather than a named token.
   */
  public static OrderPreset createMarketPreset() {
    final OrderPreset preset = new OrderPreset();
    preset.setOrderType(OrderTypeToken.EMPTY);

    // field 11 is marked as invalid for this preset
    preset.getKeys().add(11);

    return preset;
  }

  /**
   * Copies one child order from primaryPresets' preset onto secondaryPresets' preset. The local
   * primaryPreset holds secondaryPresets' preset, and secondaryPreset holds primaryPresets'
   * preset. A missing child falls back to a new limit or market preset. Any other rulesType
   * attaches nothing but still copies keys and the error.
   */
  public static void attachChildPreset(final OrderRulesType rulesType, OrderPresets secondaryPresets, OrderPresets primaryPresets) {
    if (secondaryPresets == null || primaryPresets == null) {
      return;
    }
    final OrderPreset primaryPreset = secondaryPresets.getPreset();
    if (primaryPreset != null) {
      final OrderPreset secondaryPreset = primaryPresets.getPreset();

      if (OrderRulesType.ATTACH_PROFIT_TAKER == rulesType) {
        OrderPreset profitTaker = secondaryPreset != null ? secondaryPreset.getProfitTaker() : null;
        if (profitTaker == null) {
          profitTaker = createLimitPreset();
        }
        primaryPreset.setProfitTaker(profitTaker);
      } else if (OrderRulesType.ATTACH_STOP_LOSS == rulesType) {
        OrderPreset stopLoss = secondaryPreset != null ? secondaryPreset.getStopLoss() : null;
        if (stopLoss == null) {
          stopLoss = createMarketPreset();
        }
        primaryPreset.setStopLoss(stopLoss);
      }
      // Adds the keys of the preset that received the child to secondaryPresets' invalid set.
      secondaryPresets.getInvalidFields().addAll(primaryPreset.getKeys());
    }
    // Runs even when secondaryPresets has no preset, so the error always follows primaryPresets.
    secondaryPresets.setError(primaryPresets.getError());
  }

  /**
   * Overlays a newer payload on the current presets. Each non-null value in newPayload replaces
   * the current one and a null keeps it: a current size of 100 stays 100 when the new size is null
   * and becomes 200 when the new size is 200. converted can only be turned on. Flags, blocked,
   * strategy, url, pax and the account fields are not merged.
   */
  public static void mergePresets(OrderPresets currentPresets, OrderPresets newPayload) {
    if (currentPresets == null || newPayload == null) {
      return;
    }
    final Double size = newPayload.getSize();
    if (size != null) {
      currentPresets.setSize(size);
    }
    final Double cashSize = newPayload.getCashSize();
    if (cashSize != null) {
      currentPresets.setCashSize(cashSize);
    }
    final TimeInForce accountType = newPayload.getAccountType();
    if (accountType != null) {
      currentPresets.setAccountType(accountType);
    }
    Double dsz = newPayload.getDsz();
    if (dsz != null) {
      currentPresets.setDsz(dsz);
    }
    Boolean pmAlgo = newPayload.getPmAlgo();
    if (pmAlgo != null) {
      currentPresets.setPmAlgo(pmAlgo);
    }
    if (newPayload.isConverted()) {
      currentPresets.setConverted(true);
    }

    final OrderPreset newPreset = newPayload.getPreset();
    final OrderPreset currentPreset = currentPresets.getPreset();
    // When a current preset exists but the new payload has none, only its order type is reset to
    // EMPTY and its prices are kept. With no current preset, newPreset is taken as is, even if
    // null.
    if (currentPreset != null) {
      if (newPreset != null) {
        final OrderTypeToken orderType = newPreset.getOrderType();
        if (orderType != null) {
          currentPreset.setOrderType(orderType);
        }
        final Double limitPrice = newPreset.getLimitPrice();
        if (limitPrice != null) {
          currentPreset.setLimitPrice(limitPrice);
        }
        final Double priceCap = newPreset.getPriceCap();
        if (priceCap != null) {
          currentPreset.setPriceCap(priceCap);
        }
        final Double stopPrice = newPreset.getStopPrice();
        if (stopPrice != null) {
          currentPreset.setStopPrice(stopPrice);
        }
        final Double trailAmount = newPreset.getTrailAmount();
        if (trailAmount != null) {
          currentPreset.setTrailAmount(trailAmount);
        }
        final String trailUnit = newPreset.getTrailUnit();
        if (trailUnit != null) {
          currentPreset.setTrailUnit(trailUnit);
        }
        final Double roundOff = newPreset.getRoundOff();
        if (roundOff != null) {
          currentPreset.setRoundOff(roundOff);
        }
        final Double trailLimitRate = newPreset.getTrailTotal();
        if (trailLimitRate != null) {
          currentPreset.setTrailTotal(trailLimitRate);
        }
      } else {
        currentPreset.setOrderType(OrderTypeToken.EMPTY);
      }
    } else {
      currentPresets.setPreset(newPreset);
    }
    if (newPreset != null) {
      currentPresets.getInvalidFields().addAll(newPreset.getKeys());
    }
    // Replaced unconditionally, so a null or "" error in the new payload clears an earlier one.
    currentPresets.setError(newPayload.getError());
  }

  /**
   * Returns null for a missing or empty value or for an unparsable number, and Double.MAX_VALUE
   * for either marker; only the invalid marker records the field number. For example, "12.5" gives
   * 12.5 and "abc" gives null. The emptiness check runs first, so an empty value never reaches the
   * marker tests.
   */
  public final Double parsePriceField(JSONObject detail, OrderPresetField key) {
    final String priceStr = detail.optString(key.getKey());
    if (StringUtils.isEmpty(priceStr)) {
      return null;
    } else if (OrderPreset.isInvalidMarker(priceStr)) {
      invalidFields.add(key.getNumber());
      return Double.MAX_VALUE;
    } else if (OrderPreset.isEmptyMarker(priceStr)) {
      return Double.MAX_VALUE;
    } else {
      try {
        return Double.parseDouble(priceStr);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  /**
   * The invalid marker marks 8, 14 and 15 and yields NONE. The empty marker yields NONE without
   * marking anything. Any other string is resolved by TimeInForce.fromCode.
   */
  public TimeInForce parseAccountType(JSONObject detail) {
    final String acctTypeStr = detail.optString(TIF_KEY.getKey());
    if (OrderPreset.isInvalidMarker(acctTypeStr)) {
      invalidFields.add(8);
      invalidFields.add(14);
      invalidFields.add(15);
      return TimeInForce.NONE;
    } else if (OrderPreset.isEmptyMarker(acctTypeStr)) {
      return TimeInForce.NONE;
    } else {
      return TimeInForce.fromCode(acctTypeStr, false);
    }
  }

  /**
   * Returns "" rather than null when the constructor returned early.
   */
  public String getPax() {
    return StringUtils.nullToEmpty(pax);
  }

  public String getPn() {
    return StringUtils.nullToEmpty(pn);
  }

  public void setConverted(boolean converted) {
    this.converted = converted;
  }

  public boolean isConverted() {
    return converted;
  }

  public Double getSize() {
    return size;
  }

  public void setSize(Double size) {
    this.size = size;
  }

  public boolean isCls() {
    return cls;
  }

  public boolean isPns() {
    return pns;
  }

  /** The rules come from the user's trading presets (PNS), which the trading settings edit. */
  public boolean isPresetsMode() {
    return isPns();
  }

  /** The id of the preset of the ticker (PN) when one applies to it; empty otherwise. */
  public String tickerPresetId() {
    return getPn();
  }

  /** The order's cost report is shown (COST_REPORT). */
  public boolean hasCostImpact() {
    return isCostReport();
  }

  /**
   * Same value as hasCostImpact and isCostReport.
   */
  public boolean showIbkrCostReport() {
    return hasCostImpact();
  }

  public boolean isScn() {
    return scn;
  }

  public TimeInForce getAccountType() {
    return accountType;
  }

  public void setAccountType(TimeInForce accountType) {
    this.accountType = accountType;
  }

  public Boolean getPmAlgo() {
    return pmAlgo;
  }

  public void setPmAlgo(Boolean pmAlgo) {
    this.pmAlgo = pmAlgo;
  }

  public boolean isNoChild() {
    return noChild;
  }

  public Double getCashSize() {
    return cashSize;
  }

  public void setCashSize(Double cashSize) {
    this.cashSize = cashSize;
  }

  /**
   * Resolves defaultAcct through AllocationDataHolder. Returns null when defaultAcct is empty or
   * null, which includes every case where the preferred-account feature is off.
   */
  public Account getAllocation() {
    String alloc = defaultAcct;
    return StringUtils.isEmpty(alloc) ? null : AllocationDataHolder.findAccount(alloc);
  }

  public OrderPreset getPreset() {
    return preset;
  }

  public void setPreset(OrderPreset preset) {
    this.preset = preset;
  }

  public boolean isDifferentDefaultAcct() {
    return hasDifferentDefaultAcct;
  }

  public boolean isAlloc() {
    return alloc;
  }

  /** The allocation may be sized by percent change (flag PCTCHG). */
  public boolean isPctChangeAllowed() {
    return pctChangeAllowed;
  }

  public String getUrl() {
    return url;
  }

  public Double getDsz() {
    return dsz;
  }

  public void setDsz(Double dsz) {
    this.dsz = dsz;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getStrategy() {
    return strategy;
  }

  /**
   * Returns the live set, so callers that add to it, as attachChildPreset and mergePresets do,
   * change this instance.
   */
  public Set getInvalidFields() {
    return invalidFields;
  }

  public Boolean getBlocked() {
    return blocked;
  }

  public boolean isCostReport() {
    return costReport;
  }

  public String getMarketTif() {
    return marketTif;
  }
}
