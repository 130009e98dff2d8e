/*
 * One portfolio position: a BaseRequest whose tagged entries, filled for instance by
 * FixPortfolioParser.fillPosition, are read through FieldTags by typed getters. A record can hold
 * child records in subPositions, with a back link in parent. It can also hold a market data
 * Record, which loadRecord finds through ConnectionController by conid alone or, for a
 * sub-position, together with its parent's conid. Several getters also ask the subscription
 * manager or the controller, so their answers depend on entitlements and settings. getTags and
 * getDisplayName keep their first computed value in fields.
 */
package portfolio;

import app.study.ChartSettings;

import app.tagging.ContractParser;
import app.tagging.FieldTags;

import control.ConnectionController;
import control.Record;

import history.HistoryFormat;

import app.contracts.ConidExchange;

import text.StringUtils;

import utils.Logger2;
import utils.NameFormatter;

import messages.BaseRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PositionRecord extends BaseRequest implements PositionTable.PositionInfo {

  public String getTradingClass() {
    return FieldTags.TRADING_CLASS.getString(this);
  }

  /**
   * A LinkedHashMap keeps children in insertion order. putPosition keys them by integer conid, so
   * a repeated conid replaces the child but keeps its first slot.
   */
  public final Map subPositions = new LinkedHashMap();
  public PositionRecord parent;
  /**
   * Set only by the constructor that takes a parent; it chooses the lookup path in loadRecord and
   * the naming path in PositionData.resolveName.
   */
  public boolean subPosition;
  public Record record;
  public String tags;
  /**
   * Cache for getDisplayName; an empty or null value means it has not been computed yet.
   */
  public String displayName;

  public PositionRecord() {
    super( "" );
  }

  /// Create son record
  public PositionRecord( PositionRecord parent) {
    this();
    this.parent = parent;
    subPosition = true;
  }

  /**
   * Without short-sale entitlement the answer is false, whatever the SHORTABLE field says.
   */
  public boolean isShortable() {
    final ConnectionController cc = ConnectionController.getInstance();
    final boolean isEntitled = cc.getSubscriptionManager().isShortSaleDataEnabled();
    if ( !isEntitled ) {
      return false;
    }
    // The boxed value is checked before unboxing, so a missing field gives false instead of
    // throwing.
    Boolean booleanValue =  FieldTags.SHORTABLE.getValue(this);
    return booleanValue != null ? booleanValue : false;

  }
  
  /** The chart periods the position's contract has (AVAIL_CHART_PERIODS); null when not given. */
  public String getAvailableChartPeriods() {
    return FieldTags.AVAIL_CHART_PERIODS.getString(this);
  }

  public String getAccount() {
    return FieldTags.ACCOUNT.getString(this);
  }

  public String getBaseCurrency() {
    return FieldTags.BASE_CURRENCY.getString(this);
  }
  
  public String getCountry() {
    return FieldTags.COUNTRY.getString(this);

  }
  
  public String getCusip() {
    return FieldTags.CUSIP.getString(this);

  }

  public String getDisplayType() {
    return FieldTags.DISPLAY_TYPE.getString(this);

  }


  /**
   * A missing DECIMALS field reads as 0.
   */
  public int getDecimals() {
    Integer decimals =  FieldTags.DECIMALS.getValue(this);
    return decimals == null ? 0 : decimals;
  }


  public String getExpiry() {
    return FieldTags.EXPIRY.getString(this);
  }


  public String getExchangeCode() {
    return FieldTags.EXCHANGE_CODE.getString(this);
  }

  public String getFeed() {
    return FieldTags.FEED.getString(this);
  }


  public String getFormat() {
    return FieldTags.FORMAT.getString(this);
  }

  public String getGroup() {
    return FieldTags.GROUP.getString(this);
  }


  /**
   * Passes the raw CONID text to ConidExchange.symbolOf.
   */
  public String getConidSymbol() {
    return ConidExchange.symbolOf( FieldTags.CONID.getString(this) );
  }

  /**
   * The name is computed only while the cache is empty and trading class is not preferred. When
   * trading class is preferred, the cached value is returned as it is, possibly null. Once set,
   * the value is kept even if the preference or the display key changes later.
   */
  public String getDisplayName() {
    if ( StringUtils.isEmpty( displayName )
        && !ConnectionController.getInstance().getSubscriptionManager().preferTradingClass() ) {
      displayName = NameFormatter.format( getType(), FieldTags.DISPLAY_KEY.getString(this) );
    }
    return displayName;
  }

  public String getBidSizeText() {
    Integer integer = FieldTags.BID_SIZE.getValue(this);
    return integer != null ? integer.toString() : null;
  }

  /**
   * The static Record.isPaxos flag replaces the SOURCE field with a fixed text.
   */
  public String getSource() {
    return Record.isPaxos ? "PaXoS" : FieldTags.SOURCE.getString(this);
  }

  public String getAskSizeText() {
    Integer integer = FieldTags.ASK_SIZE.getValue(this);
    return integer != null ? integer.toString() : null;
  }

  /** The label of the external holder of the position (EXT_POS_HOLDER). */
  public String getExtPosHolder() {
    return FieldTags.EXT_POS_HOLDER.getString(this);
  }

  /** The contract trades only through SMART routing (SMART_ONLY); null when not given. */
  public Boolean getSmartOnly() {
    return FieldTags.SMART_ONLY.readBoolean(this);
  }

  /** The position's contract may be traded in the impact build (IMPACT_ELIGIBLE); null when not given. */
  public Boolean getImpactEligible() {
    return FieldTags.IMPACT_ELIGIBLE.readBoolean(this);
  }

  public String getListingExchange() {
    return FieldTags.LISTING_EXCHANGE.getString(this);
  }

  public String getCurrency() {
    return FieldTags.CURRENCY.getString(this);
  }

  public String getIsin() {
    return FieldTags.ISIN.getString(this);
  }

  // Adds the entries missing here and updates the existing ones.
  public void mergeFrom( PositionRecord other ) {
    for ( ContractParser entry : (List<ContractParser>) other.getEntries() ) {
      // Entries of other are matched by tag through findEntry. Entries that only this record has
      // are left untouched.
      if ( findEntry( entry.getTag() ) == null ) {
        addEntry( entry );
        continue;
      }
      updateEntry( entry );
    }
  }

  public String getSettingsKey() {
    return FieldTags.SETTINGS_KEY.getString(this);
  }

  public String getSecurityId() {
    return FieldTags.SECURITY_ID.getString(this);
  }

  /**
   * Tests only the lowest bit: flags 5 (binary 101) give true, 4 (binary 100) give false, and a
   * missing field gives false.
   */
  public boolean isFirstFlagSet() {
    Long flags = FieldTags.FLAGS.getValue(this);
    return flags != null && (flags & 1L) != 0L;
  }

  public String getUnrealizedPnl() {
    return FieldTags.UNREALIZED_PNL.getString(this);
  }

  /**
   * A plain substring test on the tag text, so a one-letter check such as hasTagB matches a B
   * anywhere, as in "AB". Null tags, whether unread or unsupported, give false.
   */
  public final boolean containsTag( String tag ) {
    String allTags = getTags();
    if ( allTags != null ) {
      return allTags.contains( tag );
    }
    return false;
  }

  public String getPrimaryExchange() {
    return FieldTags.PRIMARY_EXCHANGE.getString(this);
  }

  public String getIssuer() {
    return FieldTags.ISSUER.getString(this);
  }

  public String getCoupon() {
    return FieldTags.COUPON.getString(this);
  }

  public Boolean getCloseOnly() {
    return FieldTags.CLOSE_ONLY.getValue(this);
  }

  public Double getDelta() {
    return FieldTags.DELTA.getValue(this);
  }

  public String getShortableShares() {
    return FieldTags.SHORTABLE_SHARES.getString(this);
  }

  public boolean hasTagB() {
    return containsTag( "B" );
  }

  /**
   * True only when STATUS is 16.
   */
  public boolean isSpecialStatus() {
    return StringUtils.areEqual( 16, getStatus() );
  }

  public boolean hasConid334() {
    return "-334".equals( getConid() );
  }

  public String getRealizedPnl() {
    return FieldTags.REALIZED_PNL.getString(this);
  }

  public boolean hasTagC() {
    return containsTag( "C" );
  }

  public String getDailyPnl() {
    return FieldTags.DAILY_PNL.getString(this);
  }

  public boolean hasTagD() {
    return containsTag( "D" );
  }

  public String getChange() {
    return FieldTags.CHANGE.getString(this);
  }

  /**
   * Used by hasConid, hasRecord and PositionData.setPosition to decide whether there is a conid at
   * all.
   */
  public boolean isConidEmpty() {
    return StringUtils.isEmpty( getConid() );
  }

  @Override
  public String getType() {
    return FieldTags.SEC_TYPE.getString(this);
  }

  // Sub-positions are looked up together with the conid of their parent.
  public void loadRecord() {
    String conid = getConid();
    if ( conid != null ) {
      if ( subPosition ) {
        PositionRecord parent = this.parent;
        if ( parent != null ) {
          String parentConid = parent.getConid();
          if ( StringUtils.isNotEmpty( parentConid ) ) {
            record = ConnectionController.getInstance().findSubRecord( conid, parentConid, this.parent.getShortSaleInfo() );
          }
          return;
        }
      }
      record = ConnectionController.getInstance().findRecord( conid );
    }
  }

  public boolean isSubPosition() {
    return subPosition;
  }

  /**
   * Each call describes the sec type in HistoryFormat.DEFAULT through a freshly built
   * ChartSettings.
   */
  public String getHistoryDescription() {
    return getChartSettings().describe( getType(), HistoryFormat.DEFAULT );
  }

  public boolean hasConid335() {
    return "-335".equals( getConid() );
  }

  /** A placeholder row of the portfolio, not a holding: its conid is the pseudo conid -335. */
  public boolean isDummy() {
    return hasConid335();
  }

  public boolean hasConid() {
    return !isConidEmpty();
  }

  /** The position's values come from a market data record (loadRecord finds one by its conid), loaded or not yet. */
  public boolean hasRecord() {
    return hasConid();
  }

  /** The position's key as the portfolio message gives it (KEY). */
  public String getKey() {
    return FieldTags.KEY.getString(this);
  }

  /** A currency balance: the position's sec type is CASH. */
  public boolean isCashPosition() {
    // Compares the sec type with SecType.FOREX's code.
    return app.contracts.SecType.FOREX.getCode().equals( getType() );
  }

  /** The position is held in the account's base currency. */
  public boolean isBaseCurrency() {
    // False when the currency is empty; otherwise it must equal BASE_CURRENCY exactly.
    return StringUtils.isNotEmpty( getCurrency() ) && getCurrency().equals( getBaseCurrency() );
  }

  /** The market value is guaranteed (GUARANTEED). */
  public boolean isGuaranteed() {
    return FieldTags.GUARANTEED.isTrue(this);
  }

  @Override
  public String getStrike() {
    return FieldTags.STRIKE.getString(this);
  }

  public String getShortName() {
    return FieldTags.SHORT_NAME.getString(this);
  }

  public boolean hasTagT() {
    return containsTag( "T" );
  }

  public String getIndustry() {
    return FieldTags.INDUSTRY.getString(this);
  }

  public String getHigh() {
    return FieldTags.HIGH.getString(this);
  }

  public String getLocalSymbol() {
    return FieldTags.LOCAL_SYMBOL.getString(this);
  }

  public String getLastPrice() {
    return FieldTags.LAST_PRICE.getString(this);
  }

  @Override
  public boolean isHidden() {
    // A missing HIDDEN field defaults to false.
    return Logger2.valueOrDefault( FieldTags.HIDDEN.getValue(this), false );
  }

  public boolean isExpired() {
    Boolean expired = FieldTags.EXPIRED.getValue(this);
    // A missing EXPIRED field reads as false.
    return expired == null ? false : expired;
  }

  public String getBid() {
    return FieldTags.BID.getString(this);
  }

  public String getLow() {
    return FieldTags.LOW.getString(this);
  }

  public Map getSubPositions() {
    return subPositions;
  }

  public String getAverageCost() {
    return FieldTags.AVERAGE_COST.getString(this);
  }

  public String getAlias() {
    return FieldTags.ALIAS.getString(this);
  }

  public String getVolume() {
    return FieldTags.VOLUME.getString(this);
  }

  public String getCompanyName() {
    return FieldTags.COMPANY_NAME.getString(this);
  }

  public String getAsk() {
    return FieldTags.ASK.getString(this);
  }

  public String getMaturity() {
    return FieldTags.MATURITY.getString(this);
  }

  @Override
  public String getRight() {
    return FieldTags.RIGHT.getString(this);
  }

  public String getLastTradingDay() {
    return FieldTags.LAST_TRADING_DAY.getString(this);
  }

  public String getSector() {
    return FieldTags.SECTOR.getString(this);
  }

  public String getComboLegs() {
    return FieldTags.COMBO_LEGS.getString(this);
  }

  public String getContractDescription() {
    return FieldTags.CONTRACT_DESCRIPTION.getString(this);
  }

  public String getMarketPrice() {
    return FieldTags.MARKET_PRICE.getString(this);
  }

  public String getContractMonth() {
    return FieldTags.CONTRACT_MONTH.getString(this);
  }

  public String getChangePercent() {
    return FieldTags.CHANGE_PERCENT.getString(this);
  }

  public String getUnrealizedPnlPercent() {
    return FieldTags.UNREALIZED_PNL_PERCENT.getString(this);
  }

  public String getMarketValue() {
    return FieldTags.MARKET_VALUE.getString(this);
  }

  public String getCostBasis() {
    return FieldTags.COST_BASIS.getString(this);
  }

  public ChartSettings getChartSettings() {
    // Builds a new ChartSettings on each call, from the shared settings store and this position's
    // SETTINGS_KEY.
    return new ChartSettings( ConnectionController.getInstance().getSettingsStore(), getSettingsKey() );
  }

  public String getTradingAllowed() {
    // When the controller always allows trading, the text "true" is returned without reading
    // TRADING_ALLOWED.
    return ConnectionController.getInstance().isTradingAlwaysAllowed() ? "true" : FieldTags.TRADING_ALLOWED.getString(this);
  }

  public String getUnderlying() {
    return FieldTags.UNDERLYING.getString(this);
  }

  /** The position names its underlying (UNDERLYING). */
  public boolean hasUnderlying() {
    return StringUtils.isNotEmpty(getUnderlying());
  }

  public PositionRecord getParent() {
    return parent;
  }

  public String getMarketStatus() {
    return FieldTags.MARKET_STATUS.getString(this);
  }

  public void setParent( PositionRecord parent ) {
    this.parent = parent;
  }

  public int getConidInt() {
    // The integer form of the conid, via ConidExchange.conidOf; putPosition uses it as the
    // subPositions key.
    return ConidExchange.conidOf( FieldTags.CONID.getString(this) );
  }

  public Integer getStatus() {
    return FieldTags.STATUS.getValue(this);
  }

  public String getConid() {
    return FieldTags.CONID.getString(this);
  }

  public String getShortSaleInfo() {
    // Null without short-sale entitlement; loadRecord passes the parent's value to findSubRecord.
    if ( !ConnectionController.getInstance().getSubscriptionManager().isShortSaleDataEnabled() ) {
      return null;
    }
    return FieldTags.SHORT_SALE_INFO.getString(this);
  }

  public String getDisplayKey() {
    return FieldTags.DISPLAY_KEY.getString(this);
  }

  // Read once, when the subscription supports tags.
  public String getTags() {
    // If TAGS is absent, the cache stays null and the field is read again on the next call. While
    // tags are unsupported, null is returned without reading.
    if ( tags == null && ConnectionController.getInstance().getSubscriptionManager().supportsTags() ) {
      tags = FieldTags.TAGS.getString(this);
    }
    return tags;
  }

  public String getSymbol() {
    return FieldTags.SYMBOL.getString(this);
  }

  public int getMultiplier() {
    return FieldTags.MULTIPLIER.getInt(this);
  }

  public String getExchange() {
    return FieldTags.EXCHANGE.getString(this);
  }

  public String getAccountAlias() {
    return FieldTags.ACCOUNT_ALIAS.getString(this);
  }

  public String getContractCode() {
    return FieldTags.CONTRACT_CODE.getString(this);
  }

  public Record getRecord() {
    return record;
  }

  public String getCategory() {
    return FieldTags.CATEGORY.getString(this);
  }

  /** The key of the position's best bid/offer exchanges, which the BBO exchanges dialog looks up. */
  public String getCategoryCode() {
    return FieldTags.BBO_EXCHANGES.getString(this);
  }

  /** The contract's reference (an expiry as "yyyyMMdd" for a derivative). */
  public String getReference() {
    return FieldTags.REFERENCE.getString(this);
  }

  public void setRecord( Record record ) {
    this.record = record;
  }

  public String getMarketRule() {
    return FieldTags.MARKET_RULE.getString(this);
  }

  public String getPosition() {
    return FieldTags.POSITION.getString(this);
  }


  public String getOrderStatus() {
    return FieldTags.ORDER_STATUS.getString(this);
  }

  public String getOrderType() {
    return FieldTags.ORDER_TYPE.getString(this);
  }

  public String getTimeZone() {
    return FieldTags.TIME_ZONE.getString(this);
  }

  public String getNote() {
    return FieldTags.DISPLAY_NOTE.getString(this);
  }

  public String getSecId() {
    // Same value as getSecurityId.
    return getSecurityId();
  }

  public String getAltQuantity() {
    return FieldTags.ALT_QUANTITY.getString(this);
  }

  public String getBookValue() {
    return FieldTags.BOOK_VALUE.getString(this);
  }

  public String getFundType() {
    return FieldTags.FUND_TYPE.getString(this);
  }

  public String getHedgeType() {
    return FieldTags.HEDGE_TYPE.getString(this);
  }

  public String getLocalCurrency() {
    return FieldTags.LOCAL_CURRENCY.getString(this);
  }

  public String getMarket() {
    return FieldTags.MARKET.getString(this);
  }

  public String getModelCode() {
    return FieldTags.MODEL_CODE.getString(this);
  }

  public String getOptionType() {
    return FieldTags.OPTION_TYPE.getString(this);
  }

  public String getOrderRef() {
    return FieldTags.ORDER_REF.getString(this);
  }

  public String getPortfolioCode() {
    return FieldTags.PORTFOLIO_CODE.getString(this);
  }

  public String getSymbolRoot() {
    return FieldTags.SYMBOL_ROOT.getString(this);
  }

  public String getTicker() {
    // Same value as getSymbol; getFormattedValue reads the same SYMBOL field.
    return getSymbol();
  }

  public String getPaperFlag() {
    return FieldTags.PAPER_ACCOUNT.getString(this);
  }

  // The contract of the position as a selected contract takes it (ContractSelectedParcelable.fromPosition).

  /** The exchange the position's contract comes from. */
  public String getOriginCode() {
    return getExchangeCode();
  }

  /** The symbol of the position as the backend formats it. */
  public String getFormattedValue() {
    return FieldTags.SYMBOL.getString(this);
  }

  public String getCurrencyType() {
    // Delegates to getCurrency, just as getCountryCode delegates to getCountry and getAltAccount
    // to getAccount.
    return getCurrency();
  }

  public String getSecurityType() {
    return FieldTags.SECURITY_TYPE.getString(this);
  }

  public String getCountryCode() {
    return getCountry();
  }

  /** A position that may only be closed. */
  public boolean isClosed() {
    // Boolean.TRUE.equals turns a missing CLOSE_ONLY field into false.
    return Boolean.TRUE.equals(getCloseOnly());
  }

  /** The account that holds the position. */
  public String getAltAccount() {
    return getAccount();
  }
}
