/*
 * Holds the order's account as an OrderParamValueHolder wrapping an Account, and shows its display
 * name, or empty text when there is none. The constructor subscribes the allocation tracker and
 * picks a default account; onCompleted unsubscribes the tracker. Unless the allocation holder
 * reports a fixed account, the default goes through the order rules to get an allowed one.
 * setOrderRules refills the selectable list from the accounts the rules offer.
 */
package activity.orders.editor;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationInfoDialog;

import app.orderedit.OrderQuantityModel;

import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderAccountHelper;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import orders.OrderFields;
import orders.OrderRulesResponse;

import text.StringUtils;

import utils.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the account param in impact order Entry
 * 
 * <p> Allows selection of account and manages the enabled state of the account.
 */
public class ImpactAccountParam extends OrderEditorBase {

  public ImpactAccountParam(OrderQuantityModel dataSource, FieldViewsBuilder fieldViewsBuilder) {
    super(dataSource, fieldViewsBuilder);
    allocationTracker.subscribe();
    // With force true, the rules always choose the account when it is not fixed, even if a value
    // already exists.
    initDefaultAccount(true);
  }

  @Override public OrderFieldViews createPresenter(FieldViewsBuilder fieldViewsBuilder) {
    return new PrivacyEditor(Oe2EditorType.ACCOUNT, this, fieldViewsBuilder);
  }

  @Override public String formatValue(Object value) {
    return accountLabel((OrderParamValueHolder) value);
  }

  @Override public void applyOrderState(OrderFields fields) {
    Account account;

    // The order may carry an Account or another value; other values are turned into a string and
    // looked up, and a failed lookup leaves the current value unchanged.
    Object accountObj = fields.getAccount();
    if (accountObj instanceof Account) {
      account = (Account) accountObj;
    } else {
      account = AllocationDataHolder.findAccount(StringUtils.asString(accountObj));
    }

    if (account != null) {
      setValue(new OrderParamValueHolder(account));
    }
  }

  public String accountLabel(final OrderParamValueHolder holder) {
    final Account account = (holder != null) ? (Account) holder.getValue() : null;
    return (account != null) ? account.getDisplayName() : "";
  }

  /**
   * This method is used to reinitialize the data of account param.
   *
   * @param force true if we need to set account again for the param
   */
  public void initDefaultAccount(boolean force) {
    final OrderParamValueHolder currentValueHolder = (OrderParamValueHolder) getCurrentValue();
    Account account = currentValueHolder != null ? (Account)currentValueHolder.getValue() : null;

    ConnectionController connectionController = ConnectionController.getInstance();
    // The connection's current account is used only when the editor has no value yet.
    if (account == null) {
      account = connectionController.getCurrentAccount();
    }
    
    AllocationDataHolder alloclocDataHolder = ConnectionController.getInstance().getAllocationDataHolder();
    // A fixed account is kept as is; enabling the editor here hides its container, as
    // setEnabledState shows.
    if (alloclocDataHolder.isAccountFixed()) {
      setEnabledState(true);
    } else {
      OrderRulesResponse orderRulesModel = getOrderRules2();

      // Example: with force false and account A set, A is kept; with force true, or no account,
      // the result is whatever getAccountForOrder returns for the close-position, close-side and
      // origin settings.
      Account acct = (!force && account != null) ? account : OrderEntryUtils.getAccountForOrder(account, orderRulesModel, getDataSource().isClosePosition(), getDataSource().isCloseSide(), getDataSource().orderOrigin());
      // A differing choice is only logged; it still replaces the old account.
      if ( !StringUtils.isEqual(account, acct) ) {
        Logger2.warning(String.format("ImpactOrderParamAccount.postInit: ignoring default account %s since is out of range, selecting %s", account, acct));
      }
      account = acct;
    }

    setValue(new OrderParamValueHolder(account));
  }

  @Override public void showValue(Object value) {
    updateAccountDisplay((OrderParamValueHolder)value);
  }

  /**
   * Besides the base display, writes the display name into the presenter when there is one, or
   * empty text for a null holder or value.
   */
  public void updateAccountDisplay(OrderParamValueHolder value) {
    super.showValue(value);
    Account account = (value == null) ? null : (Account) value.getValue();

    AccountSelectionListener presenter = getPresenter();
    if (presenter != null) {
      presenter.setValueText(
          account != null
              ? account.getDisplayName()
              : ""
      );
    }
  }

  @Override public void setEnabledState(boolean enabled) {
    super.setEnabledState(enabled);
    // Visibility is the inverse of enabled, so enabling the editor hides its container.
    BaseUIUtil.setVisible(getContainer(), !enabled);
  }

  @Override public void onCompleted() {
    super.onCompleted();
    allocationTracker.unsubscribe();
  }

  @Override public void setOrderRules(OrderRulesResponse orderRulesModel) {
    super.setOrderRules(orderRulesModel);

    // Each account from the rules becomes one holder, in the same order; the current value is not
    // touched here.
    List<Account> accounts = OrderAccountHelper.getAccounts(orderRulesModel);
    List<OrderParamValueHolder> data = new ArrayList<>();
    for (Account account : accounts) {
      data.add(new OrderParamValueHolder(account));
    }

    setData(data);
  }

  /**
   * Its only override logs when all allocations arrive.
   */
  public final AllocationInfoDialog allocationTracker = new AllocationInfoDialog("ImpactOrderParamAccount") {
    @Override
    public void notifyAllAllocationsReceived() {
      Logger2.log("ImpactOrderParamAccount.notifyAllAllocationsReceived");
    }
  };
}
