/*
 * Wraps one PositionRecord together with the SecType and ConidExchange derived from it, and
 * chooses the name and label shown for it. setPosition fills all three fields at once. It must run
 * before the getters that read position, because position is null until then. resolveName is
 * static, so it also serves bare records.
 */
package portfolio;

import control.ConnectionController;
import control.OrderEntryBase;
import control.Record2;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;

import text.StringUtils;

public class PositionData  {
  public ConidExchange conidEx;
  public SecType secType = SecType.UNKNOWN;
  public PositionRecord position;


  /**
   * Resolves the name shown for a position, falling back to its conid.
   *
   * @param position the position holding the fields
   * @param secType the security type of the position
   * @return the name, or the conid if no name is found
   */
  public static String resolveName
  (
    PositionRecord position,
    final SecType secType
  ) {
    String name;
    // A sub-position uses its own trading class first, then the trading class of the contract from
    // its loaded record, if there is one.
    if ( position.isSubPosition() ) {
      name = position.getTradingClass();
      if (StringUtils.isEmpty( name ) ) {
          final OrderEntryBase record = position.getRecord();
          final ContractDetails contract = record != null
            ? record.getPrice()
            : null
          ;
          name = contract != null ? contract.getTradingClass() : null;
      }
    } else {
      final ConnectionController cc = ConnectionController.getInstance();
      final boolean isEntitled = cc.getSubscriptionManager().preferTradingClass();
      // The display name, falling back to the display key, is used for futures when trading class
      // is not preferred, for forex, and for any position without a trading class.
      if ( (SecType.FUTURES == secType && !isEntitled) || SecType.FOREX == secType || StringUtils.isEmpty(position.getTradingClass()) ) {
        name = position.getDisplayName();
        if ( !StringUtils.isNotEmpty( name) ) {
          name = position.getDisplayKey();
        }
      } else {
        name = position.getDisplayKey();
        String tclass = position.getTradingClass();
        // With trading class preferred, this branch always takes the trading class, which the
        // check above keeps non-empty. Without that preference, the display key wins unless it is
        // empty. For example, key "XYZ" and class "XYZ1" give "XYZ1" when preferred and "XYZ" when
        // not.
        boolean tclassIsAvailable = isEntitled ? !StringUtils.isEmpty( tclass ) : StringUtils.isEmpty( name );
        name = ( tclassIsAvailable ) ? tclass : name;
      }
    }

    // If every step leaves the name empty, the conid text is returned, and that may itself be
    // null.
    return StringUtils.isEmpty( name)
      ? position
        .getConid()
      : name
    ;
  }

  public ConidExchange getConidEx() {
    return this.conidEx;
  }

  public String getDisplayType() {
    return this.position.getDisplayType();
  }

  public String getSource() {
    return this.position.getSource();
  }

  /**
   * Bills get no label. Other positions show their display type, or Record2.chooseValue of the
   * conid symbol and alias when the type is empty.
   */
  public String getLabel() {
    return SecType.BILL == this.secType
      ? null
      : StringUtils.isEmpty( this.position.getDisplayType() )
        ? Record2.chooseValue( this.position.getConidSymbol(), this.position.getAlias() )
        : this.getPosition().getDisplayType()
    ;
  }

  public String getName() {
    return resolveName( this.position, this.secType );
  }

  public PositionRecord getPosition() {
      return position;
  }

  public void setPosition( PositionRecord position ) {
    this.position = position;
    this.secType = SecType.fromCode( this.position.getType() );
    // conidEx is null for a position without a conid.
    this.conidEx = this.position.isConidEmpty() ? null : new ConidExchange( this.position.getConid() );
  }

  @Override public String toString() {
    return "PositionData[conidEx=" + this.conidEx + ";" + " secType=" + this.secType + "; position=" + this.position + "]";
  }

  public SecType getSecType() {
      return secType;
  }
}
