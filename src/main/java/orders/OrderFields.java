/*
 * Presents an order's fields through one interface with two sources. RulesBackedOrderFields reads
 * a live order from an OrderStatusSubscription, and PresetOrderFields builds ticket values from a
 * rules response and its order defaults. The interface defaults derive convenience answers from a
 * few abstract methods, such as isModifiable from isAvailable and allowedOrderTypes from
 * orderTypeFilter. Rule-backed getters answer null until the subscription holds an order message,
 * and some of its price strings are parsed through the price rules once rules are set. Both
 * implementations judge auto-applicability through the shared static isAutoApplicable check.
 */
package orders;

import account.Account;
import account.AccountStatus;
import account.AllocationDataHolder;
import account.AllocationMethods;

import control.ConnectionController;
import control.PriceValue;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import text.DelimitedTokenizer;
import text.StringUtils;
import utils.Logger2;

public interface OrderFields {
   String getNote();

   boolean isAvailable();

   Object getQuantity();

   Object getSettlementFlag();

   Object getEntryDisplayStatus();

   Object getExpiry();

   Object getAccountId();

   Object getPresetState();

   Object getFlagEnabled();

   Double getPriceOffset();

   boolean isSideMarked();

   Object getRouting();

   Double applyOffset(Double amount);

   String getExchange();

   Boolean isHidden();

   Object getOrderType();

   Object getDisplayName();

   Object getOrderCode();

   Object getDuration();

   /** The order's conditions as JSON, or null. */
   default String conditions() {
      return null;
   }

   Object getAccount();

   Object getSymbolRule();

   Object getLimitValue();

   Object getPresetPrice();

   Object getSide();

   boolean isActive();

   /** The order's data has come. */
   default boolean hasData() {
      return isActive();
   }

   /** The backend's text for the order's status; null where the fields carry none. */
   default String getStatusDescription() {
      return null;
   }

   /** The order's full description, with its contract; null where the fields carry none. */
   default String getOrderDescription() {
      return null;
   }

   /** The order's description without its contract; null where the fields carry none. */
   default String getShortDescription() {
      return null;
   }

   Object getComment();

   boolean isConfirmed();

   Object getAmount();

   Object getStopPrice();

   String getStrategy();

   Boolean isSticky();

   Object getPresetName();

   boolean isUrgent();

   Object getBasis();

   String getSymbol();

   String getLabel();

   Object getCharacterCode();

   Object isExitPresetActive();

   Object getThreshold();

   Boolean isBuy();

   Object getAllocationMethod();

   String getCustomField();

   Object getPercentage();

   Object getEntryPresetLabel();

   Object getTargetPrice();

   Object getTrailAmount();

   Object getBlockSize();

   Double getFillQuantity();

   Object getExitDisplayStatus();

   Object getExitPresetValue();

   Object isEntryPresetActive();

   Object getQuantityFlag();

   Object getStatus();

   Object getPresetSize();

   String getReason();

   Object getStopLevel();

   boolean isLocked();

   Object getRuleIds();

   Integer getRetryCount();

   Object getBracketId();

   Object getMarketLabel();

   Object getTotalValue();

   String getCurrencyCode();

   boolean isValidOrder();

   Object getOrderFlag();

   Object getEntryLimit();

   Object getExtraInfo();

   Object getPriceOverride();

   Long orderId();

   /**
    * An alias for orderId, so callers using the getter form see the same value, null included.
    */
   default Long getOrderId() {
      return orderId();
   }

   /** The order's cash quantity (the amount it is sized in), or null for an order sized in units. */
   default Double getCashQuantityInfo() {
      return null;
   }

   /** The order may be modified: the same flag as isAvailable. */
   default boolean isModifiable() {
      return isAvailable();
   }

   /** The order may be cancelled: it is not locked against cancelling. */
   default boolean isCancellable() {
      return !isLocked();
   }

   /** The live order's status id (ORD_STATUS); null without a live order. */
   default String status() {
      return null;
   }

   /** The live order's whole size (TOTAL_SIZE); null without a live order. */
   default Number quantity() {
      return null;
   }

   /** The order is known to the server: it has a status. */
   default boolean isTransmitted() {
      return isActive();
   }

   /** The server holds the order inactive, for the user to confirm. */
   default boolean needsConfirmation() {
      return !isConfirmed();
   }

   /** The order types the live order may be changed to, ';'-separated as the server sends them; null for any. */
   default String orderTypeFilter() {
      return null;
   }

   /** The order types of orderTypeFilter, one rule a type. */
   default List allowedOrderTypes() {
      // Builds a new list on each call and returns it empty, not null, when the filter is null or
      // empty; for a filter "A;B" the tokenizer yields two rules, built from "A" and "B".
      List result = new ArrayList();
      String filter = orderTypeFilter();
      if (StringUtils.isNotEmpty(filter)) {
         DelimitedTokenizer tokenizer = new DelimitedTokenizer(filter, ";");
         while (tokenizer.hasMoreTokens()) {
            result.add(new OrderRule(tokenizer.nextToken()));
         }
      }
      return result;
   }

   /**
    * Adapts a live order subscription. Nearly every getter first checks isActive, so a null order,
    * or one without an order message, yields null, false or the fallback a method shows. Interface
    * names do not match the order accessors one to one, and several getters share a source, so go
    * by the accessor each one calls.
    */
   class RulesBackedOrderFields implements OrderFields {
      public final OrderStatusSubscription order;
      /**
       * Mutable through setRules; while it is null, the stop, limit and preset-name getters return
       * the order's raw strings instead of parsed Doubles.
       */
      public OrderRulesResponse rules;
      /**
       * Shared by all instances and not final: isSideMarked compares the order's working indicator
       * to this char, so reassigning it changes the answer for every instance.
       */
      public static char isEventTradingAccount = 'Y';

      public RulesBackedOrderFields(OrderStatusSubscription order, OrderRulesResponse rules) {
         this.order = order;
         this.rules = rules;
      }

      public OrderStatusSubscription getOrder() {
         return this.order;
      }

      @Override
      public String getStatusDescription() {
         return this.isActive() ? this.order.getOrdStatusDescription() : null;
      }

      @Override
      public String getOrderDescription() {
         return this.isActive() ? this.order.getOrderDescriptionWithContract() : null;
      }

      @Override
      public String getShortDescription() {
         return this.isActive() ? this.order.getOrderDescription() : null;
      }

      @Override
      public String conditions() {
         return this.isActive() ? this.order.getConditions() : null;
      }

      @Override
      public boolean isActive() {
         // The gate for almost every getter here; the inherited hasData and isTransmitted return
         // this same answer.
         return this.order != null && this.order.hasOrderMessage();
      }

      @Override
      public Object getMarketLabel() {
         return null;
      }

      @Override
      public Object getQuantity() {
         return this.isActive() ? this.order.getSizeOrCashQuantity() : null;
      }

      @Override
      public Object getExpiry() {
         return null;
      }

      @Override
      public Object getAccountId() {
         return this.isActive() ? this.order.getExtraFields() : null;
      }

      @Override
      public Object getDisplayName() {
         return null;
      }

      @Override
      public Object getOrderCode() {
         return null;
      }

      @Override
      public Object getDuration() {
         return this.isActive() ? this.order.getDuration() : null;
      }

      @Override
      public Object getAccount() {
         // An empty account name, which includes the case with no order message, falls back to the
         // controller's current account instead of null; any other name is looked up through
         // AllocationDataHolder.
         String accountName = this.isActive() ? this.order.getAccount() : null;
         if (StringUtils.isEmpty(accountName)) {
            return ConnectionController.getInstance().getCurrentAccount();
         }

         return AllocationDataHolder.findAccount(accountName);
      }

      @Override
      public Object getPresetPrice() {
         String stopPriceByOrder = this.isActive() ? this.order.getStop() : null;
         if (stopPriceByOrder == null) {
            return null;
         }

         // Returns a String without rules but a Double, or null when parsing yields nothing, with
         // rules, so callers must accept either type; getStopPrice and getPresetName follow the
         // same pattern.
         return this.rules != null ? this.lookupPresetPrice(stopPriceByOrder) : stopPriceByOrder;
      }

      @Override
      public Object getComment() {
         // Same source as getStatusDescription.
         return this.isActive() ? this.order.getOrdStatusDescription() : null;
      }

      @Override
      public Object getAmount() {
         return this.isActive() ? this.order.getAmount() : null;
      }

      @Override
      public Object getStopPrice() {
         // Reads the order's limit text, not a stop field, and parses it as getPresetPrice does.
         String secondaryKey = this.isActive() ? this.order.getLimitText() : null;
         if (secondaryKey == null) {
            return null;
         }

         return this.rules != null ? this.lookupPresetPrice(secondaryKey) : secondaryKey;
      }

      @Override
      public String getStrategy() {
         // Same value as getOrderDescription; getExchange likewise matches getShortDescription.
         return this.isActive() ? this.order.getOrderDescriptionWithContract() : null;
      }

      @Override
      public Boolean isHidden() {
         // Skips the isActive check, so it answers as soon as the subscription exists and is null
         // only without one; isBuy behaves the same way.
         OrderStatusSubscription order = this.order;
         return order != null ? Boolean.valueOf(order.isAllowDuplicateOpposite()) : null;
      }

      @Override
      public Object getPresetName() {
         String presetName = this.isActive() ? this.order.getPresetName() : null;
         if (presetName == null) {
            return null;
         }

         return this.rules != null ? this.lookupPresetPrice(presetName) : presetName;
      }

      @Override
      public boolean isUrgent() {
         // True only for a live event-trading order; isAvailable and getRetryCount both depend on
         // this state.
         return this.isActive() && this.order.isEventTrading();
      }

      @Override
      public boolean isAvailable() {
         // Needs all three: an order message, a not-editable flag that is null or false, and no
         // event trading. isNotEditable is read twice, once for the null test and once unboxed.
         return this.isActive() && (this.order.isNotEditable() == null || !this.order.isNotEditable()) && !this.order.isEventTrading();
      }

      @Override
      public Object getBasis() {
         // Same status id as getStatus and status().
         return this.isActive() ? this.order.getOrdStatus() : null;
      }

      @Override
      public String getSymbol() {
         return this.isActive() ? this.order.getSymbol() : null;
      }

      @Override
      public String getNote() {
         return null;
      }

      @Override
      public Object getCharacterCode() {
         return this.isActive() ? this.order.getOptionAcct() : null;
      }

      @Override
      public Object isEntryPresetActive() {
         return null;
      }

      @Override
      public Object getEntryPresetLabel() {
         return null;
      }

      @Override
      public Boolean isBuy() {
         OrderStatusSubscription order = this.order;
         return order != null ? Boolean.valueOf(order.isExitStrategyToolAvailable()) : null;
      }

      @Override
      public Object getPercentage() {
         Double offsetPct = this.isActive() ? this.order.getOffsetPct() : null;
         // Scales the stored offset by 100: 0.05 becomes 5.0.
         return offsetPct != null ? Double.valueOf(offsetPct.doubleValue() * 100.0D) : null;
      }

      @Override
      public Object getTargetPrice() {
         return this.isActive() ? this.order.getTrailingAmt() : null;
      }

      @Override
      public Object getTrailAmount() {
         return this.isActive() ? this.order.getOrderJsonPayload() : null;
      }

      @Override
      public Object isExitPresetActive() {
         return null;
      }

      @Override
      public Object getOrderType() {
         return this.isActive() ? this.order.getLimitPriceOffset() : null;
      }

      @Override
      public Object getExitPresetValue() {
         return null;
      }

      @Override
      public Object getStopLevel() {
         return this.isActive() ? this.order.getSizeAndFills() : null;
      }

      @Override
      public String getCustomField() {
         return this.isActive() ? this.order.getCustomField() : null;
      }

      @Override
      public boolean isLocked() {
         // Never true without an order message, so isCancellable is true for an inactive order.
         return this.isActive() && Logger2.toBoolean(this.order.isCannotCancel(), false);
      }

      @Override
      public Double getPriceOffset() {
         // Converts the order's total size to a Double; quantity() returns the same size
         // unconverted.
         Number totalSize = this.isActive() ? this.order.getTotalSize() : null;
         return totalSize != null ? Double.valueOf(totalSize.doubleValue()) : null;
      }

      @Override
      public Double getFillQuantity() {
         Number totalCashSize = this.isActive() ? this.order.getTotalCashSize() : null;
         return totalCashSize != null ? Double.valueOf(totalCashSize.doubleValue()) : null;
      }

      @Override
      public Object getThreshold() {
         return this.isActive() ? this.order.getCumFill() : null;
      }

      @Override
      public Object getTotalValue() {
         // getCurrencyCode returns this same duration value.
         return this.isActive() ? this.order.getTifDuration() : null;
      }

      @Override
      public Boolean isSticky() {
         return this.isActive() ? Boolean.valueOf(this.order.isSticky()) : null;
      }

      @Override
      public String status() {
         return this.isActive() ? this.order.getOrdStatus() : null;
      }

      @Override
      public Number quantity() {
         return this.isActive() ? this.order.getTotalSize() : null;
      }

      @Override
      public String orderTypeFilter() {
         // Feeds allowedOrderTypes, which therefore returns an empty list for an inactive order.
         return this.isActive() ? this.order.getOrderTypes() : null;
      }

      @Override
      public Double getCashQuantityInfo() {
         Number cash = this.isActive() ? this.order.getCashQuantity() : null;
         // The conditional boxes the double, so a null cash quantity returns null without
         // unboxing.
         return cash != null ? cash.doubleValue() : null;
      }

      @Override
      public Object getSettlementFlag() {
         return this.isActive() ? this.order.getParentOrderId() : null;
      }

      @Override
      public String getExchange() {
         return this.isActive() ? this.order.getOrderDescription() : null;
      }

      @Override
      public Object getQuantityFlag() {
         return null;
      }

      @Override
      public Object getStatus() {
         return this.isActive() ? this.order.getOrdStatus() : null;
      }

      @Override
      public String getLabel() {
         return this.isActive() ? this.order.getEndTime() : null;
      }

      @Override
      public Object getFlagEnabled() {
         return null;
      }

      @Override
      public Object getPresetState() {
         return null;
      }

      @Override
      public Object getExitDisplayStatus() {
         return null;
      }

      @Override
      public Object getEntryDisplayStatus() {
         return null;
      }

      @Override
      public Object getPresetSize() {
         return this.isActive() ? this.order.getOffsetAmt() : null;
      }

      @Override
      public boolean isSideMarked() {
         Character workingIndicator = this.isActive() ? this.order.getWorkingIndicator() : null;
         // False without an order message or indicator; true only when the indicator equals the
         // shared char, 'Y' unless it has been reassigned.
         return workingIndicator != null && workingIndicator.charValue() == isEventTradingAccount;
      }

      @Override
      public String getReason() {
         return this.isActive() ? this.order.getAlgoStrategyParams() : null;
      }

      @Override
      public OrderRule getSymbolRule() {
         String symbol = this.isActive() ? this.order.getRuleSymbol() : null;
         if (StringUtils.isEmpty(symbol)) {
            return null;
         }

         // Without rules, a bare rule is built from the symbol. With rules, the symbol is matched
         // by type name in getOrderRules(false), and a miss also falls back to a bare rule, so a
         // non-empty symbol never yields null.
         OrderRule rule = this.rules == null ? new OrderRule(symbol) : this.rules.getOrderRules(false).findByTypeName(symbol);
         return rule == null ? new OrderRule(symbol) : rule;
      }

      @Override
      public Character getSide() {
         return this.isActive() ? this.order.side() : null;
      }

      @Override
      public Object getRuleIds() {
         String editableFields = this.isActive() ? this.order.getEditableFields() : null;
         // Null with no order message, an empty string, or a string that is only the separator.
         if (!StringUtils.isNotEmpty(editableFields) || StringUtils.areEqual(editableFields, "\u001e")) {
            return null;
         }

         // split drops trailing empty strings, so input made only of separators gives zero parts
         // and returns null below; 3 and 7 joined by the separator give the list [3, 7].
         String[] parts = editableFields.split("\u001e");
         if (parts.length <= 0) {
            return null;
         }

         ArrayList idStrings = new ArrayList();

         for(String part : parts) {
            // Each part must parse as an int; a non-numeric or empty part, such as the leading one
            // from a string that starts with the separator, throws NumberFormatException out of
            // the getter.
            idStrings.add(Integer.parseInt(part));
         }

         return idStrings;
      }

      @Override
      public Object getLimitValue() {
         Number maxShow = this.isActive() ? this.order.getMaxShow() : null;
         return maxShow != null ? Double.valueOf(maxShow.doubleValue()) : null;
      }

      @Override
      public AllocationMethods getAllocationMethod() {
         String subtype = this.isActive() ? this.order.getOrderSubtype() : null;
         // Only the first character of the subtype selects the method; an empty or missing subtype
         // gives null.
         return StringUtils.isNotEmpty(subtype) ? AllocationMethods.findByKey(subtype.charAt(0)) : null;
      }

      @Override
      public Integer getRetryCount() {
         // Null for event-trading orders even when a subtype id exists.
         return this.isActive() && !this.isUrgent() ? this.order.getSubtypeId() : null;
      }

      @Override
      public Object getExtraInfo() {
         return null;
      }

      @Override
      public Object getEntryLimit() {
         return null;
      }

      @Override
      public String getCurrencyCode() {
         return this.isActive() ? this.order.getTifDuration() : null;
      }

      @Override
      public boolean isConfirmed() {
         Boolean active = this.isActive() ? this.order.isOrderActive() : null;
         // A missing flag, including the case with no order message, counts as confirmed, so
         // needsConfirmation is then false.
         return active == null || active;
      }

      @Override
      public Object getBlockSize() {
         return this.isActive() ? this.order.getTrailingAmtUnit() : null;
      }

      @Override
      public Object getBracketId() {
         return this.isActive() ? this.order.getBgColor() : null;
      }

      @Override
      public Object getOrderFlag() {
         return this.isActive() ? this.order.usePriceManagementAlgo() : null;
      }

      @Override
      public boolean isValidOrder() {
         Character sideForFields = this.getSide();
         // Without a side, the code of Side.none is passed; a live order never counts as having an
         // attached preset here.
         return PresetOrderFields.isAutoApplicable(false, this.getSymbolRule(), sideForFields != null ? sideForFields.charValue() : Side.none.getCode(), this.getSymbol());
      }

      @Override
      public Double getPriceOverride() {
         return this.isActive() ? this.order.getPriceOverride() : null;
      }

      @Override
      public Long orderId() {
         return this.isActive() ? this.order.orderId() : null;
      }

      @Override
      public Double applyOffset(Double amount) {
         // Adds the filled amount only when it is positive: 10 with 3 filled gives 13, and 10 with
         // 0 filled stays 10. A null amount, no order message or a null fill returns the input
         // unchanged.
         if (amount != null && this.isActive() && this.order.getCumFill() != null) {
            double filled = this.order.getCumFill().doubleValue();
            if (filled > 0.0D) {
               amount = filled + amount;
            }
         }

         return amount;
      }

      @Override
      public Object getRouting() {
         return this.isActive() ? this.order.getRouting() : null;
      }

      public String getOrderText() {
         return this.isActive() ? this.order.getOrderText() : null;
      }

      public final Double lookupPresetPrice(String presetName) {
         // Parses through the price rules with parseOrLog; null rules or a null parse result give
         // null.
         PriceValue priceValue = this.rules != null ? this.rules.getPriceRules().parseOrLog(presetName, true) : null;
         return priceValue != null ? priceValue.toDoubleObject() : null;
      }

      /**
       * Nothing is cached, so every later getter call uses the new rules, and null rules switch
       * back to raw strings.
       */
      public void setRules(OrderRulesResponse rules) {
         this.rules = rules;
      }
   }

   /**
    * Supplies values for a ticket that is not tied to a live order. isActive is always true,
    * isConfirmed always false and orderId always null, so the interface defaults report it as
    * transmitted but needing confirmation. Most values are fixed in the constructor; the
    * allocation method and price override can be set afterwards.
    */
   class PresetOrderFields implements OrderFields {
      public final OrderList job;
      public final boolean isNew;
      public final Account allocation;
      /**
       * Both constructor branches set it, and several getters dereference it without a null check.
       */
      public OrderPreset presetData;
      /**
       * Taken from the preset's profit taker; it stays null when no preset was supplied, and the
       * exit getters then return null or false.
       */
      public OrderPreset exitPreset;
      /**
       * Taken from the preset's stop loss; it stays null when no preset was supplied, and the
       * entry getters then return null or false.
       */
      public OrderPreset entryPreset;
      public final boolean hasDescription;
      public final Double amountValue;
      public final Double limitValue;
      /**
       * Returned alike by getQuantityFlag, getFlagEnabled and getOrderFlag.
       */
      public boolean quantityFlag;
      public String presetLabel;
      /**
       * True when the defaults gave a cash size but no size; isSticky returns it.
       */
      public final Boolean flagEnabled;
      public final String symbol;
      public AllocationMethods allocationMethod;
      public Double priceOverride;
      /**
       * getPresetState reports it as the string "true" or "false".
       */
      public boolean presetApplied = false;
      public Double allocationAmount;
      /**
       * Sources for which an existing order keeps the quantity passed in; for any other source, an
       * existing order takes the default size.
       */
      public static final List<String> IMPORTANT_PRESETS;

      /**
       * Takes one of two paths. With order defaults enabled and presets present, values come from
       * the presets and depend on isNew and source; otherwise they come from the response and
       * side. side is read only on the second path, and source only on the first.
       */
      public PresetOrderFields(OrderRulesResponse response, Double quantity, char side, boolean isNew, Account account, String source) {
         // A default label, which the preset path overwrites with the account type's code.
         this.presetLabel = TimeInForce.DAY.getCode();
         // isAvailable is true while this rule list is not empty.
         this.job = response.getOrderRules(true);
         this.isNew = isNew;
         this.allocation = account;
         OrderPresets presets = response.getPriceIncrementRules();
         if (ConnectionController.getInstance().getSubscriptionManager().hasOrderDefaults() && presets != null) {
            Double size = presets.getSize();
            Double cashSize = presets.getCashSize();
            // falls back to the cash size when no size is given
            if (this.flagEnabled = size == null && cashSize != null) {
               size = cashSize;
            }

            boolean isCls = presets.isCls();
            if (isNew) {
               // For a new order, the preset size wins when the defaults are cls and give a size,
               // or when no quantity was passed: quantity 5 with size 100 gives 100 if cls and 5
               // otherwise. With no quantity it is the size, which may be null.
               this.limitValue = isCls && size != null || quantity == null ? size : quantity;
            } else if (IMPORTANT_PRESETS.contains(source)) {
               this.limitValue = quantity == null ? size : quantity;
            } else {
               // An existing order from any other source ignores the passed quantity.
               this.limitValue = size;
            }

            // New cls orders take the preset dsz, other new orders the response's minimum size,
            // and existing orders the preset dsz.
            this.amountValue = isNew ? (isCls ? presets.getDsz() : response.getMinSize()) : presets.getDsz();
            this.presetLabel = presets.getAccountType().getCode();
            this.quantityFlag = Logger2.toBoolean(presets.getPmAlgo(), false);
            OrderPreset preset = presets.getPreset();
            if (preset != null) {
               this.presetData = preset;
               this.exitPreset = preset.getProfitTaker();
               this.entryPreset = this.presetData.getStopLoss();
               this.presetApplied = true;
            } else {
               // An empty preset lets the getters skip null checks, while the entry and exit
               // presets stay null.
               this.presetData = new OrderPreset();
            }

            // Any non-empty preset error makes isValidOrder false.
            this.hasDescription = StringUtils.isNotEmpty(presets.getError());
            // The symbol comes from the presets' strategy, and isAutoApplicable needs it empty.
            this.symbol = presets.getStrategy();
         } else {
            this.presetData = OrderPreset.createDefault(response, side);
            // A passed quantity wins over the response's order size.
            this.limitValue = quantity == null ? response.getOrderSize() : quantity;
            this.amountValue = response.getMinSize();
            this.presetLabel = TimeInForce.DAY.getCode();
            this.quantityFlag = false;
            this.flagEnabled = Boolean.FALSE;
            this.hasDescription = false;
            this.symbol = null;
         }

      }

      @Override
      public boolean isAvailable() {
         return !this.job.isEmpty();
      }

      @Override
      public Object getAmount() {
         return this.amountValue;
      }

      @Override
      public Object getComment() {
         return "";
      }

      @Override
      public Object getExpiry() {
         return this.presetData.getExpiry();
      }

      @Override
      public Object getCharacterCode() {
         return 'c';
      }

      @Override
      public Object getTrailAmount() {
         return null;
      }

      @Override
      public Object getPercentage() {
         return null;
      }

      @Override
      public Object getStatus() {
         return null;
      }

      @Override
      public Object getQuantity() {
         return null;
      }

      @Override
      public String getReason() {
         return null;
      }

      @Override
      public Object getStopLevel() {
         return null;
      }

      @Override
      public Object getDisplayName() {
         // getMarketLabel and getTotalValue return the same label.
         return this.presetLabel;
      }

      @Override
      public Object getOrderCode() {
         // Uses the stop-loss preset's order type, else the token of the STOP attach type; the
         // result is null when that token is null.
         OrderPreset entryPreset = this.entryPreset;
         OrderTypeToken token;
         if (entryPreset != null) {
            token = entryPreset.getOrderType();
         } else {
            token = AttachStopType.STOP.orderTypeToken();
         }

         return token != null ? token.getCode() : null;
      }

      @Override
      public Object getStopPrice() {
         // getPresetPrice returns the same stop price.
         return this.presetData.getStopPrice();
      }

      @Override
      public Object getPresetSize() {
         return this.presetData.getRoundOff();
      }

      @Override
      public Object getBasis() {
         return "";
      }

      @Override
      public Double getFillQuantity() {
         return null;
      }

      @Override
      public boolean isLocked() {
         return false;
      }

      @Override
      public Object getTargetPrice() {
         return this.presetData.getTrailAmount();
      }

      @Override
      public Object getDuration() {
         return null;
      }

      @Override
      public Boolean isSticky() {
         return this.flagEnabled;
      }

      @Override
      public Object getBlockSize() {
         return this.presetData.getTrailUnit();
      }

      @Override
      public Object getThreshold() {
         return null;
      }

      @Override
      public Object getSettlementFlag() {
         return null;
      }

      @Override
      public boolean isUrgent() {
         return false;
      }

      @Override
      public Object getRuleIds() {
         return null;
      }

      @Override
      public Object getQuantityFlag() {
         return this.quantityFlag;
      }

      @Override
      public Object getOrderType() {
         // Same round-off value as getPresetSize.
         return this.presetData.getRoundOff();
      }

      @Override
      public Object getBracketId() {
         return null;
      }

      @Override
      public Object getLimitValue() {
         return this.limitValue;
      }

      @Override
      public Object getPresetState() {
         return Boolean.toString(this.presetApplied);
      }

      @Override
      public Object getMarketLabel() {
         return this.presetLabel;
      }

      @Override
      public String getLabel() {
         return null;
      }

      @Override
      public Object getPresetName() {
         return this.presetData.getLimitPrice();
      }

      @Override
      public boolean isSideMarked() {
         return false;
      }

      @Override
      public String getExchange() {
         return null;
      }

      @Override
      public Object getFlagEnabled() {
         return this.quantityFlag;
      }

      @Override
      public String getNote() {
         return null;
      }

      @Override
      public Object getAccountId() {
         return null;
      }

      @Override
      public String getStrategy() {
         return null;
      }

      @Override
      public Integer getRetryCount() {
         return null;
      }

      @Override
      public Object getOrderFlag() {
         return this.quantityFlag;
      }

      @Override
      public boolean isActive() {
         return true;
      }

      @Override
      public boolean isValidOrder() {
         // Any attached profit taker or stop loss makes it inapplicable, and a preset error gives
         // false before the shared check runs; the side is always Side.none here.
         return !this.hasDescription && isAutoApplicable(this.exitPreset != null || this.entryPreset != null, this.getSymbolRule(), Side.none.getCode(), this.getSymbol());
      }

      @Override
      public String getCustomField() {
         return null;
      }

      @Override
      public Object getEntryLimit() {
         // The stop price of the stop-loss preset, null without one; getEntryPresetLabel gives
         // that preset's limit price.
         return this.entryPreset != null ? this.entryPreset.getStopPrice() : null;
      }

      @Override
      public Object getExtraInfo() {
         return null;
      }

      @Override
      public String getCurrencyCode() {
         return null;
      }

      @Override
      public Double applyOffset(Double amount) {
         return amount;
      }

      @Override
      public Object getPriceOverride() {
         // An override that Logger2.isInvalid does not reject is returned; otherwise new orders
         // get -100.0 and existing ones null.
         if (!Logger2.isInvalid(this.priceOverride)) {
            return this.priceOverride;
         }

         return this.isNew ? Double.valueOf(-100.0D) : null;
      }

      @Override
      public Double getPriceOffset() {
         return null;
      }

      @Override
      public String getSymbol() {
         return this.symbol;
      }

      @Override
      public Object getEntryDisplayStatus() {
         OrderPreset entryPreset;
         OrderTypeToken token;
         // Both a new order and a missing stop-loss preset pass a null token to fromToken.
         if (!this.isNew && (entryPreset = this.entryPreset) != null) {
            token = entryPreset.getOrderType();
         } else {
            token = null;
         }

         return AttachOrderDisplayStatus.fromToken(token);
      }

      @Override
      public Object getExitDisplayStatus() {
         OrderPreset exitPreset;
         OrderTypeToken token;
         // Both a new order and a missing profit-taker preset pass a null token to fromToken.
         if (!this.isNew && (exitPreset = this.exitPreset) != null) {
            token = exitPreset.getOrderType();
         } else {
            token = null;
         }

         return AttachOrderDisplayStatus.fromToken(token);
      }

      @Override
      public Object getTotalValue() {
         return this.presetLabel;
      }

      @Override
      public Long orderId() {
         return null;
      }

      @Override
      public Boolean isHidden() {
         return null;
      }

      @Override
      public Object getAccount() {
         return this.allocation;
      }

      @Override
      public Object getAllocationMethod() {
         // Checked in order: an explicitly set method, then PctChange for new orders, then the
         // account status's method, which is null without an account or status.
         if (this.allocationMethod != null) {
            return this.allocationMethod;
         } else if (this.isNew) {
            return AllocationMethods.PctChange;
         } else {
            Account allocation = this.allocation;
            AccountStatus status;
            if (allocation != null) {
               status = allocation.getStatus();
            } else {
               status = null;
            }

            return status != null ? status.getAllocationMethod() : null;
         }
      }

      public void setAllocationMethod(AllocationMethods allocationMethod) {
         this.allocationMethod = allocationMethod;
      }

      public void allocationAmount(Double amount) {
         this.allocationAmount = amount;
      }

      public void setPriceOverride(Double priceOverride) {
         this.priceOverride = priceOverride;
      }

      @Override
      public Object getRouting() {
         return this.presetData.isActive();
      }

      @Override
      public Object getSymbolRule() {
         // isValidOrder passes this value to isOrderTypeValue through isAutoApplicable.
         return this.presetData.getOrderType();
      }

      @Override
      public Object getPresetPrice() {
         return this.presetData.getStopPrice();
      }

      @Override
      public Object getSide() {
         return null;
      }

      @Override
      public boolean isConfirmed() {
         return false;
      }

      @Override
      public Object isExitPresetActive() {
         OrderPreset exitPreset = this.exitPreset;
         // Returns false, not null, when there is no profit-taker preset; isEntryPresetActive does
         // the same for the stop loss.
         return exitPreset != null && exitPreset.isActive();
      }

      @Override
      public Boolean isBuy() {
         return null;
      }

      @Override
      public Object getEntryPresetLabel() {
         return this.entryPreset != null ? this.entryPreset.getLimitPrice() : null;
      }

      @Override
      public Object getExitPresetValue() {
         return this.exitPreset != null ? this.exitPreset.getLimitPrice() : null;
      }

      @Override
      public Object isEntryPresetActive() {
         OrderPreset entryPreset = this.entryPreset;
         return entryPreset != null && entryPreset.isActive();
      }

      public static boolean isMarketOrderType(OrderTypeToken token) {
         // Counts an empty type, LIMIT and MARKET as passing.
         return OrderTypeToken.isEmptyType(token) || StringUtils.isEqual(OrderTypeToken.LIMIT, token) || StringUtils.isEqual(OrderTypeToken.MARKET, token);
      }

      public static boolean isOrderTypeValue(Object value) {
         // Accepts a rule, a token, or any other value whose string form is looked up as a token
         // code; an empty value is checked as a null token.
         if (value instanceof OrderRule) {
            return isMarketOrderType(((OrderRule)value).getToken());
         }

         if (value instanceof OrderTypeToken) {
            return isMarketOrderType((OrderTypeToken)value);
         }

         return isMarketOrderType(!StringUtils.isEmptyValue(value) ? OrderTypeToken.findByCode(StringUtils.asString(value)) : null);
      }

      public static boolean isAutoApplicable(boolean hasAttachedPreset, Object symbolRule, char side, String symbol) {
         // All five must hold: no attached preset, a non-null rule, a rule type that passes
         // isMarketOrderType, a side whose isOrderType1 is false, and an empty symbol.
         return !hasAttachedPreset && symbolRule != null && isOrderTypeValue(symbolRule) && !Side.fromCode(side).isOrderType1() && StringUtils.isEmpty(symbol);
      }

      static {
         // Arrays.asList gives a fixed-size list, so adding to it or removing from it throws
         // UnsupportedOperationException.
         IMPORTANT_PRESETS = Arrays.asList(new String[]{"MobileOptionRoll", "BetterComboUS", "SingleSidedOptionsChain", "OptionsWizard", "SwapPositions"});
      }
   }
}
