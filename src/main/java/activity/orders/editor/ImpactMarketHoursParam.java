/*
 * Lets the user choose regular, extended or overnight hours, held as OrderParamValueHolder objects
 * wrapping MarketHours values. The choices are all MarketHours values kept by a MarketHoursFilter
 * over the data source. They are rebuilt into holders when rules are set, when refreshHours runs,
 * or in applyOrderState when the list is empty. Incoming values are matched to an equal listed
 * holder. Validity, the hint and locking depend on the order rule's outside-hours flag and on the
 * rules' bracket support.
 */
package activity.orders.editor;

import app.resources2.ResourceStrings;

import atws.app.R;
import atws.impact.orders.ImpactOrderEntryDataHolder;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.MarketHoursFilter;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import utils.ListUtils;
import utils.Logger2;

/**
 * Implementation of Market Hours option in the Impact order Entry
 * 
 * <p> Allows the user to choose between extended or day session.
 */
public class ImpactMarketHoursParam extends OrderEditorBase {

  public ImpactMarketHoursParam(ImpactOrderEntryDataHolder dataSource, FieldViewsBuilder fieldViewsBuilder) {
    super(dataSource, fieldViewsBuilder);
    marketHoursProvider = new MarketHoursFilter(dataSource);
  }

  @Override public OrderFieldViews createPresenter(FieldViewsBuilder fieldViewsBuilder) {
    return new PrivacyEditor(Oe2EditorType.MARKET_HOURS, this, fieldViewsBuilder);
  }

  @Override public List getAllowedItems() {
    List<MarketHours> marketHours = Arrays.asList(MarketHours.values());
    return !Logger2.isEmpty(marketHours)
        ? ListUtils.filterList(marketHours, marketHoursProvider)
        : Collections.<MarketHours>emptyList();
  }

  @Override public String getHint() {
    MarketHours value = (MarketHours) ((OrderParamValueHolder) getCurrentValue()).getValue();
    OrderRule orderRule = getDataSource().getOrderRule();
    OrderTypeToken orderToken = orderRule != null ? orderRule.getToken() : null;

    // No hint is given without an order rule; the token's name and display name fill the message.
    if(value == MarketHours.EXTENDED && orderRule != null && !orderRule.isOutside()) {
      return ResourceStrings.getFormattedString(
          R.string.EXTENDED_MARKET_HOURS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
          orderToken.getName(),
          orderToken.getDisplayName());
    }
    return null;
  }

  @Override public OrderKey getOrderKey() {
    return BaseOrderEntryDataHolder.ALGO_MARKET_OPTION;
  }
  
  @Override public String formatValue(Object value) {
    return getHoursDisplayName((OrderParamValueHolder) value);
  }

  @Override public void setData(List newData) {
    super.setData(newData);
    Logger2.log("ImpactOrderParamMarketHours.setData:" + newData);
  }
  
  @Override public void applyOrderState(OrderFields fields) {
    // Order state may arrive before setOrderRules has filled the list, so holders are built here,
    // and they are set only if any exist.
    if (Logger2.isEmpty(getData())) {
      // still no data? let's force it
      List hoursHolders = buildHoursHolders();
      if (!Logger2.isEmpty(hoursHolders)) {
        setData(hoursHolders);
      }
    }

    Object routing = fields.getRouting();
    boolean isRegularHours = routing instanceof Boolean ? ((Boolean)routing).booleanValue() : Boolean.parseBoolean(StringUtils.asString(routing));
    // Overnight wins; otherwise routing true gives EXTENDED and false gives REGULAR, so routing
    // "true" with overnight off selects EXTENDED.
    MarketHours hours = getDataSource().isOvernight() ?
        MarketHours.OVERNIGHT :
        (isRegularHours ? MarketHours.EXTENDED : MarketHours.REGULAR);


    setValue( matchHolder(new OrderParamValueHolder(hours), getData()));
  }

  public final List buildHoursHolders() {
    List<OrderParamValueHolder> hoursHolders = new ArrayList<>();
    for (MarketHours allowedItem : (List<MarketHours>)getAllowedItems()) {
      hoursHolders.add(new OrderParamValueHolder(allowedItem));
    }
    return hoursHolders;
  }

  @Override public int getFocusRequesterId() {
    return R.id.hidden_focus_requester_market_hours;
  }

  public String getHoursDisplayName(OrderParamValueHolder value) {
    MarketHours tif = (MarketHours) value.getValue();
    return tif.getDisplayName();
  }

  public final boolean isHoursAllowed(MarketHours hours) {
    if(hours == null) {
      return false;
    }

    if(hours == MarketHours.EXTENDED) {
      OrderRule orderRule = getDataSource().getOrderRule();
      return orderRule == null || orderRule.isOutside();
    }
    else if (hours == MarketHours.OVERNIGHT) {
      // && binds tighter than ||: editable editors always allow overnight, and others allow it
      // only with bracket support and the overnight switch.
      return isEditable() || getOrderRules2().isAllowsBrackets() && getDataSource().allowOvernightTradingSwitch();
    }

    // Any session other than extended and overnight is allowed; null never is.
    return true;
  }
  
  public boolean isExtendedHours() {
    OrderParamValueHolder value = (OrderParamValueHolder)getCurrentValue();
    MarketHours currentMarketHours = (value != null) ? (MarketHours)value.getValue() : null;
    return MarketHours.EXTENDED == currentMarketHours;
  }

  public boolean isHoursValid(OrderParamValueHolder value) {
    MarketHours hours = (value != null) ? (MarketHours)value.getValue() : null;
    return isHoursAllowed(hours);
  }

  public void applyHours( OrderParamValueHolder value) {
    OrderParamValueHolder matchedHours = matchHolder(value, getData());
    // The matched holder may be a listed one, a new one or the passed one; the presenter text is
    // cleared when there is no session.
    super.showValue(matchedHours);

    MarketHours hours = (matchedHours != null) ? (MarketHours)matchedHours.getValue() : null;
    AccountSelectionListener presenter = getPresenter();
    if (presenter != null) {
      if (hours != null) {
        presenter.setValueText(hours.getDisplayName());
      } else {
        presenter.setValueText("");
      }
    }
  }

  public void refreshHours() {
    setData(buildHoursHolders());
    // The allowed set may have changed, so validity is re-checked after the rebuild.
    updateValidity();
  }

  /** find equal holder in passed list of allowedHolders */
  public final OrderParamValueHolder matchHolder(OrderParamValueHolder value, List allowedHolders) {
    if (value == null) {
      return null;
    }

    int matchingIdx = !Logger2.isEmpty(allowedHolders) ? allowedHolders.indexOf(value) : -1;

    if (matchingIdx >= 0) {
      return (OrderParamValueHolder) allowedHolders.get(matchingIdx);
    }

    // nothing found? let's get another one
    List<MarketHours> allowedHours = getAllowedItems();
    matchingIdx = Logger2.isNotEmpty(allowedHours) ? allowedHours.indexOf(value.getValue()) : -1;
    if (matchingIdx >= 0) {
      return new OrderParamValueHolder(allowedHours.get(matchingIdx));
    } else {
      return value;
    }
  }

  @Override public void onUpdate() {
    OrderRule orderRule = getDataSource().getOrderRule();
    boolean isExtendedType = orderRule != null && orderRule.isOutside();

    if(isEditable()) {
      // Editable editors lock only for overnight with bracket support or for an outside-hours
      // rule; others lock whenever brackets are supported or the rule is outside-hours.
      setLocked(getOrderRules2().isAllowsBrackets() && getDataSource().isOvernight() || isExtendedType);
    } else {
      setLocked(getOrderRules2().isAllowsBrackets() || isExtendedType);
    }
  }

  @Override
  public boolean isValidValue(Object value) {
    // A null holder or a null session is invalid.
    return isHoursValid((OrderParamValueHolder)value);
  }

  @Override public void setOrderRules(OrderRulesResponse orderRulesModel) {
    super.setOrderRules(orderRulesModel);
    // New rules can change what the filter keeps, so the list is rebuilt after the base call.
    setData(buildHoursHolders());
  }

  /**
   * Set once in the constructor and used as the predicate in getAllowedItems.
   */
  public final MarketHoursFilter marketHoursProvider;
}
